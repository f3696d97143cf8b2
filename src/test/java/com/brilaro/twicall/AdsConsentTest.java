/*
 * Robolectric tests of the ad consent form that MainActivity shows and of how each choice changes
 * the ads. choose taps an item of the latest alert dialog, with positions given by the three
 * constants. lastAdRequest reads the last message logged under the AdView tag, which is searched
 * for the npa flag. Account and country settings are saved before each test, so MainActivity
 * starts as an app that is already set up.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.brilaro.twicall.model.Person;
import com.brilaro.twicall.utils.Plugin;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    /**
     * Positions of the options in the consent form's list, top to bottom.
     */
    private static final int PERSONALIZED = 0, NON_PERSONALIZED = 1, AD_FREE = 2;

    @Before
    public void setUp() {
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
    }

    private static String lastAdRequest() {
        // The reduce keeps the last entry; get throws if AdView has logged nothing.
        return ShadowLog.getLogsForTag("AdView").stream().reduce((first, last) -> last).get().msg;
    }

    private static void choose(int option) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        shadowOf(form).clickOnItem(option);
        await(() -> true);
    }

    @Test
    public void consentChoiceIsStoredAndDecidesNonPersonalisedAds() {
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        choose(NON_PERSONALIZED);
        // The choice is saved by name under gdpr, and the ad request then carries npa=1.
        assertEquals("NON_PERSONALIZED", SharedPreferencesUtil.getSPStringData(app(), "gdpr"));
        assertTrue(lastAdRequest(), lastAdRequest().contains("npa=1"));

        // After the reset, getLatestAlertDialog returns null, so the wait below sees only the form
        // reopened from the drawer.
        ShadowAlertDialog.reset();
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_ad_gdpr, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        choose(PERSONALIZED);
        assertEquals("PERSONALIZED", SharedPreferencesUtil.getSPStringData(app(), "gdpr"));
        // After switching to personalized, the last request carries no npa parameter at all.
        assertFalse(lastAdRequest(), lastAdRequest().contains("npa"));
        main.destroy();
    }

    @Test
    public void adFreeChoiceOpensMarketplace() {
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        choose(AD_FREE);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Intents with no component, which are implicit ones, are skipped until the marketplace
        // screen's intent turns up.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(main.get()).getNextStartedActivity();
        }
        assertEquals(MarketplaceActivity.class.getName(), next.getComponent().getClassName());
        main.destroy();
    }

    @Test
    public void adFreeCallScreenHasNoAd() {
        Plugin.updateSharedPreferences(app(), Plugin.adfree, true);
        ActivityController<IsCallActivity> isCall = start(IsCallActivity.class,
                new Intent(app(), IsCallActivity.class).putExtra("personKey", new Person("Bob", "+14155550111")));
        // With adfree set, the call screen hides its ad view, and no ad request is logged.
        assertEquals(View.GONE, isCall.get().findViewById(R.id.isCallAdView).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
        isCall.destroy();
    }
}
