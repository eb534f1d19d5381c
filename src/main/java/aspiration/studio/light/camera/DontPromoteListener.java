package aspiration.studio.light.camera;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * No button of the promote prompt. It sets the same flag as sharing without sharing, so the rate
 * prompt may follow.
 */
final class DontPromoteListener implements DialogInterface.OnClickListener {
    private final SharedPreferences.Editor ared;

    DontPromoteListener(SharedPreferences.Editor editor) {
        ared = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (ared != null) {
            ared.putBoolean("dontpromoteagain", true);
            ared.commit();
        }
        dialog.dismiss();
    }
}
