/*
 * Stand-in for Play Billing 1.x (not served), a billing service: it answers unpaid. The store's
 * products are in products.tsv; only a test's own call (storeReportsPurchase) puts a purchase in.
 * README names it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<BillingClient> CONNECTED = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The store's part, for a test: a purchase completed on the store's side. */
    public static void storeReportsPurchase(String sku) {
        final List<Purchase> purchases = new ArrayList<>();
        purchases.add(new Purchase(sku));
        PURCHASES.addAll(purchases);
        for (BillingClient client : new ArrayList<>(CONNECTED)) {
            client.listener.onPurchasesUpdated(BillingResponse.OK, purchases);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup here always answers OK and never calls onBillingServiceDisconnected, whereas the
        // library can report an unavailable service or a lost connection.
        CONNECTED.add(this);
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        CONNECTED.remove(this);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (!line.startsWith("#") && fields.length == 4 && params.getSkusList().contains(fields[0])
                        && fields[1].equals(params.getType())) {
                    found.add(new SkuDetails(fields[0], fields[1], fields[2], fields[3]));
                }
            }
        } catch (IOException e) {
            handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.BILLING_UNAVAILABLE, null));
            return;
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The skuType argument is ignored and every recorded purchase is returned, unlike the
        // library, which returns only purchases of the requested type.
        return new Purchase.PurchasesResult(new ArrayList<>(PURCHASES));
    }

    /** No payment can be made here: the flow ends unpaid. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null));
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // No check is made for a missing listener, whereas the library's build throws
            // IllegalArgumentException without one.
            return new BillingClient(listener);
        }
    }
}
