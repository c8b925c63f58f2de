/*
 * Tracks whether the app runs in its unpaid state or has been purchased, and holds tunable values
 * (ad factor, price, upgrade timeouts) loaded from a config file. While the licensed flag is set,
 * the constructor applies a gzip-cached config and then downloads a fresh one in the background.
 * The downloaded config is applied, cached and marked loaded, so a cached copy that arrives late
 * cannot overwrite it. A purchase stores a hashed install id in preferences, and the next launch
 * matches it to clear the flag. Activity pause and resume callbacks count resumed activities and
 * broadcast an entered-background intent when the count stays at zero.
 */
package app.feeds;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.ui.AnalyticsHelper;
import app.util.AsyncRunner;
import app.util.IoUtils;

import billing.BillingController;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manages application license state.
 */
public class LicenseManager {

   private PoliceRadioApplication app;
   private boolean configLoaded;
   private Handler handler;
   /**
    * Counts activities that are currently resumed, raised by onAppResumed and lowered by
    * onAppPaused.
    */
   private int activeActivities;
   private boolean purchased;
   private boolean licensed;
   private boolean iapAllowed;
   private boolean inhibitBackground;
   private BillingController licenseChecker;
   private String customId;
   /**
    * Defaults that stay in effect until a config supplies a valid replacement. Timeouts are in
    * milliseconds, while config values are given in seconds.
    */
   private double interstitialAdFactor = 1.0;
   private double paidAppPrice = 1.99;
   private long initialTimeout = 30 * 1000;
   private long nextTimeout = 120 * 1000;
   private boolean upgradeStrict;
   private boolean resumePlaybackAfterTimeout = true;

