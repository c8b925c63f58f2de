// Stand-in for the Play Billing client, which needs the Play Store's billing service: setup
// succeeds, product details come back for the SKUs asked, a purchases query comes back empty, and
// a billing flow ends cancelled unless a test's own call to setNextPurchase says how the next one
// ends. Every answer comes on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billingapi.AcknowledgePurchaseParams;
import billingapi.AcknowledgePurchaseResponseListener;
import billingapi.BillingClientStateListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.SkuDetailsResponseListener;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static int nextResponseCode = BillingResponseCode.USER_CANCELED;
    private static int nextPurchaseState;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Sets how the next billing flow ends: its response code and, with OK, the purchase state.
     */
    public static void setNextPurchase(int responseCode, int purchaseState) {
        nextResponseCode = responseCode;
        nextPurchaseState = purchaseState;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Setup finished"));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, "$1.99"));
        }
        handler.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = new BillingResult(nextResponseCode, "");
        final List<Purchase> purchases = nextResponseCode != BillingResponseCode.OK ? null
                : Collections.singletonList(new Purchase(params.getSkuDetails().getSku(), nextPurchaseState, "token-" + System.nanoTime()));
        nextResponseCode = BillingResponseCode.USER_CANCELED;
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        handler.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        handler.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }
}
