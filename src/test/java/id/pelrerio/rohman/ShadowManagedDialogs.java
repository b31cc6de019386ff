/*
 * Forwards showDialog, dismissDialog and removeDialog to the real Activity methods through a
 * reflector, so Activity's own managed-dialog handling runs. This replaces ShadowActivity's
 * version of these methods. The one-argument showDialog goes through the two-argument one with
 * null args, as the framework overload does.
 */
package id.pelrerio.rohman;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Activity's own managed dialogs run, as on a device: Robolectric's ShadowActivity prepares a
 * managed dialog only when it creates it, and keeps it out of the state saved across a rotation.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The Activity this shadow is attached to; every reflector call below runs against it.
     */
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }
}
