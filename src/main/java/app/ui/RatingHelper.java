/*
 * Decides when to ask for an app rating and keeps its counters in a private preferences file.
 * Every call to shouldShowPrompt records a launch first, so it is meant to be called once per
 * launch. A change of version code resets the counters and moves the first prompt a day out;
 * postponePrompt moves it two days out; declining or rating stops prompts for the current version.
 * openMarket opens the store page built from the app's store scheme and package name.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.Calendar;
import java.util.Date;

public class RatingHelper {
    private Context context;
    private Date firstLaunchDate;
    private int launchCount;
    private Date nextPromptDate;
    private int currentVersion;
    private boolean ratedCurrentVersion;
    private boolean declinedToRate;

    public RatingHelper(Context context) {
        this.context = context;
        loadState();
    }

    private Date addDays(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    private void loadState() {
        SharedPreferences prefs = this.context.getSharedPreferences("rating_preferences", Context.MODE_PRIVATE);
        // State is read only when CURRENT_VERSION was saved; on a first run every field keeps its
        // Java default, including currentVersion 0.
        if (prefs.contains("CURRENT_VERSION")) {
            // -1 marks a date that was never set, matching what saveState writes for null.
            long firstLaunchValue = prefs.getLong("FIRST_LAUNCH_DATE", -1);
            if (firstLaunchValue != -1) {
                this.firstLaunchDate = new Date(firstLaunchValue);
            }
            long nextPromptValue = prefs.getLong("NEXT_PROMPT_DATE", -1);
            if (nextPromptValue != -1) {
                this.nextPromptDate = new Date(nextPromptValue);
            }
            this.launchCount = prefs.getInt("LAUNCH_COUNT", 0);
            this.currentVersion = prefs.getInt("CURRENT_VERSION", 0);
            this.ratedCurrentVersion = prefs.getBoolean("RATED_CURRENT_VERSION", false);
            this.declinedToRate = prefs.getBoolean("DECLINED_TO_RATE", false);
        }
    }

    private void saveState() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("rating_preferences", Context.MODE_PRIVATE).edit();
        editor.putLong("FIRST_LAUNCH_DATE", this.firstLaunchDate != null ? this.firstLaunchDate.getTime() : -1);
        editor.putLong("NEXT_PROMPT_DATE", this.nextPromptDate != null ? this.nextPromptDate.getTime() : -1);
        editor.putInt("LAUNCH_COUNT", this.launchCount);
        editor.putInt("CURRENT_VERSION", this.currentVersion);
        editor.putBoolean("RATED_CURRENT_VERSION", this.ratedCurrentVersion);
        editor.putBoolean("DECLINED_TO_RATE", this.declinedToRate);
        // commit writes synchronously, so the state is stored by the time this returns.
        editor.commit();
    }

    public void postponePrompt() {
        this.nextPromptDate = addDays(2);
        saveState();
    }

    public void recordLaunch() {
        // Stays -1 if the package lookup throws.
        int versionCode = -1;
        try {
            versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.w("RatingHelper", "Failed to retrieve version code", e);
        }
        if (this.currentVersion == -1) {
            this.currentVersion = versionCode;
        }
        // Example: with stored version 5 and installed version 5, launchCount goes up by one; with
        // installed version 6, the count restarts at 1 and the next prompt is set one day out.
        if (this.currentVersion == versionCode) {
            if (this.firstLaunchDate == null) {
                this.firstLaunchDate = new Date();
            }
            this.launchCount++;
        } else {
            this.currentVersion = versionCode;
            this.firstLaunchDate = new Date();
            this.nextPromptDate = addDays(1);
            this.launchCount = 1;
            this.ratedCurrentVersion = false;
            this.declinedToRate = false;
        }
        saveState();
    }

    public boolean shouldShowPrompt() {
        recordLaunch();
        // All must hold: at least three launches of this version, neither declined nor rated, and
        // the prompt date unset or already past. Right after a version change the count is 1, so
        // the prompt waits for two more launches as well as the day.
        return this.launchCount >= 3 && !this.declinedToRate && !this.ratedCurrentVersion && (this.nextPromptDate == null || this.nextPromptDate.before(new Date()));
    }

    public void setDeclinedToRate(boolean declinedToRate) {
        this.declinedToRate = declinedToRate;
        saveState();
    }

    public void setRatedCurrentVersion(boolean ratedCurrentVersion) {
        this.ratedCurrentVersion = ratedCurrentVersion;
        saveState();
    }

    public boolean openMarket(Activity activity) {
        try {
            String url = ((PoliceRadioApplication) activity.getApplication()).getStoreScheme() + this.context.getPackageName();
            // The URL is the store scheme followed directly by the package name; a missing handler
            // or a bad cast lands in the catch below.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("RatingHelper", "Failed to start market activity", e);
            return false;
        }
    }
}
