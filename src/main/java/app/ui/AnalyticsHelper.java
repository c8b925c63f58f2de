/*
 * Static wrappers around FlurryAgent for starting the session, logging events and errors, and
 * setting the user id. logAction and logScreen reuse logEvent with a fixed prefix, so actions and
 * screens show up as ordinary events. The activity start and stop hooks do nothing.
 */
package app.ui;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.Map;

public abstract class AnalyticsHelper {
    public static void onActivityStart(Context context) {
    }

    public static void startSession(Context context, String apiKey) {
        // Location reporting is turned off before the agent is built, so it holds from the first
        // session.
        FlurryAgent.setReportLocation(false);
        new FlurryAgent.Builder().withCaptureUncaughtExceptions(true).withIncludeBackgroundSessionsInMetrics(true).withPerformanceMetrics(FlurryPerformance.ALL).build(context, apiKey);
    }

    public static void onActivityStop(Context context) {
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEventWithParams(String event, Map params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void logAction(String action) {
        logEvent("ACTION: " + action);
    }

    public static void logError(String errorId, String message, Throwable throwable) {
        FlurryAgent.onError(errorId, message, throwable);
    }

    public static void logScreen(String screenName) {
        logEvent("SCREEN: " + screenName);
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }
}
