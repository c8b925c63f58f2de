package com.zalberel.policeradiolib;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.feeds.FeedManager;

import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.ServerTest;
import testing.TestSupport;

/**
 * Starts the app from its launcher against the stand-in server and prints what the home screen
 * shows. Not part of the test suite: run it with -Dtest=HomeScreen (see the README).
 */
public class HomeScreen extends ServerTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void show() {
        PoliceRadioApplication app = TestSupport.app();
        TestSupport.createRadioService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        // Listeners report breaking news, as the report dialogs do.
        FeedManager feedManager = app.getFeedManager();
        TestSupport.finishBackgroundWork();
        for (String report : new String[] {"101 Chase", "105 Fire", "101 Chase"}) {
            feedManager.submitBreakingNews(report.substring(0, 3), report.substring(4));
            TestSupport.finishBackgroundWork();
        }

        StringBuilder screen = new StringBuilder("\n" + app.getString(R.string.app_name) + ", home screen:\n");
        ListAdapter rows = home.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, home.getListView());
            screen.append(String.format("  %-26s %-14s %5s listeners  %s%n", text(row, R.id.title),
                    text(row, R.id.subtitle1), text(row, R.id.subtitle2), text(row, R.id.news)));
        }
        screen.append("Mini player: ").append(text(home.getWindow().getDecorView(), R.id.nowPlayingLabel)).append('\n');
        System.out.println(screen);
    }
}
