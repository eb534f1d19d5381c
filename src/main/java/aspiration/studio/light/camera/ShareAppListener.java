/*
 * Handles the promote dialog's yes button: it opens a chooser to send share_string as plain text,
 * then stores dontpromoteagain so saveImage stops offering the promote dialog, and closes the
 * dialog.
 */
package aspiration.studio.light.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

final class ShareAppListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final SharedPreferences.Editor editor;

    ShareAppListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent sharingIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                context.getString(R.string.share_string));
        context.startActivity(Intent.createChooser(sharingIntent, "Share app"));
        // With a null editor nothing is recorded, so the promote dialog would appear again on the
        // next save of two or more.
        if (editor != null) {
            editor.putBoolean("dontpromoteagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }

}
