package com.brilaro.twicall;

import static com.brilaro.twicall.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void firstStartOpensAccountSetupAndAsksForCountry() {
        ActivityController<MainActivity> main = start(MainActivity.class, launcher());
        assertEquals(TwilioAccountActivity.class.getName(), nextScreen(main.get()).getComponent().getClassName());
        assertTrue(main.get().isFinishing());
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
        assertEquals(4, ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(4, ((BottomNavigationView) main.get().findViewById(R.id.navigation)).getMenu().size());
        main.destroy();
    }
}
