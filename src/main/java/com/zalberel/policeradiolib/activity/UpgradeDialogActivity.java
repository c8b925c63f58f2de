/*
 * Shows an upgrade prompt and sells the upgrade through in-app billing, with the store page as a
 * fallback. onCreate connects the billing controller when the license manager allows in-app
 * purchases, and the setup callback marks billing ready and queries the details for the upgrade
 * SKU. The buy button launches the billing flow when billing is ready; if it isn't ready or the
 * launch fails, the store page is opened, and if that also fails a toast is shown. The purchase
 * listener closes the activity on a purchased or pending result for this SKU, and a status
 * broadcast received while the activity is resumed also closes it.
 */
package com.zalberel.policeradiolib.activity;

import billing.BillingController;
import billing.ProductDetailsCallback;
import billing.Purchase2;
import billing.PurchaseUpdateListener;
import billing.SetupCallback;

import app.feeds.LicenseManager;
import app.ui.AnalyticsHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.Collections;
import java.util.Map;

import base.ui.BaseActivity;

public class UpgradeDialogActivity extends BaseActivity
{
    private LicenseManager licenseManager;
    private BillingController billingHelper;
    private BroadcastReceiver statusReceiver;
    private PurchaseUpdateListener purchaseListener;
    private SetupCallback setupListener;
    private boolean billingReady;
    private String sku;
    private boolean backButtonEnabled;

