/*
 * Bundles the arguments of an ad load call into a Runnable so it can run later or on another
 * thread; run builds a yb0 from the context and ad unit id, then calls its d with the request's
 * a() value and the callback.
 */
package app.ads.loader;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.j80;
import com.google.android.gms.internal.ads.yb0;

public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final RewardedAdLoadCallback callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdRequest adRequest,
        RewardedAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest adRequest = this.adRequest;
        RewardedAdLoadCallback callback = this.callback;

        try {
            yb0 ad = new yb0(context, adUnitId);
            ad.d(adRequest.a(), callback);
        } catch (IllegalStateException e) {
            j80.c(context).a(e, "RewardedInterstitialAd.load");
        }
    }
}
