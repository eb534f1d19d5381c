// Stand-in for the phone's media store, part of the host that Robolectric leaves out: it keeps the
// rows it is given and answers the media scanner's request for a file.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();
    private final List<Uri> uris = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        uris.add(ContentUris.withAppendedId(uri, rows.size()));
        return uris.get(uris.size() - 1);
    }

    /** The scanner asks for a file ("scan_file"); the answer is the Uri of the row holding it. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        final Bundle answer = new Bundle();
        for (int i = 0; i < rows.size() && "scan_file".equals(method); i++) {
            if (samePath(arg, rows.get(i).getAsString("_data"))) {
                answer.putParcelable(Intent.EXTRA_STREAM, uris.get(i));
            }
        }
        return answer;
    }

    private static boolean samePath(String a, String b) {
        try {
            return b != null && new File(a).getCanonicalPath().equals(new File(b).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Always null, where the real media store returns a cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports zero rows, unlike the real store.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows, unlike the real store.
        return 0;
    }
}
