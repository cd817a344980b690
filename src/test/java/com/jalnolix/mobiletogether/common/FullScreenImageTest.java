package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import enginestub.ShadowMobileTogetherCoreAPI;

/** Job 8: the full-screen image view shows the engine's image, and zoom and drag move it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenImageTest.ShadowWithImage.class)
public class FullScreenImageTest {

	/** The engine stand-in, holding an image to view full screen. */
	@Implements(MobileTogetherCoreAPI.class)
	public static class ShadowWithImage extends ShadowMobileTogetherCoreAPI {
		@Implementation
		protected byte[] GetImageToViewFullScreen(long workflowKey) {
			Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}

	@Before
	public void startApp() throws Exception {
		// Robolectric has no OpenGL: the device's texture limit is given as the query would cache it
		Field maxTextureSize = MobileTogetherWorkingActivity.class.getDeclaredField("maxTextureSize");
		maxTextureSize.setAccessible(true);
		maxTextureSize.setInt(null, 4096);
		// what MainActivity does at the app's start
		MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
	}

	@Test
	public void showsImageAndZoomAndDragMoveIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileTogetherFullScreenImageActivity.class);
		intent.putExtra("WorkflowKey", 0L);
		intent.putExtra("FitToScreenSize", true);
		MobileTogetherFullScreenImageActivity activity = Robolectric.buildActivity(MobileTogetherFullScreenImageActivity.class, intent).setup().get();
		TouchImageView view = activity.findViewById(R.id.imageView1);
		assertNotNull(view.getDrawable());
		assertEquals(200, view.getDrawable().getIntrinsicWidth());
		view.layout(0, 0, 200, 200);

		Matrix fitted = new Matrix(view.getImageMatrix());
		view.setZoom(2f);
		Matrix zoomed = new Matrix(view.getImageMatrix());
		assertNotEquals(fitted, zoomed);

		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 200, 0));
		float[] before = new float[9], after = new float[9];
		zoomed.getValues(before);
		view.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MTRANS_X] - 50, after[Matrix.MTRANS_X], 0.01f);
	}
}
