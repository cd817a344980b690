/*
 * Opens a page image full screen: a press on the page makes the working screen start the
 * full-screen image activity. That activity is built from the started intent, and the test checks
 * how its image matrix responds to a zoom and then a drag. The setup fills two static values that
 * the activity code reads, and the teardown resets the engine's shadow state between tests.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.jalnolix.mobiletogether.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import enginestub.ShadowMobileTogetherCoreAPI;

/** The engine asks to show an image of the page full screen; it shows, and zoom and drag move it. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest {

	@Before
	public void startApp() throws Exception {
		// The activities read the application context from this static field.
		MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
		// Robolectric has no OpenGL: the device's texture limit is given as the query would cache it
		Field maxTextureSize = MobileTogetherWorkingActivity.class.getDeclaredField("maxTextureSize");
		// The field is private and static, so it is opened by reflection and set with a null
		// instance.
		maxTextureSize.setAccessible(true);
		maxTextureSize.setInt(null, 4096);
	}

	@After
	public void clear() {
		// Clears the engine's shadow state, so the next test starts from a fresh run.
		ShadowMobileTogetherCoreAPI.reset();
	}

	@Test
	public void showsImageAndZoomAndDragMoveIt() throws Exception {
		Screen s = Screen.start();
		s.press("Device features");
		s.press("Show badge");
		// Pressing the button only records the intent. The full-screen activity has to be built
		// from that intent by hand.
		Intent intent = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(MobileTogetherFullScreenImageActivity.class.getName(), intent.getComponent().getClassName());
		MobileTogetherFullScreenImageActivity activity = Robolectric.buildActivity(MobileTogetherFullScreenImageActivity.class, intent).setup().get();
		TouchImageView view = activity.findViewById(R.id.imageView1);
		assertNotNull(view.getDrawable());
		assertEquals(24, view.getDrawable().getIntrinsicWidth());   // the badge of the design's Device page
		// The view needs a size before its image matrix can fit and scale the image.
		view.layout(0, 0, 200, 200);

		Matrix fitted = new Matrix(view.getImageMatrix());
		// A zoom of 2 changes the image matrix, which is why it must differ from the fitted one.
		view.setZoom(2f);
		Matrix zoomed = new Matrix(view.getImageMatrix());
		assertNotEquals(fitted, zoomed);

		long t = SystemClock.uptimeMillis();
		// This drags 50 px to the left, from x 200 to x 150, at the same height.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 200, 0));
		float[] before = new float[9], after = new float[9];
		zoomed.getValues(before);
		view.getImageMatrix().getValues(after);
		// The drag moves the image by the finger's distance, so the x translation drops by exactly
		// 50.
		assertEquals(before[Matrix.MTRANS_X] - 50, after[Matrix.MTRANS_X], 0.01f);
	}
}
