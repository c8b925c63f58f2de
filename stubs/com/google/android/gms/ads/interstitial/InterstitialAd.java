// Stand-in for Google Mobile Ads (not served by a registry): a load with an ad unit ID delivers an
// ad, one without fails, and so does the next load after a test's own call to failNextLoad. Shown,
// an ad reports itself shown, then dismissed. Every callback comes on the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static String nextLoadError;

    private FullScreenContentCallback callback;

    public static void failNextLoad(String message) {
        nextLoadError = message;
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
