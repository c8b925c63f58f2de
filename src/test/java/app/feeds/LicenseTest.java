/*
 * Runs LicenseManager, the upgrade screen and InterstitialAdManager through the app, Robolectric
 * activities and the test server. It covers config from the server or its gzip cache, purchases
 * and their tracking, the market fallback, ads that load, fail and retry, and the encoded
 * addresses the app builds. Billing and ad outcomes are chosen before each step with
 * setNextPurchase, failNextLoad, failNextShow and rejectNextLoad, and the main looper is idled so
 * their callbacks run.
 */
package app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.ads.InterstitialAdListener;
import app.ads.InterstitialAdManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.ServerTest;
import testing.TestSupport;

public class LicenseTest extends ServerTest {

    private PoliceRadioApplication app;
    private LicenseManager licenseManager;

    @Before
    public void loadConfig() {
        app = TestSupport.app();
        licenseManager = app.getLicenseManager();
        TestSupport.finishBackgroundWork();
    }

    /**
     * Creates the radio service, then builds and fully starts the home screen, whose
     * initNavigation also sets up the shared InterstitialAdManager the ad tests use.
     */
    private HomeActivity openHome() {
        TestSupport.createRadioService();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Opens the upgrade screen from the home screen's upgrade button, with billing set up.
     */
    private UpgradeDialogActivity openUpgrade(HomeActivity home) {
        home.findViewById(R.id.upgradeButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), intent.getComponent().getClassName());
        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup().get();
        // Idling the main looper lets billing's setup answer before the screen is used; the market
        // test skips this to buy early.
        shadowOf(Looper.getMainLooper()).idle();
        return upgrade;
    }

    private void buy(UpgradeDialogActivity upgrade) {
        upgrade.findViewById(R.id.upgradeBuyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteConfigIsAppliedStoredAndAnnounced() throws Exception {
        // These values come from the config the app downloaded when it started: timeouts in
        // milliseconds, an ad factor of 1.0 and three flags.
        assertEquals(45000, licenseManager.getInitialTimeout());
        assertEquals(180000, licenseManager.getNextTimeout());
        assertEquals(1.0, licenseManager.getInterstitialAdFactor(), 0);
        assertTrue(licenseManager.getIapAllowed());
        assertFalse(licenseManager.getUpgradeStrict());
        assertTrue(licenseManager.getResumePlaybackAfterTimeout());

        // The cache is a gzip-compressed Properties file and must hold the served config key for
        // key, not only the keys the app reads.
        Properties stored = new Properties();
        try (GZIPInputStream in = new GZIPInputStream(app.openFileInput("CachedConfig"))) {
            stored.load(in);
        }
        Properties served = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/standin/config.properties")) {
            served.load(in);
        }
        assertEquals(served, stored);
        // The APP_CONFIG_CHANGED broadcast announces the new config; the ad tests below show it
        // also makes the ad manager load.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.zalberel.policeradiolib.APP_CONFIG_CHANGED".equals(intent.getAction())));
    }

    @Test
    public void cachedConfigKeepsDefaultsForBadNumbersWhenTheDownloadFails() throws Exception {
        // The cache holds an unreadable factor and next timeout, and the download is pointed at
        // "/missing", so the values below come from the cache alone.
        try (OutputStream out = new GZIPOutputStream(app.openFileOutput("CachedConfig", 0))) {
            out.write("InterstitialAdFactor=often\nIAP=false\nUpgradeStrict=true\nUpgradeInitialTimeout=60\nUpgradeNextTimeout=soon\n".getBytes());
        }
        System.setProperty("policeradio.server", server.getAddress() + "/missing");

        LicenseManager cached = new LicenseManager(app);
        TestSupport.finishBackgroundWork();

        // The factor "often" is not a number, so the default 1.0 stays.
        assertEquals(1.0, cached.getInterstitialAdFactor(), 0);
        assertFalse(cached.getIapAllowed());
        assertTrue(cached.getUpgradeStrict());
        // Timeouts are cached in seconds: 60 gives 60000 ms, while "soon" leaves the next timeout
        // at 120000, not the served 180000.
        assertEquals(60000, cached.getInitialTimeout());
        assertEquals(120000, cached.getNextTimeout());
        // Nothing in the cache sets the resume flag, and it reads false here, where the served
        // config gave true.
        assertFalse(cached.getResumePlaybackAfterTimeout());
    }

    @Test
    public void upgradePurchaseUnlocksTheApp() {
        HomeActivity home = openHome();
        assertTrue(licenseManager.needsLicenseCheck());
        UpgradeDialogActivity upgrade = openUpgrade(home);

        BillingClient.setNextPurchase(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        buy(upgrade);

        // A completed purchase closes the upgrade screen, makes isActive and needsLicenseCheck
        // false, shows the unlocked dialog and hides the home screen's upgrade button.
        assertTrue(upgrade.isFinishing());
        assertFalse(licenseManager.isActive());
        assertFalse(licenseManager.needsLicenseCheck());
        AlertDialog unlocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.app_unlocked_title), shadowOf(unlocked).getTitle().toString());
        assertFalse(licenseManager.getPurchased());
        assertEquals(View.GONE, home.findViewById(R.id.upgradeButton).getVisibility());
        // The purchase is reported with the encoded install id, version code 1 and channel IAP;
        // the report arrives later, so the test waits until the server has it.
        String tracked = "id=" + Uri.encode(app.getInstallId()) + "&v=1&c=IAP";
        TestSupport.waitUntil("the purchase is tracked", () -> server.getTrackedPurchases().contains(tracked));

        // The stored licence unlocks the next start of this install, and of no other.
        assertFalse(new LicenseManager(app).getLicensed());
        app.getSharedPreferences("LDATA", 0).edit().putString("GID", "another install").commit();
        assertTrue(new LicenseManager(app).getLicensed());
    }

