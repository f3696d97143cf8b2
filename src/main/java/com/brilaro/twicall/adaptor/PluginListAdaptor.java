/*
 * Shows the in-app plugins as list rows built from billing SkuDetails, one per position. Each row
 * checks the SKU against the user's Purchase list. A purchased plugin gets a bold title and a
 * "purchased" label, plus a settings icon if it can be set up. An unpurchased one shows a cart
 * icon and its price. The SKU string is mapped to a Plugin constant to get its title and set-up
 * flag.
 */
package com.brilaro.twicall.adaptor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brilaro.twicall.R;
import com.brilaro.twicall.utils.Plugin;

import java.util.List;

public class PluginListAdaptor extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    private List<Purchase> purchases;
    private List<SkuDetails> skuDetails;

    public PluginListAdaptor(Context context, List<Purchase> purchases, List<SkuDetails> skuDetails) {
        this.context = context;
        this.purchases = purchases;
        this.skuDetails = skuDetails;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes from Plugin.getInAppList, while rows read skuDetails by position, so
        // skuDetails is expected to hold at least that many entries.
        return Plugin.getInAppList().size();
    }

    @Override
    public Object getItem(int position) {
        return skuDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the SkuDetails object's hashCode, not from a stored key.
        return skuDetails.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = layoutInflater.inflate(R.layout.list_item_plugins, parent, false);

        SkuDetails skuDetail = skuDetails.get(position);

        Plugin plugin = null;
        // Enum valueOf uses the SKU string as the Plugin constant's name, so each SKU must match a
        // constant exactly.
        if (Plugin.valueOf(skuDetail.getSku()) != null) {

            boolean isPurchased = isPurchased(skuDetail.getSku());
            plugin = Plugin.valueOf(skuDetail.getSku());

            TextView labelTitle = convertView.findViewById(R.id.label_plugin_title);
            labelTitle.setText(plugin.getTitle(context));
            if (isPurchased) {
                // Title 部をボールド体にする。
                labelTitle.setTypeface(labelTitle.getTypeface(), Typeface.BOLD);
            }

            // 説明文章セット
            TextView labelDescription = convertView.findViewById(R.id.label_plugin_description);
            labelDescription.setText(skuDetails.get(position).getDescription());

            AppCompatTextView labelPrice = convertView.findViewById(R.id.label_plugin_price);
            // Purchased rows drop the price and show the purchased label instead; the icon sits
            // above the text as a top drawable.
            if (isPurchased) {
                if (plugin.isSetupable()) {
                    labelPrice.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_settings_black_24dp, 0, 0);
                } else {
                    // All drawables are cleared, so no icon from the layout carries over.
                    labelPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                labelPrice.setText(context.getResources().getString(R.string.plugin_label_purchased));
            } else {
                // Unpurchased rows show a cart icon above the store-formatted price from
                // SkuDetails.
                labelPrice.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(context, R.drawable.ic_add_shopping_cart_black_24dp) , null, null);
                labelPrice.setText(skuDetails.get(position).getPrice());
            }

        }

        return convertView;
    }

    /**
     * Linear scan with exact string match on the SKU; an empty purchase list always gives false.
     */
    private boolean isPurchased(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