    public UpgradeDialogActivity()
    {
        super(0);
        // The receiver and both billing callbacks are created in the constructor, so they already
        // exist when onCreate and onResume hand them out.
        statusReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // Any broadcast matching the filter registered in onResume closes the prompt,
                // whatever its extras.
                finish();
            }
        };
        purchaseListener = new PurchaseUpdateListener()
        {
            @Override
            public boolean onPurchaseUpdated(BillingController.PurchaseResult result, Purchase2 purchase)
            {
                boolean handled;
                // Background inhibition, set when the flow was launched, is lifted on every update
                // whatever the result.
                licenseManager.setInhibitBackground(false);
                if (result.isFailed())
                {
                    handled = false;
                    Toast.makeText(UpgradeDialogActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
                    Log.d("UpgradeDialogActivity", "Error purchasing: " + result);

                    AnalyticsHelper.logEventWithParams("Billing: Purchase Failed",
                        Collections.singletonMap("Message", result.getMessage()));
                }
                else if ((purchase == null) || (!purchase.getSku().equals(sku)))
                {
                    // An update without a purchase, or for a different SKU, isn't for this prompt,
                    // so it is reported as unhandled and the prompt stays open.
                    handled = false;
                }
                else if (purchase.isPurchased())
                {
                    handled = true;
                    AnalyticsHelper.logEvent("Billing: Purchase Succeeded");
                    // The license is recorded before the prompt closes below.
                    licenseManager.purchase();
                }
                else if (purchase.isPending())
                {
                    handled = true;
                    // A pending purchase also counts as handled: the user is told it is pending,
                    // and the prompt then closes.
                    Toast.makeText(UpgradeDialogActivity.this, R.string.purchase_pending, Toast.LENGTH_LONG).show();
                }
                else
                {
                    handled = false;
                }

                // Only an update handled for this SKU closes the prompt; a failure leaves it open
                // so the user can try again or dismiss it.
                if (handled)
                    finish();

                return handled;
            }
        };
        setupListener = new SetupCallback()
        {
            @Override
            public void onSetupFinished(BillingController.PurchaseResult result)
            {
                try
                {
                    if (result.isOk())
                    {
                        // This flag gates onUpgradeBuyClick. It is set before the details query,
                        // and the query's result isn't checked.
                        billingReady = true;
                        // The billing flow finds only SKUs whose details were queried.
                        billingHelper.queryProductDetails(Collections.singletonList(sku), new ProductDetailsCallback()
                        {
                            @Override
                            public void onProductDetails(BillingController.PurchaseResult details, Map skuProductDetailsMap)
                            {
                            }
                        });
                    }
                    else
                        Log.d("UpgradeDialogActivity", "Problem setting up In-app Billing: " + result);
                }
                catch (Exception ex)
                {
                    Log.e("UpgradeDialogActivity", "Caught exception while finishing In-App Billing setup", ex);
                }
            }
        };
    }

    /**
     * Builds the link from the application's store scheme followed by the configured product id.
     * Returns false if no product id is configured or the view intent can't be started.
     */
    private boolean openMarketPage()
    {
        boolean result = false;
        PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
        String prodKey = app.getConfig().getMarketProductId();

        if (prodKey == null)
        {
            return result;
        }

        try
        {
            String link = app.getStoreScheme() + prodKey;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            result = true;
        }
        catch (Exception ex)
        {
            Log.w("UpgradeDialogActivity", "Failed to start market activity", ex);
        }

        return result;
    }

    /**
     * When the "EnableBackButton" extra is false, Back does nothing and the later button is
     * hidden. The prompt then closes only through a handled purchase or a status broadcast.
     */
    public void onBackPressed()
    {
        if (backButtonEnabled)
            super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
        licenseManager = app.getLicenseManager();
        // The back button is enabled when the extra is absent.
        backButtonEnabled = getIntent().getBooleanExtra("EnableBackButton", true);

        if (licenseManager.getIapAllowed())
        {
            sku = app.getConfig().getUpgradeSku();

            try
            {
                // On any exception billingHelper is set to null and billingReady stays false, so
                // the buy button goes straight to the store page.
                billingHelper = licenseManager.getLicenseChecker(getApplicationContext());
                billingHelper.startConnection(setupListener);
            }
            catch (Exception e)
            {
                Log.e("UpgradeDialogActivity", "Caught exception while initiating In-App Billing setup", e);
                billingHelper = null;
            }
        }

        setContentView(R.layout.upgrade_dialog);
        AnalyticsHelper.logEvent("Upgrade: Prompt Buy");

        if (!backButtonEnabled)
            findViewById(R.id.upgradeLaterButton).setVisibility(View.INVISIBLE);
    }

    protected void onPause()
    {
        super.onPause();
        licenseManager.onStopActivity(this);
        // The receiver is registered only between onResume and onPause, so each registration is
        // matched by exactly one unregistration here.
        unregisterReceiver(statusReceiver);
    }

    protected void onResume()
    {
        super.onResume();
        licenseManager.onStartActivity(this);
        registerReceiver(statusReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    protected void onStart()
    {
        super.onStart();
        AnalyticsHelper.onActivityStart(this);
    }

    protected void onStop()
    {
        super.onStop();
        AnalyticsHelper.onActivityStop(this);
    }

    /**
     * Tries in-app billing first. If billing isn't ready or the launch fails, it opens the store
     * page, and only if that also fails does it show the unavailable toast.
     */
    public void onUpgradeBuyClick(View view)
    {
        AnalyticsHelper.logEvent("Upgrade: Buy Option");
        boolean completed;

        if (billingReady)
        {
            completed = startLaunchBilling();
        }
        else
        {
            completed = false;
            AnalyticsHelper.logEvent("Billing: Unavailable");
        }

        if ((!completed) && (!openMarketPage()))
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when the controller reports that the flow launched; an exception is logged
     * and counts as a failure. On success, background handling stays inhibited until
     * purchaseListener receives an update.
     */
    private boolean startLaunchBilling()
    {
        boolean result = false;

        try
        {
            result = billingHelper.launchBillingFlow(this, sku, purchaseListener);

            if (result)
            {
                licenseManager.setInhibitBackground(true);
                AnalyticsHelper.logEvent("Billing: Launch Succeeded");
            }
            else
            {
                Log.w("UpgradeDialogActivity", "Billing launch failed, check SKU list");
                AnalyticsHelper.logEventWithParams("Billing: Launch Failed",
                    Collections.singletonMap("Message", "Check SKU list"));
            }
        }
        catch (Exception ex)
        {
            Log.w("UpgradeDialogActivity", "Caught exception while launching purchase flow", ex);
            AnalyticsHelper.logEventWithParams("Billing: Launch Failed",
                Collections.singletonMap("Message", ex.getMessage()));
        }

        return result;
    }

    public void onUpgradeNoClick(View view)
    {
        AnalyticsHelper.logEvent("Upgrade: Remind Me Later");
        finish();
    }
}
