/*
 * Handles the promote dialog's no button by storing dontpromoteagain, so saveImage moves on to its
 * rate-dialog check, and then closes the dialog.
 */
package aspiration.studio.light.camera;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DontPromoteListener implements DialogInterface.OnClickListener {
    private final SharedPreferences.Editor editor;

    DontPromoteListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (editor != null) {
            // The editor comes from saveImage, which committed before this click, so the flag
            // needs its own commit here.
            editor.putBoolean("dontpromoteagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
