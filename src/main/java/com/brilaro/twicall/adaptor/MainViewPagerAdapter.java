package com.brilaro.twicall.adaptor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brilaro.twicall.utils.FragmentEnum;

public class MainViewPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "MainViewPagerAdapter";

    /**
     * There is one page per FragmentEnum constant, so adding a constant adds a page.
     */
    private static final int PAGE_NUM = FragmentEnum.values().length;

    /**
     * Constructor.
     * @param fm FragmentManager
     */
    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * 指定位置のページに表示するFragment を返すメソッド。
     * @param i ページ位置
     * @return Fragment
     */
    @Override
    public Fragment getItem(int i) {
        // Page position i must equal the FragmentEnum index used by getByIndex.
        return FragmentEnum.getByIndex(i).getFragment();
    }

    /**
     * Number of pages.
     * @return number of pages
     */
    @Override
    public int getCount() {
        return PAGE_NUM;
    }
}
