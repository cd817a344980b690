package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings are written to "MobileTogetherSettings" and read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	/**
	 * The customized app whose server address and design path the first start takes.
	 */
	final RotaryYEOPortal app = new RotaryYEOPortal();

	@Before
	public void startApp() {
		// Set before reinitialize, so the settings are built for this app from this test's
		// application.
		MobileTogetherAppBase.SetCustomizedApp(app);
		MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
		AppSettings.reinitialize();
	}

	/** A new start: the settings are read again from the preferences. */
	static AppSettings restart() {
		AppSettings.reinitialize();
		return AppSettings.getInstance();
	}

	@Test
	public void serversDesignsThemeAndFlagsAreReadBackOnTheNextStart() {
		AppSettings settings = AppSettings.getInstance();
		// the first start makes the app's own server with its design
		AppSettings.ServerEntry appServer = settings.getCurrentServer();
		assertEquals(app.GetServerAddress(), appServer.getAddress());
		assertEquals(app.GetWorkflowDeploymentPath(), appServer.getDesignFiles(false).get(0).getPath());

		AppSettings.ServerEntry second = settings.createServer();
		second.setName("Second");
		second.setAddress("127.0.0.1");
		second.setUsername("ann");
		// The second argument true keeps the password, which the next start reads back as secret.
		second.setPassword("secret", true);
		settings.setCurrentServer(second);
		settings.setTheme(2);
		settings.setShowWorkflowsInListView(true);

		AppSettings next = restart();
		// A new object, so the values below come from the preferences, not from memory.
		assertNotSame(settings, next);
		assertEquals(2, next.getServerCount());
		assertEquals(2, next.getTheme());
		assertTrue(next.isShowWorkflowsInListView());
		AppSettings.ServerEntry current = next.getCurrentServer();
		assertEquals("Second", current.getName());
		assertEquals("ann", current.getUsername());
		assertEquals("secret", current.getPassword());
		// The app's own server keeps the name Server and its design after the restart.
		assertEquals(app.GetWorkflowDeploymentPath(), next.findServerByName("Server").getDesignFiles(false).get(0).getPath());
		// The count is stored as an int under ServerCount; -1 would mean it is missing.
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("MobileTogetherSettings", Context.MODE_PRIVATE).getInt("ServerCount", -1));
	}

	@Test
	public void removedServersStayRemovedAndTheAppServerFollowsTheApp() {
		AppSettings settings = AppSettings.getInstance();
		AppSettings.ServerEntry second = settings.createServer();
		second.setName("Second");
		// a server made in this session has no id yet: a lookup by id passes over it
		assertNull(settings.findServerById("server-1"));
		settings.setCurrentServer(second);
		// the current server removed: the first one left becomes current, also on the next start
		settings.removeServerByName("Second");
		AppSettings next = restart();
		assertEquals(1, next.getServerCount());
		assertEquals("Server", next.getCurrentServer().getName());

		// a stored app server that differs from the app's own is set back to it on the next start
		next.getCurrentServer().setAddress("changed.example");
		// Written now, so the restart sees the changed address.
		next.saveSettings(true);
		assertEquals(app.GetServerAddress(), restart().getCurrentServer().getAddress());

		// no servers left: none is made again
		restart().removeServerByName("Server");
		AppSettings empty = restart();
		assertEquals(0, empty.getServerCount());
		assertNull(empty.getCurrentServer());
	}

	@Test
	public void themeActivityStoresTheColorsOfItsTheme() {
		// Sized 3 so the theme numbers 1 and 2 index it directly.
		int[][] colors = new int[3][];
		for (int night : new int[] { AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES }) {
			// as the splash screen starts it
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileTogetherWorkingThemeColorActivity.class);
			// The night mode goes in as the Theme extra; each run stores the colors of one theme.
			intent.putExtra("Theme", night);
			MobileTogetherWorkingThemeColorActivity activity = Robolectric.buildActivity(MobileTogetherWorkingThemeColorActivity.class, intent).create().get();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		}
		colors[1] = AppSettings.loadColors(RuntimeEnvironment.getApplication(), 1);
		colors[2] = AppSettings.loadColors(RuntimeEnvironment.getApplication(), 2);
		// window background: light in the light theme, dark in the dark one
		assertTrue(colors[1][0] > 128);
		assertTrue(colors[2][0] < 128);
	}
}
