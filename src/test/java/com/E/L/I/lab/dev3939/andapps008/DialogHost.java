/*
 * Shadows Activity so that showDialog, dismissDialog and removeDialog run Activity's own code
 * through Robolectric's reflector instead of ShadowActivity's handling. The one-argument
 * showDialog goes into the two-argument form, so every call path ends in the framework's
 * managed-dialog code.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host part that Android does and Robolectric's ShadowActivity does not: an activity's managed
 * dialogs (showDialog) are prepared on every show and saved and restored across recreation, as
 * Activity itself does them. Every test has it (robolectric.properties).
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {

    @ForType(Activity.class)
    interface Real {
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
        // A null Bundle is what Activity.showDialog(int) passes itself.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
