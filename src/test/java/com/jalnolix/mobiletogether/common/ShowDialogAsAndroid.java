package com.jalnolix.mobiletogether.common;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's showDialog asks only onCreateDialog(int), which the app does not override; Android
 * asks onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), as here.
 */
@Implements(Activity.class)
public class ShowDialogAsAndroid extends ShadowActivity {
    @RealObject Activity real;
    final Map<Integer, Dialog> dialogs = new HashMap<>();

    @ForType(Activity.class)
    interface Calls {
        Dialog onCreateDialog(int id, Bundle args);
        void onPrepareDialog(int id, Dialog dialog, Bundle args);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog d = dialogs.get(id);
        if (d == null) {
            d = reflector(Calls.class, real).onCreateDialog(id, args);
            if (d == null)
                return false;
            dialogs.put(id, d);
        }
        reflector(Calls.class, real).onPrepareDialog(id, d, args);
        d.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        if (dialogs.containsKey(id))
            dialogs.get(id).dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog d = dialogs.remove(id);
        if (d != null)
            d.dismiss();
    }

    /** The dialog that showDialog made for this id. */
    public Dialog dialog(int id) {
        return dialogs.get(id);
    }
}
