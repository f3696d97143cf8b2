/*
 * Gives the tests one shared way to seed and read the app's shared preferences, start activities
 * fully set up, wait for background work and inspect what the app showed or started. await drives
 * the main looper between short sleeps so that work posted from other threads can land. nextScreen
 * and dialogTitles read Robolectric's records of started intents and shown dialogs.
 */
package com.brilaro.twicall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: settings, waiting for background work, dialogs and started screens. */
public final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveTwilioSettings(String accountSid, String authToken, String appSid, String telNo) {
        // commit writes synchronously, so the values are in place before the test goes on.
        app().getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE).edit()
                .putString("accountSid", accountSid).putString("authToken", authToken)
                .putString("appSid", appSid).putString("telNo", telNo).commit();
    }

    static void saveCountry(String code) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("country_code", code).commit();
    }

    static String setting(String key) {
        return app().getSharedPreferences("TwilioSettings", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void await(BooleanSupplier condition) {
        // Allows at most 500 rounds with a 20 ms sleep each, about ten seconds, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling first runs anything already posted to the main thread, so a condition met by
            // queued work passes in the first round without sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The app activity the given one started last, skipping permission requests. */
    static Intent nextScreen(Activity activity) {
        Intent screen = null;
        // Consumes every queued started intent, so a later call sees only intents started after
        // this one; the last intent with an explicit component wins.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                screen = started;
            }
        }
        return screen;
    }

    static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                // AlertDialogs show their title in the appcompat alertTitle view; other dialogs
                // fall back to the title the shadow recorded.
                titles.add(title != null ? title.getText().toString() : String.valueOf(shadowOf(dialog).getTitle()));
            }
        }
        return titles;
    }

    static String text(int resId) {
        return app().getString(resId);
    }
}
