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
 * Host stand-in: Robolectric's showDialog(id, args) creates the dialog with onCreateDialog(id) and
 * drops the arguments, where Android calls onCreateDialog(id, args) (and onPrepareDialog with them);
 * the working screen builds its managed dialogs (message box 20, date 18, time 19, ...) only from
 * the arguments. This does what Android does and keeps the dialog where removeDialog finds it.
 */
@Implements(Activity.class)
public class ShadowBundleDialogActivity extends ShadowActivity {
    @RealObject Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null)
                return false;
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }
}
