/*
 * Walks the single ad-free plugin from listing to purchase and checks what the purchase changes on
 * the main screen. The marketplace list fills asynchronously, so each check waits on the adapter.
 * A tap alone does not unlock the plugin; it unlocks once a purchase is reported through the
 * billing client. After that the row shows the purchased label, and the main screen hides its ad
 * view and the ad consent menu item.
 */
package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.brilaro.twicall.utils.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

    /**
     * Renders the first row afresh from the adapter, so each call reflects the current data rather
     * than a view built earlier.
     */
    private static View row(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAdFreeBuysUnpaidAndSavesCompletedPurchase() {
        ActivityController<MarketplaceActivity> market = start(MarketplaceActivity.class, null);
        ListView list = market.get().findViewById(R.id.pluginList);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ad free", label(row(list), R.id.label_plugin_title));
        assertEquals("$1.99", label(row(list), R.id.label_plugin_price));

        list.performItemClick(row(list), 0, 0);
        // A single idle pass lets the click's work run before the test checks that nothing was
        // recorded.
        await(() -> true);
        assertFalse(Plugin.getSharedPreferences(app(), Plugin.adfree));

        BillingClient.storeReportsPurchase("adfree");
        assertTrue(Plugin.getSharedPreferences(app(), Plugin.adfree));
        // The purchased label is awaited only after the screen goes through a pause and resume
        // cycle.
        market.pause().resume();
        await(() -> label(row(list), R.id.label_plugin_price).equals(text(R.string.plugin_label_purchased)));
        market.pause().stop().destroy();

        saveTwilioSettings("AC1", "token", "AP1", "+14155550100");
        saveCountry("US");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        assertEquals(View.GONE, main.get().findViewById(R.id.mainAdView).getVisibility());
        assertFalse(((android.support.design.widget.NavigationView) main.get().findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_ad_gdpr).isVisible());
        main.destroy();
    }
}
