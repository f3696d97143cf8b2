/*
 * Robolectric run that walks the app's start-up chain of activities and reports the one left in
 * front. Starting from the package's launch intent, it sets up each activity fully and follows the
 * last component intent that activity started. The walk stops after ten screens or when nothing
 * more is started. The front activity's views are then printed as text and drawn into a PNG.
 */
package com.brilaro.twicall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on this machine (README, "Start"): Robolectric starts the manifest's launcher
 * activity as a launcher tap would and follows the activities it starts; the texts of the screen in
 * front are printed and its picture is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity front = null;
        // At most ten hops, which ends a chain of screens that keep starting each other; a null
        // intent ends the walk early.
        for (int step = 0; intent != null && step < 10; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and visible,
            // as a real launch does.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // An activity that finished itself during setup is passed over, so front holds the
            // last one that stayed open.
            if (!activity.isFinishing()) {
                front = activity;
            }
            // The next screen is the last app activity it started (a permission request has no component).
            intent = null;
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    intent = started;
                }
            }
        }
        // Needs at least one activity that stayed open, or front is still null here.
        View screen = front.getWindow().getDecorView();
        System.out.println("=== " + front.getClass().getSimpleName() + " ===");
        printTexts(screen);
        // The bitmap takes the laid-out size of the decor view; native graphics mode makes draw
        // render real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value has no effect; the path is relative to the
            // working directory, and the target folder must already exist.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: target/screen.png ===");
    }

    /**
     * Depth-first walk that prints texts in view-tree order; isShown is false when a view or any
     * of its ancestors is hidden, so a hidden subtree is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, which is printed in brackets to tell it apart: an
            // empty field with hint Number prints [Number].
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(textView.getText().length() > 0 ? text : "[" + text + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
