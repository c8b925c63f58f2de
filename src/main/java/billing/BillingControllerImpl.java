/*
 * Wraps the Play Billing client for one-time in-app products and translates its results into
 * PurchaseResult and Purchase2 values for the app's callbacks. queryProductDetails fills a cache
 * of SkuDetails that launchBillingFlow depends on, so details must be queried before a purchase
 * can be launched. The purchase outcome arrives later through onPurchasesUpdated, which reports to
 * the listener stored by the latest launchBillingFlow call. Both purchase paths acknowledge
 * completed, unacknowledged purchases before converting them.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billingapi.AcknowledgePurchaseParams;
import billingapi.AcknowledgePurchaseResponseListener;
import billingapi.BillingClientStateListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.SkuDetailsResponseListener;

public class BillingControllerImpl implements BillingController, PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * Set by each launchBillingFlow call and read by onPurchasesUpdated; a later launch replaces
     * the earlier listener.
     */
    private PurchaseUpdateListener listener;
    /**
     * Maps a SKU string to the SkuDetails from successful details queries; entries are overwritten
     * per SKU and never removed.
     */
    private Map skuDetailsCache = new HashMap();

    /**
     * Builds the client with this object as its purchase listener and pending purchases enabled;
     * the connection itself is opened only by startConnection.
     */
    public BillingControllerImpl(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Sends an acknowledgement request, and its response is handled by an empty listener, so the
     * outcome of acknowledging is not reported to any caller.
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Only completed purchases are acknowledged.
        if (purchase.getPurchaseState() == 1) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        });
            }
        }
    }

    /**
     * Reduces a Play purchase to its first SKU and a status; returns null when the purchase
     * carries no SKU, and states other than pending or purchased become UNKNOWN.
     */
    private Purchase2 toPurchase(Purchase purchase) {
        List skuList = purchase.getSkus();
        if (skuList.isEmpty()) {
            return null;
        }

        int purchasedState = purchase.getPurchaseState();
        Purchase2.PurchaseStatus purchaseStatus = Purchase2.PurchaseStatus.UNKNOWN;
        switch (purchasedState) {
            case Purchase.PurchaseState.PENDING:
                purchaseStatus = Purchase2.PurchaseStatus.PENDING;
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchaseStatus = Purchase2.PurchaseStatus.PURCHASED;
                break;
        }

        return new Purchase2((String)skuList.get(0), purchaseStatus);
    }

    /**
     * Maps a billing result onto the shared enum: OK stays OK, USER_CANCELED becomes CANCELLED,
     * and any other code, for example SERVICE_UNAVAILABLE, becomes FAILED. A null result gives
     * UNKNOWN without touching its message.
     */
    private PurchaseResult toResult(BillingResult billingResult) {
        if (billingResult == null) {
            return PurchaseResult.UNKNOWN;
        }

        PurchaseResult result;
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                result = PurchaseResult.OK;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = PurchaseResult.CANCELLED;
                break;
            default:
                result = PurchaseResult.FAILED;
                break;
        }
        // Because the constant is shared, this overwrites the debug message left by any earlier
        // result mapped to the same value.
        result.setMessage(billingResult.getDebugMessage());

        return result;
    }

    @Override
    public void queryProductDetails(List skuList, ProductDetailsCallback productCallback) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result,
                                  List skuDetailsList) {
                        PurchaseResult purchaseResult = toResult(result);

                        // Stays null unless the response is OK, so callers must check the result
                        // before reading the map.
                        Map skuPriceMap = null;
                        if (purchaseResult.isOk()) {
                            // Sized from the requested SKUs, but only SKUs present in the response
                            // get entries.
                            skuPriceMap = new HashMap(skuList.size());
                            for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {
                                String sku = skuDetails.getSku();
                                // Caching here is what lets launchBillingFlow later find the
                                // details for this SKU.
                                skuDetailsCache.put(sku, skuDetails);

                                ProductDetails details = new ProductDetails(sku, skuDetails.getPrice());
                                skuPriceMap.put(sku, details);
                            }
                        }

                        productCallback.onProductDetails(purchaseResult, skuPriceMap);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result,
                  List purchases) {
        PurchaseResult purchaseResult = toResult(result);

        Purchase2 purchase2 = null;
        if (purchaseResult.isOk()) {
            // Only support/handle one purchase at a time.
            if (purchases != null && purchases.size() > 0) {
                Purchase purchase = (Purchase) purchases.get(0);
                acknowledgePurchase(purchase);
                purchase2 = toPurchase(purchase);
            }
            else {
                // An OK response with no purchases is reported as FAILED with this message
                // instead.
                purchaseResult = PurchaseResult.FAILED;
                purchaseResult.setMessage("onPurchasesUpdated returned success but no purchases found");
            }
        }
        // Goes to whichever listener the most recent launchBillingFlow stored.
        listener.onPurchaseUpdated(purchaseResult, purchase2);
    }

    @Override
    public void startConnection(SetupCallback callback) {
        // Only the setup outcome reaches the callback; disconnection events have no effect here.
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        PurchaseResult result = toResult(billingResult);
                        callback.onSetupFinished(result);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    /**
     * Returns false without launching when the SKU has no cached details; true means only that the
     * flow was started, while the purchase result comes through onPurchasesUpdated.
     */
    @Override
    public boolean launchBillingFlow(Activity activity, String sku,
                                     PurchaseUpdateListener purchaseCallback) {
        // Stored before the cache check, so even a call that returns false replaces the listener.
        listener = purchaseCallback;

        SkuDetails skuDetails = (SkuDetails) skuDetailsCache.get(sku);
        if (skuDetails != null) {
            BillingFlowParams params =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
            billingClient.launchBillingFlow(activity, params);
            return true;
        }
        return false;
    }

    @Override
    public void queryPurchases(List skuList, PurchasesCallback queryCallback) {
        // Queries in-app purchases only, and the result map is keyed by each purchase's first SKU.
        String skuType = BillingClient.SkuType.INAPP;
        billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result,
                          List purchases) {
                PurchaseResult purchaseResult = toResult(result);

                Map skuPurchaseMap = null;
                if (purchaseResult.isOk()) {
                    // The map can end up smaller than the list: purchases without a SKU are
                    // skipped, and a repeated first SKU overwrites the earlier entry.
                    skuPurchaseMap = new HashMap(purchases.size());
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        List skuList = purchase.getSkus();
                        if (!skuList.isEmpty()) {
                            String sku = (String) skuList.get(0);
                            // Each reported purchase goes through acknowledgePurchase, so this
                            // query also acknowledges any completed purchase that is still
                            // unacknowledged.
                            acknowledgePurchase(purchase);
                            skuPurchaseMap.put(sku, toPurchase(purchase));
                        }
                    }
                }

                queryCallback.onPurchasesQueried(purchaseResult, skuPurchaseMap);
            }
        });
    }
}
