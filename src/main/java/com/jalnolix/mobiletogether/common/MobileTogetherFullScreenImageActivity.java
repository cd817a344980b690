/*
 * Shows an image, taken from the core API, full screen in a zoomable TouchImageView. The theme is
 * picked from the API setting before the base onCreate runs. The image's size is then measured to
 * set the zoom range, and the image is displayed either as one bitmap or as a tiled drawable.
 * Running out of memory shows an error box instead of the image.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;

public class MobileTogetherFullScreenImageActivity extends MobileTogetherActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent receivedIntent = getIntent();
        // The workflow key defaults to 0 when the extra is absent. It is stored before GetApi() is
        // called below.
        m_nWorkflowKey = receivedIntent.getLongExtra("WorkflowKey", 0);
        boolean fitToScreenSize = receivedIntent.getBooleanExtra("FitToScreenSize", false);

        int theme = GetApi().getTheme();
        // Light theme (1) is forced only when the system is not already light. Dark theme (2)
        // forces night mode only on a light system, and never on SDK 24 or 25.
        if(theme == 1) { //light theme
            if(!isSystemLightTheme())
                setSpecificLightTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        }
        else if(theme == 2) //dark theme
        {
            boolean force =
                (android.os.Build.VERSION.SDK_INT!=24 && android.os.Build.VERSION.SDK_INT!= 25) &&
                isSystemLightTheme();

            if(force)
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_image);

        try {
            byte[] imageData = GetApi().getImageToViewFullScreen();
            TouchImageView view = (TouchImageView)findViewById(R.id.imageView1);
            if(view!=null && imageData!=null) {
                // read only the image size first
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // large images can be measured cheaply.
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                options.inJustDecodeBounds = false;
                float imgWidth = (float)options.outWidth;
                float imgHeight = (float)options.outHeight;
                float scaleX = (float)getDisplayMetrics().getWidth() / imgWidth;
                float scaleY = (float)getDisplayMetrics().getHeight() / imgHeight;
                // Take a 1080x1920 display and a 540x480 image: scaleX is 2, scaleY is 4, so
                // fillScale is 2, max zoom is 2, min zoom is 2 and the scale type is CENTER. For
                // an image larger than the display, fillScale stays below 1 and max zoom becomes
                // 2.
                float fillScale = Math.min(scaleX, scaleY);
                view.setMaxZoom(Math.max(fillScale, 2));
                if(fillScale > 1f) {
                    view.setMinZoom(fillScale);
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    if(fitToScreenSize)
                        view.setZoom(fillScale);
                }

                // images too large for a single bitmap are shown as a tiled drawable
                float maxWidth = (float)MobileTogetherWorkingActivity.getMaxTextureSize();
                // Both sides are compared with the texture limit. With a limit of 4096, a 5000x300
                // image is shown tiled.
                if(imgWidth>maxWidth || imgHeight>maxWidth)
                    view.setImageDrawable(MobileTogetherWorkingActivity.createTiledDrawable(this, imageData));
                else
                    view.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            }
        }
        catch (OutOfMemoryError e) {
            // Out-of-memory errors from decoding or tiling end up here, leaving the view without
            // an image.
            showMessageBox(R.string.Error, this.getString(R.string.out_of_memory));
        }
    }
}
