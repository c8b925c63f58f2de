/*
 * Keeps a count, in a private preferences file, of launches of the current app version and whether
 * the user rated it or declined, and opens the app's store page. Every counter update and flag
 * change is written back at once. A change of version code resets the count, the first-launch date
 * and both flags. The constructor loads the saved state, and each call to promptOnThisLaunch also
 * counts as a launch.
 */
package com.zalberel.policeradiolib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.Date;

public class RatingHelper {

    private static final String TAG = "RatingHelper";

    private static final String PREFERENCES_FILE_NAME = "rating_preferences";
    private static final String PREF_FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
    private static final String PREF_LAUNCH_COUNT = "LAUNCH_COUNT";
    private static final String PREF_CURRENT_VERSION = "CURRENT_VERSION";
    private static final String PREF_RATED_CURRENT_VERSION = "RATED_CURRENT_VERSION";
    private static final String PREF_DECLINED_TO_RATE = "DECLINED_TO_RATE";

    /**
     * With 3, the earliest prompt is on the third launch of a version, and only if neither flag is
     * set.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    private Context appContext;
    private Date firstLaunchDate;
    private int launchCount;
    private int currentVersion;
    private boolean ratedCurrentVersion;
    private boolean declinedToRate;

    public RatingHelper(Context appContext) {
        this.appContext = appContext;
        loadSettings();
    }

    /**
     * Returns false, after logging, when building or starting the view intent throws, for example
     * when no app handles the URI.
     */
    public boolean startMarketActivity(Activity activity) {
        boolean success = false;

        try {
            PoliceRadioApplication app = (PoliceRadioApplication)activity.getApplication();
            // The store URI is the application's scheme prefix followed directly by this package
            // name.
            String uriString = app.getStoreScheme() + appContext.getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            activity.startActivity(i);
            success = true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to start market activity", e);
        }

        return success;
    }

    public boolean promptOnThisLaunch() {
        incrementLaunchCount();
        // Example: the third call for one version raises the count to 3, so this returns true
        // unless the user declined or already rated.
        return (launchCount >= LAUNCHES_UNTIL_PROMPT && !declinedToRate && !ratedCurrentVersion);
    }

    /**
     * Each setter persists the whole state immediately.
     */
    public void setRatedCurrentVersion(boolean ratedCurrentVersion) {
        this.ratedCurrentVersion = ratedCurrentVersion;
        saveSettings();
    }

    public void setDeclinedToRate(boolean declinedToRate) {
        this.declinedToRate = declinedToRate;
        saveSettings();
    }

    public void incrementLaunchCount() {

        // Stays -1 if the package lookup fails, and that -1 is then stored as the current version.
        int versionCode = -1;
        try {
            PackageManager pkgManager = appContext.getPackageManager();
            PackageInfo pkgInfo = pkgManager.getPackageInfo(appContext.getPackageName(), 0);
            versionCode = pkgInfo.versionCode;
        } catch (Exception e) {
            Log.w(TAG, "Failed to retrieve version code", e);
        }

        // A stored version of -1 is taken over by the version just read instead of triggering a
        // reset.
        if (currentVersion == -1) {
            currentVersion = versionCode;
        }

        // Example: with version 5 stored, count 2 and version 5 running, the count becomes 3; with
        // version 6 running, the count restarts at 1 and both flags clear. On a fresh install
        // currentVersion is 0, so the first launch takes the reset branch.
        if (currentVersion == versionCode) {
            if (firstLaunchDate == null) {
                firstLaunchDate = new Date();
            }
            launchCount++;
        } else {
            currentVersion = versionCode;
            firstLaunchDate = new Date();
            launchCount = 1;
            ratedCurrentVersion = false;
            declinedToRate = false;
        }

        saveSettings();
    }

    private void loadSettings() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // Values are read only when the version key exists; otherwise count and version stay 0,
        // the flags stay false and there is no date.
        if (prefs.contains(PREF_CURRENT_VERSION)) {
            long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH_DATE, -1);
            // -1 marks a missing date, which is what saveSettings writes when the date is null.
            if (firstLaunch != -1) {
                firstLaunchDate = new Date(firstLaunch);
            }
            launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
            currentVersion = prefs.getInt(PREF_CURRENT_VERSION, 0);
            ratedCurrentVersion = prefs.getBoolean(PREF_RATED_CURRENT_VERSION, false);
            declinedToRate = prefs.getBoolean(PREF_DECLINED_TO_RATE, false);
        }
    }

    private void saveSettings() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_FIRST_LAUNCH_DATE, firstLaunchDate != null ? firstLaunchDate.getTime() : -1);
        editor.putInt(PREF_LAUNCH_COUNT, launchCount);
        editor.putInt(PREF_CURRENT_VERSION, currentVersion);
        editor.putBoolean(PREF_RATED_CURRENT_VERSION, ratedCurrentVersion);
        editor.putBoolean(PREF_DECLINED_TO_RATE, declinedToRate);
        // commit writes synchronously before returning.
        editor.commit();
    }

}
