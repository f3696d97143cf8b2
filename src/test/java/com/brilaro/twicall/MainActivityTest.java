/*
 * Covers the main screen from a first launch without settings, through a configured launch and
 * page navigation, to sign-out and the drawer links. Each test seeds shared preferences through
 * TestSupport, starts MainActivity with the package's launch intent, and reads back started
 * activities, services and shown dialogs through Robolectric shadows. Without saved account
 * settings the activity finishes and hands over to account setup. With them it stays, starts the
 * receive service and shows four pages kept in step with the bottom navigation.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brilaro.twicall.service.TwicallReceveService;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the launch intent that the package manager resolves for this app, so MainActivity
     * starts the way the home screen would start it.
     */
    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void firstStartOpensAccountSetupAndAsksForCountry() {
        ActivityController<MainActivity> main = start(MainActivity.class, launcher());
        assertEquals(TwilioAccountActivity.class.getName(), nextScreen(main.get()).getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // The country prompt is expected even though the activity is finishing, because no country
        // has been saved yet.
        assertTrue(dialogTitles().contains(text(R.string.dialog_title_config_country)));
        main.destroy();
    }

    @Test
    public void withSettingsAndCountryItStaysAndShowsFourPages() {
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        ActivityController<MainActivity> main = start(MainActivity.class, launcher());
        assertFalse(main.get().isFinishing());
        assertNull(nextScreen(main.get()));
        assertFalse(dialogTitles().contains(text(R.string.dialog_title_config_country)));
        // The pager and the bottom navigation must both count four, so that tab index and page
        // index line up.
        assertEquals(4, ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(4, ((BottomNavigationView) main.get().findViewById(R.id.navigation)).getMenu().size());
        main.destroy();
    }

    @Test
    public void mainScreenShowsOwnNumberKeepsPagesAndNavigationInStepAndRemovesSettings() {
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        SharedPreferencesUtil.putBoolean(app(), "recommend_sync", true);
        ActivityController<MainActivity> main = start(MainActivity.class, launcher());
        assertEquals(TwicallReceveService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        TextView ownNumber = drawer.getHeaderView(0).findViewById(R.id.nav_phone_number);
        assertEquals("(415) 555-0100", ownNumber.getText().toString());

        // Picks the last showing AlertDialog among all dialogs shown so far, which is the sync
        // recommendation raised because recommend_sync was set before launch.
        AlertDialog syncHint = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && d.isShowing()).reduce((first, last) -> last).get();
        assertTrue(dialogTitles().contains(text(R.string.dialog_recomment_sync_title)));
        syncHint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until accepting the hint has cleared the recommend_sync flag.
        await(() -> !SharedPreferencesUtil.getBooleanData(app(), "recommend_sync"));

        ViewPager pager = main.get().findViewById(R.id.pager);
        BottomNavigationView navigation = main.get().findViewById(R.id.navigation);
        BottomNavigationMenuView items = (BottomNavigationMenuView) navigation.getChildAt(0);
        // Tapping each navigation item in turn must move the pager to the same index.
        for (int page = 0; page < 4; page++) {
            items.getChildAt(page).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // Checks the reverse direction: moving the pager to page 1 must select the inbound history
        // item.
        pager.setCurrentItem(1);
        assertEquals(R.id.navigation_his_receve, navigation.getSelectedItemId());
        main.pause().stop().destroy();

        // Restarting after leaving the screen on page 1 must reopen on page 1, so the current page
        // has to outlive the activity.
        main = start(MainActivity.class, launcher());
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
        ownNumber = ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_phone_number);
        // A long press on the own-number header, confirmed in the dialog, signs out: the activity
        // finishes and each stored account key is removed.
        ownNumber.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(main.get()::isFinishing);
        for (String key : new String[]{"accountSid", "authToken", "appSid", "telNo"}) {
            assertNull(setting(key));
        }
        main.destroy();
    }

    @Test
    public void drawerLinksOpenStoreSettingsAndMarketplace() {
        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        ActivityController<MainActivity> main = start(MainActivity.class, launcher());
        // Drains the activities started during launch, so the next started intent comes from the
        // first drawer action.
        nextScreen(main.get());
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Feedback opens this package's store listing through a view intent rather than through an
        // in-app screen.
        assertEquals(Uri.parse("market://details?id=com.brilaro.twicall"), store.getData());
        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(TwiCallPreferenceActivity.class.getName(), nextScreen(main.get()).getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_marketplace, 0);
        assertEquals(MarketplaceActivity.class.getName(), nextScreen(main.get()).getComponent().getClassName());
        main.destroy();
    }
}
