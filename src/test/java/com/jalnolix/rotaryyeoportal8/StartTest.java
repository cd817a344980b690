package com.jalnolix.rotaryyeoportal8;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolix.mobiletogether.common.MobileTogetherWorkingActivity;
import com.jalnolix.mobiletogether.common.MobileTogetherWorkingThemeColorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as Android would (MainActivity, the splash screen, the two theme activities that
 * report back to it, the working screen), with the engine stand-in of stubs/enginestub, and checks
 * that the first page of the design in R.raw.content shows: the label's text and the buttons' texts.
 * It is also the README's start command: it prints the views that the screen shows with their texts
 * and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Follows the activities that the app starts until the working screen is up, and returns it. */
    public static Activity start() throws Exception {
        return start(null);
    }

    /** The same from the intent that opens MainActivity (a notification's, a shortcut's). */
    public static Activity start(Intent intent) throws Exception {
        Activity splash = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // This runs up to 400 rounds of 50 ms of looper time, 20 s in all. If the working screen
        // has not started by then, the method falls through to null.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null) {
                // the design setup thread and the first-page AsyncTask post back to the main looper
                Thread.sleep(10);
                continue;
            }
            // Only explicit intents can be followed here: getComponent() must name the activity's
            // class.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(cls, next).setup().get();
            // A theme activity's result goes back to the splash activity, which keeps being
            // watched. Any other activity becomes the one whose starts are followed.
            if (started instanceof MobileTogetherWorkingThemeColorActivity)
                shadowOf(splash).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            else if (started instanceof MobileTogetherWorkingActivity)
                return started;
            else
                splash = started;
        }
        return null;
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static void collectTexts(View view, List<String> texts) {
        // Unlike print, this also collects the texts of invisible views.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void startShowsTheFirstPage() throws Exception {
        Activity working = start();
        assertNotNull("the working screen was not started", working);
        // Work that is still posted must run before the views are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = working.getWindow().getDecorView();
        System.out.println("The screen of " + working.getClass().getSimpleName() + ":");
        print(screen, "  ");
        // createBitmap throws when the decor view has not been laid out yet, that is, when its
        // width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the texts of the labels and buttons of the design's first page
        String design;
        try (InputStream in = working.getResources().openRawResource(R.raw.content)) {
            design = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Element [1] is the text from the first page's name up to the next "\npage ". For
        // example, "design d\npage A\n...\npage B" gives "A\n...". A design whose first line is a
        // page line would skip that page.
        String firstPage = design.split("\npage ")[1];
        // Only a text= directly after the control's name, with no quote inside it, is matched.
        Matcher m = Pattern.compile("control (?:label|button) \\S+ text=\"([^\"]*)\"").matcher(firstPage);

        List<String> texts = new ArrayList<>();
        collectTexts(working.getWindow().getDecorView(), texts);
        int found = 0;
        while (m.find()) {
            assertTrue(m.group(1) + " is not among " + texts, texts.contains(m.group(1)));
            found++;
        }
        // This keeps the test from passing on a page in which nothing was compared.
        assertTrue("no label or button in the first page", found > 0);
    }
}
