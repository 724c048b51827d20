package com.gc.afirehouse.haru;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Lets managed dialogs (showDialog) run as Android runs them. Robolectric's ShadowActivity builds
 * a dialog with onCreateDialog(int) only and calls onPrepareDialog only the first time, while
 * Android calls onCreateDialog(int, Bundle) and prepares the dialog before every show, which the
 * app's screens rely on. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
