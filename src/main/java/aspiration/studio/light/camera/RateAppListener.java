/*
 * Handles the rate dialog's yes button: it opens the app's store listing through a market URI,
 * then stores dontshowagain so saveImage stops showing the rate dialog, and closes the dialog.
 */
package aspiration.studio.light.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class RateAppListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final SharedPreferences.Editor editor;

    RateAppListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        context.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id="
                        + "aspiration.studio.light.camera")));
        if (editor != null) {
            // This needs its own commit because saveImage committed this same editor before the
            // click.
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
