package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the full-screen image activity: pinch to zoom between the minimum and maximum
 * zoom, drag to pan. The zoom multiplies the size that the chosen scale type gives (CENTER: the
 * image's own size, otherwise fitted into the view); panning keeps the image over the view.
 */
public class TouchImageView extends ImageView {
	private final Matrix drawMatrix = new Matrix();
	private ScaleType baseScaleType;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float zoom = 1f;
	// offset of the image center from the view center, in view pixels
	private float panX = 0f;
	private float panY = 0f;
	private float lastX;
	private float lastY;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Once zoom sits at a limit, further pinching gives ratio 1 and leaves the pan as
				// it was.
				float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float ratio = newZoom / zoom;
				// the point under the fingers stays in place
				float focusX = detector.getFocusX() - getWidth() / 2f;
				float focusY = detector.getFocusY() - getHeight() / 2f;
				// Example: pan 0, focus 100 px right of center, ratio 2. panX = (0 - 100) * 2 +
				// 100 = -100, so the image point under the finger is now 200 px from the image
				// center and is still at the finger.
				panX = (panX - focusX) * ratio + focusX;
				panY = (panY - focusY) * ratio + focusY;
				zoom = newZoom;
				applyZoom();
				return true;
			}
		});
	}

	/**
	 * Not checked against minZoom. With min above max, every clamp gives min.
	 */
	void setMaxZoom(float max) {
		maxZoom = max;
	}

	void setMinZoom(float min) {
		minZoom = min;
	}

	/**
	 * Clamped with the current limits, so set them first. The image is also re-centered.
	 */
	void setZoom(float scale) {
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		panX = 0f;
		panY = 0f;
		applyZoom();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// The matrix is this view's own; the type asked for only decides the size at zoom 1.
		if (scaleType != ScaleType.MATRIX)
			baseScaleType = scaleType;
		// The requested type is set only briefly; applyZoom switches back to MATRIX once a
		// drawable and a size exist.
		super.setScaleType(scaleType);
		applyZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image starts centered; the zoom is kept.
		panX = 0f;
		panY = 0f;
		applyZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The base scale depends on the view size, so a resize recomputes the matrix.
		applyZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, including the ones the switch below ignores.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// continue the drag with a finger that stays down
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			// With three or more fingers, this takes pointer 0 or 1, whichever is not lifting.
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				panX += event.getX() - lastX;
				panY += event.getY() - lastY;
				applyZoom();
			}
			// Updated on every move, also while pinching, so the drag that follows starts where
			// the finger is, without a jump.
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		// Always true, so this view keeps receiving the rest of each gesture.
		return true;
	}

	private void applyZoom() {
		Drawable drawable = getDrawable();
		// Called from ImageView's constructor too, before this view's fields are set.
		if (drawable == null || drawMatrix == null || getWidth() == 0 || getHeight() == 0)
			return;
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size report -1 and leave the matrix as it was.
		if (dw <= 0 || dh <= 0)
			return;
		float vw = getWidth() - getPaddingLeft() - getPaddingRight();
		float vh = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 200x100 image in a 400x400 content area gives base min(2, 4) = 2; with CENTER
		// it stays 1.
		float base = baseScaleType == ScaleType.CENTER ? 1f : Math.min(vw / dw, vh / dh);
		float scale = base * zoom;
		float w = dw * scale;
		float h = dh * scale;
		// An image larger than the view can be moved until its edge reaches the view's edge; a
		// smaller one stays centered.
		float maxPanX = Math.max(0f, (w - vw) / 2f);
		// Example: w = 800 in vw = 400 allows panX from -200 to 200; w = 300 allows only 0.
		float maxPanY = Math.max(0f, (h - vh) / 2f);
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
		drawMatrix.setScale(scale, scale);
		drawMatrix.postTranslate(getPaddingLeft() + (vw - w) / 2f + panX, getPaddingTop() + (vh - h) / 2f + panY);
		// Set through super, so baseScaleType keeps the type asked for and this class's
		// setScaleType does not call applyZoom again.
		if (getScaleType() != ScaleType.MATRIX)
			super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(drawMatrix);
	}
}
