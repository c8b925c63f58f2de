/*
 * List screen with no title that lets the user report breaking news for one feed. It reads the
 * feed id from the launching intent and shows a fixed list of fourteen categories. When the user
 * taps one, it submits that category's code for the feed to the feed manager, sets RESULT_OK and
 * closes. The license manager and analytics helper are told of each start and stop, with the stop
 * calls in the reverse order of the start calls.
 */
package com.zalberel.policeradiolib.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import app.feeds.FeedManager;
import app.feeds.LicenseManager;
import app.ui.ListAdapterBase;
import app.ui.AnalyticsHelper;
import app.model.CategoryItem;

import java.util.ArrayList;
import java.util.List;

public class BreakingNewsDialogActivity extends ListActivity {

    /**
     * Intent extra key for the feed id; if the extra is absent, feedId stays null and that null is
     * what gets submitted.
     */
    public static final String EXTRA_FEED_ID = "FeedId";

    private String feedId;
    private FeedManager feedManager;
    private LicenseManager licenseManager;

    private BreakingNewsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.breaking_news_dialog);

        Intent intent = getIntent();
        feedId = intent.getStringExtra(EXTRA_FEED_ID);

        PoliceRadioApplication app = (PoliceRadioApplication)getApplication();
        feedManager = app.getFeedManager();
        licenseManager = app.getLicenseManager();

        // build the list of news categories
        adapter = new BreakingNewsAdapter(this);
        adapter.setItems(buildCategories());

        setListAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        licenseManager.onStartActivity(this);
        AnalyticsHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors onStart in reverse: analytics stops before the license manager does.
        AnalyticsHelper.onActivityStop(this);
        licenseManager.onStopActivity(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions line up with the list built in onCreate, since the adapter holds exactly that
        // list in that order.
        CategoryItem category = adapter.getItem(position);
        // Sends the category's code, which for some entries is a different string from the text
        // shown in the row.
        feedManager.submitBreakingNews(feedId, category.getCode());

        // Lets the caller tell a submitted report apart from backing out, which leaves the default
        // cancelled result.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Screen order is list order; each item pairs the string shown via getLabel with the string
     * sent via getCode.
     */
    private List<CategoryItem> buildCategories() {
        List<CategoryItem> categories = new ArrayList<CategoryItem>();
        categories.add(new CategoryItem("Chase", "Chase"));
        categories.add(new CategoryItem("Violent Crime", "Violence"));
        categories.add(new CategoryItem("Accident", "Accident"));
        categories.add(new CategoryItem("Disaster", "Disaster"));
        categories.add(new CategoryItem("Robbery", "Robbery"));
        categories.add(new CategoryItem("Shooting/Guns", "Shooting"));
        categories.add(new CategoryItem("Prison Break", "Prison Break"));
        categories.add(new CategoryItem("Bomb Threat", "Bomb"));
        categories.add(new CategoryItem("Riot", "Riot"));
        categories.add(new CategoryItem("Traffic Violation", "Traffic Violation"));
        categories.add(new CategoryItem("Personality / Human Interest", "Personality"));
        categories.add(new CategoryItem("Public Nuisance", "Public Nuisance"));
        categories.add(new CategoryItem("Weather Related", "Weather"));
        categories.add(new CategoryItem("Other", "Other"));
        return categories;
    }

    /**
     * Renders each category as one row whose root view is a TextView.
     */
    private static class BreakingNewsAdapter extends ListAdapterBase<CategoryItem> {

        private LayoutInflater inflater;

        public BreakingNewsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled rows are reused as they are, and only a missing row is inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.breaking_news_list_item, null);
            } else {
                view = convertView;
            }

            CategoryItem category = getItem(position);

            // This cast holds only while the row layout's root is a TextView; any other root would
            // throw ClassCastException here.
            TextView tv = (TextView)view;
            tv.setText(category.getLabel());

            return view;
        }
    }

}
