package com.zalberel.policeradiolib.activity;

import android.os.Bundle;

import app.model.RadioFeed;

import java.util.Collections;

/**
 * The screen of the feed given in the "Feed" extra, which the mini player plays when nothing else
 * is selected.
 */
public class PlayerActivity extends NavigationListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RadioFeed feed = (RadioFeed) getIntent().getSerializableExtra("Feed");
        getNavigationHelper().setFeed(feed);
        setListAdapter(new HomeActivity.FeedListAdapter(this, Collections.singletonList(feed)));
    }
}
