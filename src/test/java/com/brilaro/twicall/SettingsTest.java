/*
 * Checks the settings screen against a local server that lists the account's numbers and records
 * push-token registrations. Before each test, setUp seeds the server with one account and two
 * numbers, then stores matching account settings, a device token and a country. open starts the
 * preference activity and keeps its fragment for lookups, and tearDown destroys the activity and
 * stops the server. The number list must fill in after the screen is shown, and choosing a number
 * or a country must update both the summary and the stored preference.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.brilaro.twicall.utils.Country;
import com.brilaro.twicall.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;
    private ActivityController<TwiCallPreferenceActivity> settings;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test keeps held requests and recorded tokens from carrying over
        // between tests.
        server = StandInServer.start();
        server.addAccount("AC1", "secret");
        server.addNumber("AC1", "PN1", "+14155550100", "(415) 555-0100");
        server.addNumber("AC1", "PN2", "+14155550199", "(415) 555-0199");
        saveTwilioSettings("AC1", "secret", "AP1", "+14155550100");
        SharedPreferencesUtil.putData(app(), "DeviceToken", "push-token");
        saveCountry("US");
    }

    private void open() {
        settings = start(TwiCallPreferenceActivity.class, null);
        fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() {
        settings.destroy();
        server.stop();
    }

    /** Opens the list preference's dialog and picks an entry, as a tap would. */
    private void choose(ListPreference preference, int index) {
        preference.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theScreenOpensBeforeTheNumbersArriveAndChoosingAnotherSavesItAndRegistersThePushToken() {
        // Holding the server delays its responses, so the screen must open with no entries yet;
        // release then lets them arrive.
        server.hold();
        open();
        ListPreference numbers = (ListPreference) fragment.findPreference("phoneNumberKey");
        assertNull(numbers.getEntries());
        server.release();
        await(() -> numbers.getEntries() != null);
        assertArrayEquals(new String[]{"(415) 555-0100", "(415) 555-0199"}, numbers.getEntries());
        assertEquals("(415) 555-0100", numbers.getSummary());

        choose(numbers, 1);
        // Choosing the second number registers the stored device token for it on the server and
        // saves it as telNo.
        await(() -> "push-token".equals(server.deviceToken("+14155550199")));
        assertEquals("+14155550199", setting("telNo"));
        assertEquals("(415) 555-0199", numbers.getSummary());
    }

    @Test
    public void choosingACountryShowsItsLabelAndSetsTheSyncHint() {
        open();
        ListPreference country = (ListPreference) fragment.findPreference("country_code");
        assertEquals("United States", country.getSummary());

        // The entry index follows the order of the Country enum, so Japan's ordinal is its row in
        // the dialog.
        choose(country, Country.Japan.ordinal());
        assertEquals("Japan", country.getSummary());
        assertEquals("JP", SharedPreferencesUtil.getSPStringData(app(), "country_code"));
        // Changing the country also raises the sync recommendation flag that the main screen
        // reads.
        assertTrue(SharedPreferencesUtil.getBooleanData(app(), "recommend_sync"));
    }
}
