// Stand-in for Google Mobile Ads (not served by a registry): a load with an ad unit ID delivers an
// ad, one without fails, and so does the next load after a test's own call to failNextLoad; after
// rejectNextLoad, the next load call throws instead. Shown, an ad reports itself shown, then
// dismissed, or after failNextShow, that it failed to show. Every callback comes on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static String nextLoadError;
    private static String nextLoadRejection;
    private static String nextShowError;

    private FullScreenContentCallback callback;

    public static void failNextLoad(String message) {
        nextLoadError = message;
    }

    public static void rejectNextLoad(String message) {
        nextLoadRejection = message;
    }

    public static void failNextShow(String message) {
        nextShowError = message;
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        String rejection = nextLoadRejection;
        nextLoadRejection = null;
        if (rejection != null) {
            throw new IllegalStateException(rejection);
        }
        final String error = (adUnitId == null || adUnitId.isEmpty()) ? "Missing ad unit ID" : nextLoadError;
        nextLoadError = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (error != null) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(error));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final String error = nextShowError;
        nextShowError = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null && error != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(error));
                } else if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
