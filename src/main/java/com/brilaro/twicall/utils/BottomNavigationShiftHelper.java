/*
 * Turns off the shifting behaviour of a support-library BottomNavigationView: it writes the menu
 * view's private flag through reflection, then resets each item so the change shows.
 */
package com.brilaro.twicall.utils;

import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import java.lang.reflect.Field;

public final class BottomNavigationShiftHelper {
    public static void disableShiftMode(BottomNavigationView view) {
        final String TAG = "DEBUG_BOTTOM_NAV_UTIL";
        // Assumes the navigation view's first child is its menu view; if it is not, the cast
        // throws ClassCastException, which is not caught here.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // The flag is a private field reachable only by reflection; if the library has no
            // field of this name, the loop below is skipped.
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            // Both failures go to Log.d, which in this project's Log class prints nothing, so a
            // failure leaves the view shifting with no output.
            Log.d(TAG, "Unable to get shift mode field");
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Unable to change value of shift mode");
        }
    }


}
