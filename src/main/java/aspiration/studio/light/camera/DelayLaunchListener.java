package aspiration.studio.light.camera;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DelayLaunchListener implements DialogInterface.OnClickListener {
    // The apprater
    private final SharedPreferences.Editor ared;

    DelayLaunchListener(SharedPreferences.Editor ed) {
        this.ared = ed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        if (ared != null) {
            // With -3, the next save counts -2. The rate prompt at 4 therefore returns after seven
            // more saves.
            ared.putLong("launch_count", -3);
            ared.commit();
        }
        dialog.dismiss();
    }
}
