/*
 * Lists purchasable add-ons, each with a title resource, a billing SKU type and an optional setup
 * screen, and stores a flag per add-on in the default shared preferences. The constant's name
 * serves both as the product id in the lists from getInAppList and getSubAppList and, prefixed
 * with "Plugin:", as the preference key.
 */
package com.brilaro.twicall.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.brilaro.twicall.R;

import java.util.ArrayList;
import java.util.List;

public enum Plugin {

    /**
     * Renaming a constant changes both its product id and its stored key, so values stored under
     * the old name are no longer found.
     */
    adfree(R.string.plugin_title_in_ads_free, "inapp", false, null);

    private static final String PREFIX = Plugin.class.getSimpleName() + ":";

    Plugin(int resTitleId, String skuType, boolean isSetupable, Class activity) {
        this.resTitleId = resTitleId;
        this.skuType = skuType;
        this.isSetupable = isSetupable;
        this.setupActivity = activity;
    }

    private int resTitleId;
    private String skuType;
    private boolean isSetupable;
    private Class setupActivity;

    public String getTitle(Context context) {
        return context.getResources().getString(resTitleId);
    }

    public boolean isSetupable() {
        return isSetupable;
    }

    public String getSkuType() {
        return skuType;
    }

    public Class getSetupActivity() {
        return setupActivity;
    }


    /**
     * Collects the names of constants whose SKU type is "inapp"; with the current constants this
     * gives ["adfree"].
     */
    public static List<String> getInAppList() {
        List<String> productIdList = new ArrayList<>();
        for (Plugin plugin: values()) {
            if ("inapp".equals(plugin.getSkuType())) {
                productIdList.add(plugin.name());
            }
        }
        return productIdList;
    }

    /**
     * Collects the names for SKU type "subs"; with the current constants the list is empty.
     */
    public static List<String> getSubAppList() {
        List<String> productIdList = new ArrayList<>();
        for (Plugin plugin: values()) {
            if ("subs".equals(plugin.getSkuType())) {
                productIdList.add(plugin.name());
            }
        }
        return productIdList;
    }


    public static void updateSharedPreferences(Context context, Plugin plugin, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is stored once this line returns.
        pref.edit().putBoolean(PREFIX + plugin.name(), value).commit();
        pref.edit().apply();
    }


    /**
     * Returns false when nothing is stored under the key, for example "Plugin:adfree".
     */
    public static boolean getSharedPreferences(Context context, Plugin plugin) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREFIX + plugin.name(), false);
    }



}
