/*
 * Lists the in-app plugin items from the Play billing service and lets the user buy one, or open
 * the setup screen of one already bought. onCreate shows a wait dialog and builds the billing
 * client, and onResume connects it. A successful connection triggers querySkuDetailsAsync, which
 * loads item details and past purchases into two fields and binds them to the list. Item clicks
 * read those two fields. Purchase results arrive through onPurchasesUpdated, which records each
 * item's state with Plugin.updateSharedPreferences. onDestroy closes the billing connection.
 */
package com.brilaro.twicall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brilaro.twicall.adaptor.PluginListAdaptor;
import com.brilaro.twicall.utils.Log;
import com.brilaro.twicall.utils.Plugin;

import java.util.List;

public class MarketplaceActivity extends AppCompatActivity implements PurchasesUpdatedListener, AdapterView.OnItemClickListener {
    private static final String TAG = MarketplaceActivity.class.getSimpleName();

    private BillingClient billingClient;
    /**
     * Item details from the last successful query. onItemClick reads it by list position, so it
     * relies on the adaptor showing rows in this list's order.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Purchases read once per successful detail query. isPurchased searches only this snapshot, so
     * it changes only when querySkuDetailsAsync runs again.
     */
    private List<Purchase> mPurchasesList;
    private ListView pluginListView;
    /**
     * Spinner shown from onCreate until the first successful detail query; a failed setup or query
     * leaves it on screen.
     */
    private ProgressDialog waitDialog;

