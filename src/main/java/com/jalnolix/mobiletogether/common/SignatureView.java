/*
 * Image view that records a finger-drawn stroke and stores it in the document as a PNG. On touch
 * down it reads the pen color and anti-aliasing from style values. Move, up and cancel events
 * extend a Path, which onDraw paints over the current image. Up and cancel then call
 * saveSignature, which scales the path to the bitmap, draws it onto a copy, sends the PNG bytes
 * through setImageValue and plays the returned sequence. The copy then becomes the new bitmap,
 * which recycles the old one and clears the path.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SignatureView extends MeasuredImageView
{
    private Paint paint;
    private Bitmap bitmap;
    private Path path = new Path();
    /**
     * Used as the node for every style lookup and for setImageValue.
     */
    long docHandle;
    int penColor = Color.GRAY;
    boolean antiAlias = false;
    boolean touchEnabled = true;
    boolean keepAspect;

    SignatureView(boolean keepAspect, Context context, long docHandle, int width, int height)
    {
        super(context);
        this.keepAspect = keepAspect;
        this.docHandle = docHandle;
        // replaceBitmap reads style through getActivity, so the context must be the working
        // activity.
        replaceBitmap(width,height);

        paint = new Paint();
        paint.setDither(false);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
    }

    @Override
    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity) getContext();
    }

    void clearPath()
    {
        path.reset();
    }

    Bitmap getBitmap()
    {
        return bitmap;
    }

    void saveSignature()
    {
        // The stroke is drawn onto a copy at bitmap resolution; the copy then replaces the current
        // bitmap.
        Bitmap localBitmap = Bitmap.createBitmap(bitmap);
        drawPath(new Canvas(localBitmap), true );

        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        // The quality argument has no effect for lossless PNG.
        if (!localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream))
        {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "StoreToXml: Compression failed");
        }
        else
        {
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            try {localByteArrayOutputStream.close();} catch (IOException e) {MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "StoreToXml: Closing the stream failed");}

            MobileTogetherWorkingActivity localActivity = getActivity();
            long[] i = localActivity.GetApi().setImageValue(arrayOfByte, docHandle);
            localActivity.playSequence(i);
        }
        // Runs even if compression failed, so the stroke stays in the displayed image even though
        // it was not stored.
        setBitmap(localBitmap);
        setImageBitmap(localBitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawPath(canvas, false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        boolean measured = false;
        // Aspect-keeping measurement uses the bitmap's pixel size; if measureImage returns false,
        // standard measuring applies.
        if(keepAspect)
            measured = measureImage(widthSpec, heightSpec, bitmap.getWidth(), bitmap.getHeight(), docHandle);

        if(!measured)
            super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Events are still consumed while disabled, so they are not passed on.
        if(!touchEnabled)
            return true;

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        switch(motionEvent.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            {
                MobileTogetherWorkingActivity localActivity = getActivity();

                // colorBuffer and boolBuffer are shared static arrays filled by the API calls;
                // their values are copied out at once.
                int[] colorT = MobileTogetherWorkingActivity.colorBuffer;
                if(!localActivity.GetApi().hasStyleValueColor(docHandle, 16, colorT))
                    MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Signature: No color set");
                else
                    penColor = MobileTogetherActivityBase.GetColorFromRGB(colorT);

                boolean[] t = MobileTogetherWorkingActivity.boolBuffer;
                if(localActivity.GetApi().hasStyleValueBool(docHandle, 61, t))
                    antiAlias = t[0];
                // Starts a new subpath at the touch point.
                path.moveTo(x, y);
                break;
            }

        case MotionEvent.ACTION_MOVE:
            addPoint(x, y);
            break;

        case MotionEvent.ACTION_CANCEL:
            addPoint(x, y);
            saveSignature();
            break;

        // Up does the same as cancel: the final point is added and the signature saved.
        case MotionEvent.ACTION_UP:
            addPoint(x, y);
            saveSignature();
        }

        return true;
    }

    void addPoint(float x, float y)
    {
        MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Signature: Draw to view pos " + x + " / " + y);

        path.lineTo(x, y);
        invalidate();
    }

    void drawPath(Canvas canvas, boolean toBitmap)
    {
        Matrix m = null;
        if(toBitmap)
        {
            m = new Matrix();
            // The scale maps view coordinates to bitmap coordinates. Example: a 200 px wide bitmap
            // in a 400 px wide view gives 0.5, so x 300 becomes 150.
            m.setScale((float)bitmap.getWidth() / getWidth(), (float)bitmap.getHeight() / getHeight());
        }
        paint.setColor(penColor);
        paint.setAntiAlias(antiAlias);

        if(!toBitmap)
            canvas.drawPath(path, paint);
        else
        {
            // The path is copied so the on-screen path keeps its view coordinates.
            Path bitmapPath = new Path(path);
            bitmapPath.transform(m);

            canvas.drawPath(bitmapPath, paint);
        }
    }

    void replaceBitmap(int width, int height)
    {
        // A new ARGB bitmap starts transparent and is filled only when the background color style
        // is set.
        Bitmap localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MobileTogetherWorkingActivity localActivity = getActivity();

        int[] colorT = MobileTogetherWorkingActivity.colorBuffer;
        if(!localActivity.GetApi().hasStyleValueColor(docHandle, 18, colorT))
            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "ReplaceBitmap: Signature background color not set");
        else
            localBitmap.eraseColor(MobileTogetherActivityBase.GetColorFromRGB(colorT));

        setBitmap( localBitmap );
    }

    void setBitmap(Bitmap paramBitmap)
    {
        // The previous bitmap's pixels are freed, and clearing the path starts a fresh stroke on
        // the new image.
        if (bitmap != null)
            bitmap.recycle();
        bitmap = paramBitmap;
        clearPath();
    }
}
