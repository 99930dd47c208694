/*
 * Stand-in for the device's Activity.removeDialog: a Robolectric shadow of Activity, on the test
 * class path only. Robolectric's removeDialog forgets a managed dialog without dismissing it; a
 * device dismisses it first, and so does this one.
 */
package device;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity {
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null)
            dialog.dismiss();
        super.removeDialog(id);
    }
}