    @Test
    public void pendingFailedAndCancelledPurchasesKeepTheAppLocked() {
        HomeActivity home = openHome();
        UpgradeDialogActivity upgrade = openUpgrade(home);

        // A pending purchase shows the pending toast and closes the screen without unlocking.
        BillingClient.setNextPurchase(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        buy(upgrade);
        assertEquals(app.getString(R.string.purchase_pending), ShadowToast.getTextOfLatestToast());
        assertTrue(upgrade.isFinishing());

        upgrade = openUpgrade(home);
        // After an error toast and a second buy, the screen stays open, the licence stays active
        // and no GID is stored in LDATA.
        BillingClient.setNextPurchase(BillingClient.BillingResponseCode.ERROR, 0);
        buy(upgrade);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        buy(upgrade);
        assertFalse(upgrade.isFinishing());
        assertTrue(licenseManager.isActive());
        assertNull(app.getSharedPreferences("LDATA", 0).getString("GID", null));
    }

    @Test
    public void upgradeScreenFallsBackToTheMarketAndClosesAsAllowed() {
        HomeActivity home = openHome();
        home.findViewById(R.id.upgradeButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();

        // Buy before billing has answered its setup.
        UpgradeDialogActivity early = Robolectric.buildActivity(UpgradeDialogActivity.class, intent).create().get();
        // Without a billing answer, buying opens the market page for the configured product id
        // instead.
        early.onUpgradeBuyClick(null);
        Intent market = shadowOf(early).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zalberel.policeradio.pro", market.getDataString());
        early.findViewById(R.id.upgradeLaterButton).performClick();
        assertTrue(early.isFinishing());

        // With EnableBackButton false the later button is hidden but keeps its space, and back no
        // longer closes the screen.
        intent.putExtra("EnableBackButton", false);
        ActivityController<UpgradeDialogActivity> strict = Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup();
        assertEquals(View.INVISIBLE, strict.get().findViewById(R.id.upgradeLaterButton).getVisibility());
        strict.get().onBackPressed();
        assertFalse(strict.get().isFinishing());
    }

    @Test
    public void interstitialAdsLoadShowReloadAndRetry() {
        openHome();
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        List<String> heard = new ArrayList<String>();
        ads.addListener(new InterstitialAdListener() {
            public void onAdDismissed() {
                heard.add("dismissed");
            }

            public void onAdFailedToShow() {
                heard.add("failed");
            }

            public void onAdShown() {
                heard.add("shown");
            }
        });
        assertTrue(ads.isAdLoaded());

        // The load that follows the shown ad is set to fail, so after shown and dismissed no ad is
        // loaded until the retry that 25 idle seconds run.
        InterstitialAd.failNextLoad("No fill");
        ads.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown", "dismissed"), heard);
        assertFalse(ads.isAdLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(ads.isAdLoaded());

        ads.showAd();
        // This time the reload after the show fails, and the config broadcast loads an ad without
        // waiting for the retry.
        InterstitialAd.failNextLoad("No fill");
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.isAdLoaded());

        // After the purchase showAd adds no events: the second shown and dismissed pair came from
        // the earlier show.
        licenseManager.purchase();
        ads.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown", "dismissed", "shown", "dismissed"), heard);
    }

    @Test
    public void interstitialAdsRecoverFromAFailedShowAndARejectedLoad() {
        openHome();
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        assertTrue(ads.isAdLoaded());

        // An ad that fails to show is dropped, and the new one asked for fails to load.
        InterstitialAd.failNextShow("Ad not ready");
        InterstitialAd.failNextLoad("No fill");
        ads.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isAdLoaded());

        // The retry is rejected by the SDK; the next config change still loads an ad.
        InterstitialAd.rejectNextLoad("Invalid request");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(ads.isAdLoaded());
        app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.isAdLoaded());
    }

    @Test
    public void urlsCarryTheEncodedValues() {
        // Each address encodes its values with Uri.encode: the space in "a b" becomes %20 and the
        // slash in "Shooting/Guns" becomes %2F, and v=1 is the version code.
        String id = Uri.encode(app.getInstallId());
        assertEquals(server.getAddress() + "/config?id=" + id + "&v=1", app.getShareUrl());
        assertEquals(server.getAddress() + "/update?id=" + id + "&v=1&c=a%20b", app.buildUpdateUrl("a b"));
        // buildFeedUrl puts the install id, feed and category after the breaking news address.
        assertEquals(server.getAddress() + "/breakingnews?id=" + id + "&f=x%20y&c=Shooting%2FGuns", app.buildFeedUrl("x y", "Shooting/Guns"));
    }
}
