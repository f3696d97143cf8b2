/*
 * Maps each bottom-navigation screen to a list position and a menu item id, and holds the fragment
 * shown for it. Lookups go from a position (getByIndex) or from a selected menu item
 * (getByItemId); both return null when nothing matches.
 */
package com.brilaro.twicall.utils;

import android.support.v4.app.Fragment;

import com.brilaro.twicall.Direction;
import com.brilaro.twicall.R;
import com.brilaro.twicall.flagment.AddressFragment;
import com.brilaro.twicall.flagment.DialFragment;
import com.brilaro.twicall.flagment.ReceveFragment;

public enum FragmentEnum {
    /**
     * Each fragment is created once, when the enum is first used, and getFragment returns that
     * same instance for the life of the process.
     */
    DIAL(0, R.id.navigation_dial, DialFragment.newInstance(null, null)),
    HIS_RECEVE(1, R.id.navigation_his_receve, ReceveFragment.newInstance(Direction.Inbound)),
    HIS_CALLS(2, R.id.navigation_his_calls, ReceveFragment.newInstance(Direction.Outbound)),
    ADDRESS(3, R.id.navigation_address, AddressFragment.newInstance(null, null));

    private int index;
    private int itemId;
    private Fragment fragment;

    FragmentEnum(int index, int itemId, Fragment fragment) {
        this.index = index;
        this.itemId = itemId;
        this.fragment = fragment;
    }

    /**
     * Matches on the declared index field, not on ordinal, although here the two are equal (0 to
     * 3).
     */
    public static FragmentEnum getByIndex(int index) {
        for (FragmentEnum anEnum : FragmentEnum.values()) {
            if (index == anEnum.index) {
                return anEnum;
            }
        }
        return null;
    }

    public static FragmentEnum getByItemId(int itemId) {
        for (FragmentEnum anEnum : FragmentEnum.values()) {
            if (itemId == anEnum.itemId) {
                return anEnum;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public int getItemId() {
        return itemId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
