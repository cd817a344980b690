package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/** The file browser that the debug entry "show home directory" opens, and its result. */
@RunWith(RobolectricTestRunner.class)
public class OpenOrSaveFileTest {

	File home;

	@Before
	public void startApp() throws Exception {
		MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
		home = RuntimeEnvironment.getApplication().getFilesDir();
		new File(home, "Notes.TXT").createNewFile();
		new File(home, "photo.png").createNewFile();
		new File(home, "sub").mkdirs();
	}

	static ArrayList<String> shown(Activity activity) {
		ArrayList<String> names = new ArrayList<>();
		ListView list = (ListView) ((LinearLayout) shadowOf(activity).getContentView()).getChildAt(((LinearLayout) shadowOf(activity).getContentView()).getChildCount() - 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	static void click(Activity activity, String name) {
		ListView list = (ListView) ((LinearLayout) shadowOf(activity).getContentView()).getChildAt(((LinearLayout) shadowOf(activity).getContentView()).getChildCount() - 1);
		int position = shown(activity).indexOf(name);
		list.performItemClick(null, position, position);
	}

	@Test
	public void homeDirectoryEntryListsFilesAndOpensOne() {
		MobileTogetherActivityBase host = Robolectric.buildActivity(MobileTogetherActivityBase.class).setup().get();
		host.onOptionsItemSelected(new RoboMenuItem(R.string.show_home_directory));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(MobileTogetherOpenOrSaveFileActivity.class.getName(), started.getComponent().getClassName());

		MobileTogetherOpenOrSaveFileActivity browser = Robolectric.buildActivity(MobileTogetherOpenOrSaveFileActivity.class, started).setup().get();
		assertEquals("[.., sub/, Notes.TXT, photo.png]", shown(browser).toString());
		click(browser, "Notes.TXT");
		ShadowActivity shadow = shadowOf(browser);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(Uri.fromFile(new File(home, "Notes.TXT")), shadow.getResultIntent().getData());
	}

	@Test
	public void saveShowsOnlyTheExtensionsAskedForAndReturnsTheNameEntered() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileTogetherOpenOrSaveFileActivity.class);
		intent.putExtra("OpenMode", false);
		intent.putExtra("CurrentDirectory", home.getAbsolutePath());
		intent.putExtra("FileExtensionsLowerCase", "txt; .csv");
		intent.putExtra("SaveFileName", "");
		MobileTogetherOpenOrSaveFileActivity browser = Robolectric.buildActivity(MobileTogetherOpenOrSaveFileActivity.class, intent).setup().get();
		// the extension is matched without regard to case; directories are always shown
		assertEquals("[.., sub/, Notes.TXT]", shown(browser).toString());

		LinearLayout saveRow = (LinearLayout) ((LinearLayout) shadowOf(browser).getContentView()).getChildAt(1);
		Button save = (Button) saveRow.getChildAt(1);
		// no name: nothing is returned
		save.performClick();
		assertTrue(!browser.isFinishing());
		// a listed file gives its name; saving under an existing name returns that file
		click(browser, "Notes.TXT");
		assertEquals("Notes.TXT", ((EditText) saveRow.getChildAt(0)).getText().toString());
		click(browser, "sub/");
		((EditText) saveRow.getChildAt(0)).setText("out.csv");
		save.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Uri.fromFile(new File(new File(home, "sub"), "out.csv")), shadowOf(browser).getResultIntent().getData());
	}
}