   private Runnable backgroundRunnable = new Runnable() {
      @Override
      public void run() {
         app.sendBroadcast(new Intent(
            "com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
      }
   };

   /**
    * Turns a config HTTP response into Properties. Dividing the status by 100 accepts the whole
    * 2xx range, so 204 passes while 304 is logged. Any non-2xx code or read failure yields null,
    * which callers treat as no config.
    */
   private ResponseHandler responseHandler = new ResponseHandler() {
      public Properties parseConfig(final HttpResponse response) {
         Properties props = null;
         try {
            int code = response.getStatusLine().getStatusCode();
            if (code / 100 == 2) {
               InputStream inStream = response.getEntity().getContent();
               Properties loaded = new Properties();
               loaded.load(inStream);
               props = loaded;
            } else {
               Log.w("LicenseManager", "Bad HTTP status code: " + code);
            }
         } catch (Exception e) {
            Log.w("LicenseManager", "Failed to process config file", e);
         }
         return props;
      }

      public Object handleResponse(HttpResponse response) {
         // Handle the result
         return parseConfig(response);
      }
   };

   public LicenseManager(PoliceRadioApplication app) {
      // The licensed flag starts out equal to the app's free-version setting and can only be
      // cleared after that.
      licensed = app.getConfig().isFreeVersion();
      this.app = app;
      handler = new Handler();
      // The stored license is checked first, so a device that has already purchased skips both
      // config loads and keeps iapAllowed false.
      if (licensed) {
         checkStoredLicense();
         if (licensed) {
            iapAllowed = true;
            loadCachedConfigAsync();
            fetchRemoteConfig();
         }
      }
      // Lifecycle callbacks are registered in every case, because background posting also depends
      // on needsLicenseCheck.
      registerLifecycleCallbacks();
   }

   private void loadCachedConfigAsync() {
      AsyncRunner.execute(new AsyncTask<Void, Void, Properties>() {
         @Override
         protected Properties doInBackground(Void... voids) {
            // Synchronizing on the interned "CachedConfig" literal shares one lock with
            // saveConfigAsync, so a read never sees a file that is only half written.
            synchronized ("CachedConfig") {
               return readCachedConfig();
            }
         }

         @Override
         protected void onPostExecute(Properties props) {
            // A cached config is applied only if the remote config has not already been applied.
            if (!configLoaded && props != null) {
               applyConfig(props);
            }
         }
      }, new Void[0]);
   }

   private Properties readCachedConfig() {
      Properties props = null;
      File file = app.getFileStreamPath("CachedConfig");
      // The file is gzip-compressed Properties. A missing file or any read failure returns null.
      if (file != null && file.exists()) {
         GZIPInputStream fileInput = null;
         try {
            props = new Properties();
            fileInput = new GZIPInputStream(app.openFileInput("CachedConfig"));
            props.load(fileInput);
         } catch (Exception e) {
            Log.w("LicenseManager", "Failed to load local config properties", e);
            props = null;
         } finally {
            IoUtils.closeInput(fileInput);
         }
      }
      return props;
   }

   private void checkStoredLicense() {
      // Check whether we recorded that the user has purchased.
      SharedPreferences prefs = app.getSharedPreferences("LDATA", 0);
      String gid = prefs.getString("GID", null);
      // A stored GID equal to this install's hash means a purchase was made earlier, so the
      // licensed flag is cleared.
      if (matchesDeviceId(gid)) {
         licensed = false;

         // Record that we upgraded, if we haven't recorded that
         // yet.
         boolean upgradeRecorded = prefs.getBoolean("UR", false);
         if (!upgradeRecorded) {
            recordUpgradeCompleted();
         }
      } else {
         // If user purchased using the old license check, flag it.
         String uid = prefs.getString("UID", null);
         if (uid != null) {
            AnalyticsHelper.logEvent("Legacy License Detected");
         }
      }
   }

   private void fetchRemoteConfig() {
      AsyncRunner.execute(new AsyncTask<Void, Void, Properties>() {
         @Override
         protected Properties doInBackground(Void... voids) {
            return downloadConfig();
         }

         @Override
         protected void onPostExecute(Properties props) {
            // A failed download (null) changes nothing, which leaves the cached or default values
            // in effect.
            if (props != null) {
               applyConfig(props);
               saveConfigAsync(props);
               configLoaded = true;
            }
         }
      }, new Void[0]);
   }

   private Properties downloadConfig() {
      Properties props = null;
      try {
         String shareUrl = app.getShareUrl();
         Log.v("LicenseManager", "Config URL = " + shareUrl);
         DefaultHttpClient httpClient = new DefaultHttpClient();
         HttpGet httpGet = new HttpGet(shareUrl);
         props = (Properties)httpClient.execute(httpGet, responseHandler);
      } catch (Exception e) {
         Log.w("LicenseManager", "Failed to download config file", e);
      }
      return props;
   }

   /**
    * Builds a lowercase hex MD5 of the string's default-charset bytes and returns null on failure.
    * Each byte is masked to 0–255 and padded to two digits, so byte 0x0A gives "0a" and byte -1
    * gives "ff", for 32 characters in all.
    */
   private String md5Hex(String s) {
      String hash = null;
      try {
         MessageDigest m = MessageDigest.getInstance("MD5");
         m.update(s.getBytes());
         byte[] result = m.digest();
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < result.length; i++) {
            String h = Integer.toHexString(0xFF & result[i]);
            while (h.length() < 2) {
               h = "0" + h;
            }
            sb.append(h);
         }
         hash = sb.toString();
      } catch (Exception e) {
         Log.w("LicenseManager", "Failed to create MD5 hash", e);
      }
      return hash;
   }

   private void applyInterstitialFactor(Properties props) {
      String factorVal = props.getProperty("InterstitialAdFactor", null);
      if (factorVal != null) {
         try {
            interstitialAdFactor = Double.parseDouble(factorVal);
         } catch (Exception e) {
            Log.w("LicenseManager", "Bad value for interstitial ad factor: [" + factorVal + "]");
         }
      }
   }

   /**
    * Each apply method leaves its field unchanged on a bad value, except for the boolean flags. A
    * broadcast then tells listeners that the config values may have changed.
    */
   private void applyConfig(Properties props) {
      applyInterstitialFactor(props);
      applyIapConfig(props);
      applyPaidPrice(props);
      applyUpgradeStrict(props);
      applyUpgradeTimeouts(props);
      app.sendBroadcast(new Intent(
         "com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
   }

   private void applyIapConfig(Properties props) {
      // A missing key defaults to "true". Any value other than a case-insensitive "true" turns
      // in-app billing off.
      String iapVal = props.getProperty("IAP", "true");
      try {
         iapAllowed = Boolean.valueOf(iapVal);
      } catch (Exception e) {
         Log.w("LicenseManager", "Bad value for in app billing allowed: [" + iapVal + "]");
      }
   }

   private void applyPaidPrice(Properties props) {
      // A missing key gives "", which fails to parse, so paidAppPrice keeps its previous value.
      String priceVal = props.getProperty("PaidAppPrice", "");
      try {
         paidAppPrice = Double.parseDouble(priceVal);
      } catch (Exception e) {
         Log.w("LicenseManager", "Bad value for paid app price: [" + priceVal + "]");
      }
   }

   private void applyUpgradeStrict(Properties props) {
      // A missing key gives false.
      upgradeStrict = Boolean.valueOf(props.getProperty("UpgradeStrict"));
   }

   private void applyUpgradeTimeouts(Properties props) {
      String timeout = props.getProperty("UpgradeInitialTimeout");
      if (timeout != null) {
         try {
            // The config value is in seconds. For example, "45" becomes 45000 ms.
            initialTimeout = Long.parseLong(timeout)*1000;
         } catch (Exception e) {
            Log.w("LicenseManager", "Bad value for initial timeout: [" + timeout + "]");
         }
      }
      timeout = props.getProperty("UpgradeNextTimeout");
      if (timeout != null) {
         try {
            nextTimeout = Long.parseLong(timeout)*1000;
         } catch (Exception e) {
            Log.w("LicenseManager", "Bad value for subsequent timeout: [" + timeout + "]");
         }
      }
      // A missing key sets this to false, which replaces the default of true whenever any config
      // is applied.
      resumePlaybackAfterTimeout =
         Boolean.valueOf(props.getProperty("ResumePlaybackAfterTimeout"));
   }

   private void registerLifecycleCallbacks() {
      app.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
   }

   private void recordUpgradeCompleted() {
      AnalyticsHelper.logEvent("Upgrade: Completed");
      SharedPreferences.Editor prefsEditor =
         app.getSharedPreferences("LDATA", 0).edit();
      prefsEditor.putBoolean("UR", true);
      prefsEditor.commit();
   }

   private void saveGid() {
      SharedPreferences.Editor prefsEditor =
         app.getSharedPreferences("LDATA", 0).edit();
      prefsEditor.putString("GID", getHashedDeviceId());
      prefsEditor.commit();
   }

   private void saveConfigAsync(final Properties props) {
      AsyncRunner.execute(new AsyncTask<Properties, Void, Void>() {
         @Override
         protected Void doInBackground(Properties... propses) {
            synchronized ("CachedConfig") {
               saveConfig(propses[0]);
            }
            return null;
         }
      }, new Properties[]{props});
   }

   private void saveConfig(Properties props) {
      GZIPOutputStream fileOutput = null;
      try {
         // Mode 0 makes the file private and replaces any earlier cache. Closing the stream in
         // finally writes out the gzip trailer.
         fileOutput = new GZIPOutputStream(app.openFileOutput("CachedConfig", 0));
         props.store(fileOutput, null);
      } catch (Exception e) {
         Log.w("LicenseManager", "Failed to store local config properties", e);
      } finally {
         IoUtils.closeOutput(fileOutput);
      }
   }

   private void trackPurchase(final String sku) {
      final String url = app.buildUpdateUrl(sku);
      // Without an update URL nothing is tracked. Otherwise the request is sent on a new thread,
      // its response is ignored, and failures are only logged.
      if (url == null) {
         return;
      }
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               DefaultHttpClient httpClient = new DefaultHttpClient();
               HttpGet httpGet = new HttpGet(url);
               httpClient.execute(httpGet);
            } catch (Exception e) {
               Log.w("LicenseManager", "Failed to track purchase for SKU " + sku, e);
            }
         }
      }).start();
   }

   /**
    * Saving the GID lets checkStoredLicense recognize the purchase on the next launch. The pending
    * background broadcast is removed here because needsLicenseCheck may now be false, in which
    * case onAppResumed would no longer cancel it.
    */
   private void markPurchased() {
      licensed = false;
      purchased = true;
      saveGid();
      recordUpgradeCompleted();
      handler.removeCallbacks(backgroundRunnable);
      app.sendBroadcast(new Intent(
         "com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
   }

   /**
    * A null GID, meaning nothing stored, never matches.
    */
   private boolean matchesDeviceId(String gid) {
      return gid != null && gid.equals(getHashedDeviceId());
   }

   /**
    * The hash comes from the app's install id, so a stored GID only matches on the install that
    * created it.
    */
   private String getHashedDeviceId() {
      return md5Hex(app.createInstallId());
   }

   private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
      return new Application.ActivityLifecycleCallbacks() {

         @Override
         public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

         }

         @Override
         public void onActivityStarted(Activity activity) {

         }

         @Override
         public void onActivityResumed(Activity activity) {
            onAppResumed();
         }

         @Override
         public void onActivityPaused(Activity activity) {
            onAppPaused();
         }

         @Override
         public void onActivityStopped(Activity activity) {

         }

         @Override
         public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

         }

         @Override
         public void onActivityDestroyed(Activity activity) {

         }
      };
   }

   private void onAppPaused() {
      --activeActivities;
      if (activeActivities == 0) {
         // The delay lets a switch between activities cancel the broadcast: A pauses (count 1 to
         // 0, post), then B resumes (0 to 1, remove) within 2000 ms, and nothing is sent.
         if (needsLicenseCheck() &&
            !inhibitBackground) {
            // Post this, giving us a chance to undo it (brief delay between pause/resume).
            handler.postDelayed(backgroundRunnable, 2000);
         }
      }
   }

   private void onAppResumed() {
      ++activeActivities;
      if (needsLicenseCheck()) {
         // Prevent the application from going to the background.
         handler.removeCallbacks(backgroundRunnable);
      }
   }

   public boolean getUpgradeStrict() {
      return upgradeStrict;
   }

   public boolean getPurchased() {
      return purchased;
   }

   public void onStopActivity(Activity activity) {
   }

   public void onStartActivity(Activity activity) {
   }

   public void setCustomId(String customId) {
      this.customId = customId;
   }

   public void setInhibitBackground(boolean inhibitBackground) {
      this.inhibitBackground = inhibitBackground;
   }

   public void purchase() {
      trackPurchase("IAP");
      markPurchased();
   }

   /**
    * Only the purchased flag is reset. The licensed flag and the stored GID stay as they were.
    */
   public void clearPurchase() {
      purchased = false;
   }

   public BillingController getLicenseChecker(Context context)
      throws IllegalAccessException, InstantiationException,
      NoSuchMethodException, InvocationTargetException {
      // The checker class is built by reflection through its Context constructor, once. Later
      // calls return the same instance and ignore their context argument, and reflection failures
      // are passed to the caller.
      if (licenseChecker == null) {
         licenseChecker =
            (BillingController)
               app.getConfig().getLicenseCheckerClass().getConstructor(Context.class).newInstance(context);
      }
      return licenseChecker;
   }

   public long getInitialTimeout() {
      return initialTimeout;
   }

   public double getInterstitialAdFactor() {
      return interstitialAdFactor;
   }

   public long getNextTimeout() {
      return nextTimeout;
   }

   public boolean getLicensed() {
      return licensed;
   }

   public boolean needsLicenseCheck() {
      // A check is needed when the app offers no paid upgrade, or when the licensed flag is still
      // set.
      return !app.getConfig().hasPaidUpgrade() ||
         licensed;
   }

   public boolean getIapAllowed() {
      return iapAllowed;
   }

   public boolean isAdsEnabled() {
      // Ads need the licensed flag and a positive factor, so a config factor of 0 turns them off.
      return getLicensed() && interstitialAdFactor > 0.0;
   }

   public boolean hasLicense() {
      return licensed;
   }

   public boolean isActive() {
      return licensed;
   }

   public boolean getResumePlaybackAfterTimeout() {
      return resumePlaybackAfterTimeout;
   }
}
