package robohost;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric's ShadowActivity.showDialog creates a dialog through onCreateDialog(int) only, while
 * Android calls onCreateDialog(int, Bundle), the form that the app's activities override. This
 * shadow shows a dialog as Android does (created once per id, prepared and shown each time),
 * keeping it in ShadowActivity's own list so that dismissDialog and getDialogById still work.
 */
@Implements(Activity.class)
public class ShadowActivityDialogArgs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// These private fields of ShadowActivity are reached by their names, so
		// getLastShownDialogId and getDialogById see this dialog. If Robolectric renames them,
		// this fails only at run time.
		ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// If onCreateDialog gives null, nothing is stored for the id, so the next showDialog
			// calls it again.
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
			if (dialog == null)
				return false;
			// as Android, the dialog's views exist before onPrepareDialog fills them in
			ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		// This runs on every show, including for a dialog that was made earlier.
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
		dialog.show();
		return true;
	}

	/** As Android, removeDialog also dismisses the dialog when it is showing (Robolectric's only forgets it). */
	@Implementation
	protected void removeDialog(int id) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		// The dialog leaves the map before it is dismissed, so the next showDialog for this id
		// creates a new one.
		Dialog dialog = dialogs.remove(id);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
