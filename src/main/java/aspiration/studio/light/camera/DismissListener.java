/*
 * Closes the dialog and stores nothing, so the promote prompt returns on the next save.
 */
package aspiration.studio.light.camera;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
