package com.zalberel.policeradiolib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.ads.InterstitialAdManager;
import app.feeds.FeedManager;
import app.model.RadioFeed;
import app.ui.ReportCountFormatter;
import app.ui.ThreeLineListAdapter;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.List;

/**
 * The launcher: lists the popular feeds with their breaking news, and plays the one tapped.
 */
public class HomeActivity extends BaseDirectoryActivity {

    private FeedListAdapter adapter;

    private InterstitialAdManager adManager;

    /**
     * Reloads the list when the popular feeds or the breaking news change.
     */
    private BroadcastReceiver feedsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshItemsAsync();
        }
    };

    /**
     * Rows of feeds: name, genre, listeners and the feed's breaking news reports.
     */
    static class FeedListAdapter extends ThreeLineListAdapter {
        private Context context;

        FeedListAdapter(Context context, List<RadioFeed> feeds) {
            super(context, feeds);
            this.context = context;
        }

        @Override
        public void bindView(Object obj, ViewHolder viewHolder) {
            RadioFeed feed = (RadioFeed) obj;
            FeedManager feedManager = ((PoliceRadioApplication) context.getApplicationContext()).getFeedManager();
            viewHolder.titleText.setText(feed.getName());
            viewHolder.subtitle1Text.setText(feed.getGenre());
            viewHolder.subtitle2Text.setText(feed.getListeners());
            viewHolder.newsText.setText(ReportCountFormatter.getReportCountText(feedManager.getBreakingNews(feed.getFeedKey()), context));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FeedListAdapter(this, ((PoliceRadioApplication) getApplication()).getFeedManager().getPopularFeeds());
        setListAdapter(adapter);
    }

    /**
     * The shared ad manager is started first, since the navigation helper looks it up.
     */
    @Override
    protected void initNavigation() {
        InterstitialAdManager.init(this);
        adManager = InterstitialAdManager.getInstance();
        super.initNavigation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED");
        filter.addAction("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED");
        registerReceiver(feedsReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(feedsReceiver);
    }

    /**
     * A home screen started again (the home button clears the top) makes its own manager before
     * this one is destroyed, so only a manager still this screen's own is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (InterstitialAdManager.getInstance() == adManager) {
            InterstitialAdManager.destroy();
        }
    }

    @Override
    protected void refreshItemsAsync() {
        adapter.setItems(((PoliceRadioApplication) getApplication()).getFeedManager().getPopularFeeds());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        getNavigationHelper().playFeed((RadioFeed) adapter.getItem(position));
    }
}
