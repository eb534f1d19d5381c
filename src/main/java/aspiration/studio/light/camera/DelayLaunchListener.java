/*
 * Handles the rate dialog's later button by storing a launch count of -3 and closing the dialog,
 * which delays the next rate prompt.
 */
package aspiration.studio.light.camera;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DelayLaunchListener implements DialogInterface.OnClickListener {
    // The apprater
    private final SharedPreferences.Editor editor;

    DelayLaunchListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        if (editor != null) {
            // Starting from -3, saveImage needs seven more saves before the count reaches 4 again.
            editor.putLong("launch_count", -3);
            editor.commit();
        }
        dialog.dismiss();
    }
}