    /**
     * 画面が生成されたとき.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace);
        setTitle(R.string.title_marcket_place);

        // アイテム購入の場合、通信に時間がかかるので処理中画面を表示する。
        waitDialog = new ProgressDialog(this);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setTitle(R.string.dialog_wait);
        waitDialog.show();

        //プラグインリスト
        pluginListView = findViewById(R.id.pluginList);
        pluginListView.setOnItemClickListener(this);

        // 購入完了時のコールバックを登録する。
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
    }

    @Override
    protected void onResume() {
        // A new connection is started at every resume, and its setup callback below is the only
        // path into querySkuDetailsAsync.
        super.onResume();
        // 課金サービスと接続する。
        billingClient.startConnection(new BillingClientStateListener() {
            // Shadows the activity's TAG, so logs from this callback are tagged
            // "BillingClientStateListener".
            private final String TAG = BillingClientStateListener.class.getSimpleName();

            /**
             * 課金サービス接続セットアップ完了時のコールバック.
             * @param responseCode 応答コード
             */
            @Override
            public void onBillingSetupFinished(final int responseCode) {
                Log.d(TAG ,"### responseCode = " +responseCode);
                // Any code other than OK stops here: no query runs and the wait dialog stays up.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    //正常に接続できた場合
                    Log.d(TAG ,"### BillingSetupFinished");
                    querySkuDetailsAsync();
                }
            }

            /**
             * 課金サービス接続断で呼び出されるコールバック.
             */
            @Override
            public void onBillingServiceDisconnected() {
                //接続に失敗した場合。リトライなど制御はここにかく
                Log.d(TAG ,"### BillingServiceDisconnected");
            }
        });
    }

    /**
     * サービスと接続後に呼び出される.
     *
     * アイテムの情報を取得する。
     */
    private void querySkuDetailsAsync() {
        // The SKU ids come from Plugin.getInAppList, and all of them are queried as one-time
        // in-app products in a single request.
        List<String> inAppList = Plugin.getInAppList();
        // SkuDetail list 取得要求の生成
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(inAppList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            private final String TAG = SkuDetailsResponseListener.class.getSimpleName();

            /**
             * アイテム情報取得完了時に呼び出される.
             * @param responseCode 応答コード
             * @param skuDetailsList アイテム情報のリスト
             */
            @Override
            public void onSkuDetailsResponse(final int responseCode, final List<SkuDetails> skuDetailsList) {
                Log.d(TAG ,"### responseCode = " +responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    //正常に SkuDetails を得た場合
                    mSkuDetailsList = skuDetailsList;

                    //購入履歴取得
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // queryPurchases answers synchronously, so the purchase list is ready before
                    // the adaptor is built on the next lines.
                    mPurchasesList = purchasesResult.getPurchasesList();

                    Log.d(TAG ,"### queryPurchases = " + mPurchasesList);

                    PluginListAdaptor pluginListAdaptor = new PluginListAdaptor(MarketplaceActivity.this, mPurchasesList, mSkuDetailsList);
                    // Setting the adapter is what gives the list clickable rows, so onItemClick
                    // never runs before both fields above are filled.
                    pluginListView.setAdapter(pluginListAdaptor);

                    Log.d(TAG ,"### OnItemClickListener = " + pluginListView.getOnItemClickListener().getClass());

                    // アイテム一覧の GET 結果ログ
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG ,"### skuDetails = " +skuDetails.toString());
                    }
                    // The dialog is dismissed only in this OK branch.
                    waitDialog.dismiss();
                }
            }
        });
    }

    /**
     * 購入完了時に呼び出される.
     * @param responseCode 応答コード
     * @param purchases 購入アイテムリスト
     */
    @Override
    public void onPurchasesUpdated(final int responseCode,@Nullable final List<Purchase> purchases) {
        Log.d(TAG ,"### responseCode = " +responseCode);
        // With OK, every purchase in the list is marked as bought. With any other code, the listed
        // items, if any, are marked as not bought, and a null list is skipped.
        if (responseCode == BillingClient.BillingResponse.OK) {
            // 購入完了時の処理
            savePurchasesState(purchases, true);
        } else {
            // ユーザーによるキャンセル時の処理
            if (purchases != null){
                savePurchasesState(purchases, false);
            }
        }
    }

    /**
     * 購入状態を保存する.
     *
     * @param purchases 購入アイテムリスト
     * @param purchased true : 購入済み false : 未購入
     */
    private void savePurchasesState(final List<Purchase> purchases, final boolean purchased) {
        // Each purchase's SKU string is turned into a Plugin by Plugin.valueOf, and that plugin's
        // flag is written with the given value.
        for (Purchase purchase: purchases) {
            Log.d(TAG ,"### purchase = " + purchase.toString());
            Plugin.updateSharedPreferences(this, Plugin.valueOf(purchase.getSku()), purchased);
        }
    }

    /**
     * プラグイン一覧のクリック時に呼び出される
     * @param parent 親ビュー
     * @param view ビュー
     * @param position 選択Item
     * @param id id
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position is used directly as an index: the third row (position 2) acts on the third
        // item returned by the detail query.
        SkuDetails skuDetails = mSkuDetailsList.get(position);
        Plugin plugin = Plugin.valueOf(skuDetails.getSku());
        // The check uses the snapshot in mPurchasesList, not the saved preference flag.
        if (isPurchased(skuDetails.getSku())) {
            // すでに購入済みの場合は、プラグイン設定画面を表示する。
            if (plugin.isSetupable()) {
                // Only reached for a bought plugin with a setup screen; a bought plugin without
                // one makes the click do nothing.
                Intent intent = new Intent(this, plugin.getSetupActivity());
                startActivity(intent);
            }
        } else {
            // 購入されていない場合、購入ポップアップを表示する。
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(skuDetails.getSku())
                    .setType(skuDetails.getType())
                    .build();
            // launchBillingFlow returns once the purchase screen is started, so OK below means the
            // screen opened. The flag written now is written again when onPurchasesUpdated reports
            // the items.
            int responseCode = billingClient.launchBillingFlow(this, flowParams);

            // 購入状態を 暫定保存する。
            if (responseCode != BillingClient.BillingResponse.OK) {
                Plugin.updateSharedPreferences(this, plugin, false);
            } else {
                Plugin.updateSharedPreferences(this, plugin, true);
            }

            Log.d(TAG, "### responseCode = " + responseCode);
        }
    }

    /**
     * 購入済みかどうかを判定する.
     * @param sku skuコード
     * @return true : 購入済み false : 未購入
     */
    private boolean isPurchased(final  String sku) {
        // Linear scan comparing SKU strings; returns false when the list is empty or has no match.
        boolean isPurchased = false;
        for (Purchase item : mPurchasesList) {
            if (item.getSku().equals(sku)) {
                isPurchased = true;
                break;
            }
        }
        return isPurchased;
    }

    /**
     * 画面終了時に呼び出される.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection that onResume starts.
        billingClient.endConnection();
    }

}
