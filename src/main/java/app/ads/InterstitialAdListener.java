/*
 * Receives notice when an interstitial ad is shown, dismissed or fails to show.
 */
package app.ads;

public interface InterstitialAdListener {
    void onAdDismissed();
    void onAdFailedToShow();
    void onAdShown();
}
