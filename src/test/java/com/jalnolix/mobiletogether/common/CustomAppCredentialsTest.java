/*
 * Robolectric tests of the customized app's credentials screen. They check what the screen shows,
 * how saving stores the user name and password in AppSettings, and when it asks before restarting.
 * Before each test the settings are rebuilt and the current server gets a saved user and password,
 * so every test starts from the same stored credentials. Storage is checked by reinitializing
 * AppSettings, which reads the preferences afresh rather than the entry held in memory.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.custom.MobileTogetherCustomAppCredentialsActivity;
import com.jalnolix.rotaryyeoportal8.MainActivity;
import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The user name and password screen of the customized app. */
@RunWith(RobolectricTestRunner.class)
public class CustomAppCredentialsTest {

	@Before
	public void startApp() {
		// The customized app and the application context are set before AppSettings is rebuilt,
		// and the credentials are saved so that a later reread finds them.
		MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
		MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
		AppSettings.reinitialize();
		AppSettings.getInstance().getCurrentServer().setUsername("ann");
		AppSettings.getInstance().getCurrentServer().setPassword("old", true);
		AppSettings.getInstance().saveSettings(true);
	}

	/** Opened with the intent of the app's GetIntentForCustomAppCredentialsActivity, as the working screen's Settings command and the start do. */
	static MobileTogetherCustomAppCredentialsActivity open(boolean openedAutomatically) {
		Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(RuntimeEnvironment.getApplication());
		// OpenedAutomatically decides whether saving asks first. The tests below show false asking
		// before the restart and true saving at once.
		intent.putExtra("OpenedAutomatically", openedAutomatically);
		MobileTogetherCustomAppCredentialsActivity activity = Robolectric.buildActivity(MobileTogetherCustomAppCredentialsActivity.class, intent).setup().get();
		// Idling the main looper lets work that the screen posted during setup finish before the
		// test reads its views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Fills both fields by resource id, standing in for what a user would type.
	 */
	static void type(Activity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.editUsername)).setText(user);
		((EditText) activity.findViewById(R.id.editPassword)).setText(password);
	}

	/** A new start reads the settings again. */
	static AppSettings.ServerEntry storedServer() {
		AppSettings.reinitialize();
		return AppSettings.getInstance().getCurrentServer();
	}

	@Test
	public void saveKeepsTheCredentialsAndRestartsTheApp() {
		MobileTogetherCustomAppCredentialsActivity activity = open(false);
		EditText password = activity.findViewById(R.id.editPassword);
		// The user name field starts with the stored name.
		assertEquals("ann", ((EditText) activity.findViewById(R.id.editUsername)).getText().toString());
		// the password is hidden until "show password" is checked
		assertTrue(password.getTransformationMethod() != null);
		((CheckBox) activity.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft)).setChecked(true);
		// Checking the box removes the transformation, so the password is shown as typed.
		assertNull(password.getTransformationMethod());

		type(activity, "bob", "pw");
		// The save command comes in as a menu item, the way the options menu delivers it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.Menu_Cmd_Save));
		// asked first: the app restarts with the new credentials
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive answer saves and restarts: the result is OK, and the app's main activity is
		// the next one started.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		AppSettings.ServerEntry stored = storedServer();
		assertEquals("bob", stored.getUsername());
		assertEquals("pw", stored.getPassword());
		// The password is stored to be kept, just as setup stored its own.
		assertTrue(stored.isSavePassword());
	}

	@Test
	public void aTypedUserNameOutlivesARotation() {
		Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(RuntimeEnvironment.getApplication());
		ActivityController<MobileTogetherCustomAppCredentialsActivity> screen = Robolectric.buildActivity(MobileTogetherCustomAppCredentialsActivity.class, intent).setup();
		type(screen.get(), "dora", "");
		// recreate goes through saving and restoring instance state, and the typed name must
		// survive it.
		screen.recreate();
		assertEquals("dora", ((EditText) screen.get().findViewById(R.id.editUsername)).getText().toString());
	}

	@Test
	public void anonymousMayHaveNoPasswordAndAnEmptyPasswordKeepsTheStoredOne() {
		MobileTogetherCustomAppCredentialsActivity activity = open(true);
		// An empty user name with a password is refused with a message. The screen stays open, and
		// the stored name is unchanged.
		type(activity, "", "pw");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.Menu_Cmd_Save));
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.no_password_for_anonymous), shadowOf(message).getMessage().toString());
		assertFalse(activity.isFinishing());
		assertEquals("ann", storedServer().getUsername());

		// opened automatically (by the start): saved at once, without asking
		activity = open(true);
		// A user name with an empty password is accepted, and the password stored during setup
		// stays.
		type(activity, "carl", "");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.Menu_Cmd_Save));
		// Opened automatically, saving finishes the screen with OK, and no dialog is shown.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		AppSettings.ServerEntry stored = storedServer();
		assertEquals("carl", stored.getUsername());
		assertEquals("old", stored.getPassword());
	}
}
