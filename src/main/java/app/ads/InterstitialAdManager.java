/*
 * Keeps at most one loaded interstitial ad in a single shared manager made by init, shows it on
 * request and passes its full-screen events to registered listeners. Loading starts when the
 * Mobile Ads SDK finishes initializing, and again when the config-changed broadcast arrives with
 * ads enabled and no ad held. A failed load is retried later through a Handler. After a dismissal
 * or a show failure the ad is dropped and a new one requested. The loading flag and the ad field
 * stop a second request from starting while one is in flight.
 */
package app.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import app.ui.AnalyticsHelper;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InterstitialAdManager {
    /**
     * Set by init and cleared by destroy, so getInstance returns null before the first init or
     * after destroy.
     */
    private static InterstitialAdManager instance;

    private Activity activity;
    private PoliceRadioApplication app;
    private InterstitialAd ad;
    /**
     * True from the moment a load request starts until its load callback runs or the request
     * throws.
     */
    private boolean loading;
    /**
     * Raw set, so adding the same listener twice keeps one entry; entries are cast to
     * InterstitialAdListener when notified.
     */
    private Set listeners = new HashSet();
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the manager.
     */
    private Handler handler = new Handler();
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only when ads are enabled and nothing is held; loadAd also skips the request
            // if one is already loading.
            if (app.getLicenseManager().isAdsEnabled() && !isAdLoaded()) {
                loadAd();
            }
        }
    };

    private InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // Clearing loading first lets the scheduled retry start a new request; clearAd cancels
            // any older retry before scheduleRetry posts a fresh one.
            loading = false;
            clearAd();
            scheduleRetry();

            Log.w("InterstitialAdManager", "Error loading interstitial ad: " + error.getMessage());
            AnalyticsHelper.logEventWithParams("InterstitialAdManager: Ad Loading Failed", Collections.singletonMap("Message", error.getMessage()));
        }

        @Override
        public void onAdLoaded(InterstitialAd newAd) {
            loading = false;

            cancelRetry();

            ad = newAd;

            ad.setFullScreenContentCallback(showCallback);
        }
    };

    private FullScreenContentCallback showCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            for (Object o : listeners) {
                InterstitialAdListener listener = (InterstitialAdListener) o;

                listener.onAdShown();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            notifyAdFailedToShow();
            // An ad that failed to show is not reused either.
            reloadAd();

            Log.w("InterstitialAdManager", "Error displaying interstitial ad: " + error.getMessage());
            AnalyticsHelper.logEventWithParams("InterstitialAdManager: Ad Display Failed", Collections.singletonMap("Message", error.getMessage()));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            for (Object o : listeners) {
                InterstitialAdListener listener = (InterstitialAdListener) o;

                listener.onAdDismissed();
            }

            // Drops the dismissed ad and starts loading the next one for a later showAd call.
            reloadAd();
        }
    };

    private InterstitialAdManager(Activity activity) {
        this.activity = activity;

        app = (PoliceRadioApplication) activity.getApplication();

        // The first load is requested only after SDK initialization completes.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadAd();
            }
        });

        app.registerReceiver(configReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
    }

    private void cancelRetry() {
        handler.removeCallbacks(retryRunnable);
    }

    private void releaseReceiver() {
        // Drops the ad and cancels any pending retry before unregistering the config receiver.
        clearAd();

        app.unregisterReceiver(configReceiver);
    }

    private void clearAd() {
        cancelRetry();

        ad = null;
    }

    /**
     * Does nothing when no manager exists; otherwise it releases the manager and clears the shared
     * instance.
     */
    public static void destroy() {
        if (instance != null) {
            instance.releaseReceiver();

            instance = null;
        }
    }

    private String getAdUnitId() {
        return app.getConfig().getInterstitialAdUnitId();
    }

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    public static void init(Activity activity) {
        instance = new InterstitialAdManager(activity);
    }

    /**
     * Returns without a request when ads are disabled, a request is in flight or an ad is held. If
     * building or starting the request throws, loading is reset so a later call can try again, but
     * no retry is scheduled.
     */
    private void loadAd() {
        if (!app.getLicenseManager().isAdsEnabled()) {
            return;
        }

        if (!loading && ad == null) {
            try {
                loading = true;

                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(activity, getAdUnitId(), adRequest, loadCallback);
            } catch (Exception e) {
                loading = false;
                Log.w("InterstitialAdManager", "Error loading interstitial ad", e);
                AnalyticsHelper.logError("InterstitialAdManager.loadAd", "Error loading interstitial ad", e);
            }
        }
    }

    private void notifyAdFailedToShow() {
        for (Object o : listeners) {
            InterstitialAdListener listener = (InterstitialAdListener) o;

            listener.onAdFailedToShow();
        }
    }

    /**
     * clearAd nulls the ad so the ad == null check in loadAd passes, and it also cancels any
     * pending retry.
     */
    private void reloadAd() {
        clearAd();
        loadAd();
    }

    // Tries loading again after a failed load.
    private void scheduleRetry() {
        cancelRetry();

        // The retry runs 25000 ms, that is 25 seconds, after the failure.
        handler.postDelayed(retryRunnable, 25000);
    }

    /**
     * Does nothing, not even notifying listeners, when ads are disabled. With no ad held,
     * listeners get onAdFailedToShow at once and a load starts. Exceptions from show or from
     * listeners are logged and swallowed.
     */
    public void showAd() {
        if (!app.getLicenseManager().isAdsEnabled()) {
            return;
        }

        String eventId;

        try {
            if (ad != null) {
                ad.show(activity);

                eventId = "Ad: Interstitial Displayed";
            } else {
                notifyAdFailedToShow();

                loadAd();

                eventId = "Ad: Interstitial Unavailable";
            }

            AnalyticsHelper.logEvent(eventId);
        } catch (Exception e) {
            Log.w("InterstitialAdManager", "Caught error while trying to show interstitial ad", e);
            AnalyticsHelper.logError("InterstitialAdManager.showAd", "Error displaying interstitial ad", e);
        }
    }

    public void addListener(InterstitialAdListener listener) {
        listeners.add(listener);
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    public void removeListener(InterstitialAdListener listener) {
        listeners.remove(listener);
    }
}
