package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Robolectric's ShadowActivity makes a managed dialog with onCreateDialog(int) only; Android calls
 * onCreateDialog(int, Bundle), which the app's activities implement. This shows a dialog as Android does.
 */
@Implements(Activity.class)
public class ShadowActivityWithDialogArgs extends ShadowActivity {
    @RealObject Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog d = dialogs.get(id);
        if (d == null) {
            d = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (d == null)
                return false;
            dialogs.put(id, d);
        }
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
        d.show();
        return true;
    }
}
