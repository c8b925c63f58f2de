/*
 * Exercises FeedManager and FeedDatabase through the app and the test server. It covers the
 * directory refresh, a first database copy that fails part way, country, state and distance
 * queries, and the home screen filling in when popular feeds arrive. It also covers favorites kept
 * across managers, breaking news counts, and failed fetches that change nothing. Each test starts
 * from the app of TestSupport with background work finished, and count reads feeds.db directly.
 */
package app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import app.model.NewsReport;
import app.model.CountryInfo;
import app.model.ListItem;
import app.model.RadioFeed;
import app.ui.ReportCountFormatter;

import com.sun.net.httpserver.HttpServer;
import com.zalberel.policeradio.R;
import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.helper.BreakingNewsFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.ServerTest;
import testing.TestSupport;

public class FeedManagerTest extends ServerTest {

    private PoliceRadioApplication app;
    private FeedManager feedManager;

    @Before
    public void loadFeeds() {
        app = TestSupport.app();
        feedManager = app.getFeedManager();
        TestSupport.finishBackgroundWork();
    }

    /**
     * Opens feeds.db beside the manager's own connection and returns column 0 of the first row, so
     * sql must yield one number such as a COUNT; a query with no rows makes getInt fail. The
     * cursor and the database are closed even when it throws.
     */
    private int count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feeds.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    private static List<String> names(List<RadioFeed> feeds) {
        List<String> names = new ArrayList<String>();
        for (RadioFeed feed : feeds) {
            names.add(feed.getName());
        }
        return names;
    }

    @Test
    public void directoryRefreshStoresEveryFeedAndDeletesUnlistedOnes() {
        assertEquals(7, count("SELECT COUNT(*) FROM feeds"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feeds.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Feed 999 and its location row are added by hand and are not in the served directory, so
        // the next refresh must delete both while keeping the 7 listed feeds.
        db.execSQL("INSERT INTO feeds (id, name, lastmodified) VALUES ('999', 'Gone', 0)");
        db.execSQL("INSERT INTO feedlocations (feedId, locationId, lastmodified) VALUES ('999', '1001', 0)");
        db.close();

        feedManager.initialize();
        TestSupport.finishBackgroundWork();

        assertEquals(0, count("SELECT COUNT(*) FROM feeds WHERE id = '999'"));
        assertEquals(7, count("SELECT COUNT(*) FROM feeds"));
        assertEquals(8, count("SELECT COUNT(*) FROM feedlocations"));
        // Feed 101's stored listener count, 950, shows the refresh writes each feed's fields as
        // well as its row.
        assertEquals(950, count("SELECT listenerCount FROM feeds WHERE id = '101'"));
    }

    @Test
    public void aFailedFirstCopyOfTheDatabaseLeavesNoFileBehind() {
        File dbFile = app.getDatabasePath("feeds.db");
        assertTrue(dbFile.delete());
        // Only getResources is overridden; every other call, the database path included, goes to
        // the app.
        Context failing = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = app.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new InputStream() {
                            // left counts down per byte: the first 10000 reads return 0 and the
                            // 10001st throws, so the copy fails after reading 10000 bytes.
                            private int left = 10000;

                            @Override
                            public int read() throws IOException {
                                if (left-- <= 0) {
                                    throw new IOException("Read failed");
                                }
                                return 0;
                            }
                        };
                    }
                };
            }
        };

        // The failed copy must leave the database unopened and remove the partial file; a new
        // FeedDatabase with the real resources then copies afresh and opens.
        assertFalse(new FeedDatabase(failing).isOpen());
        assertFalse(dbFile.exists());
        assertTrue(new FeedDatabase(app).isOpen());
    }

    @Test
    public void directoryQueriesByCountryStateAndPosition() {
        // The fixture has 5 United States and 2 Canadian feeds; the United States comes first,
        // each country with its flag drawable and feed count, and its states list Illinois (2)
        // before Texas (3).
        List<CountryInfo> countries = feedManager.getCountries();
        assertEquals(2, countries.size());
        assertEquals("United States", countries.get(0).getCountryName());
        assertEquals(R.drawable.flag_usa, countries.get(0).getFlagResId());
        assertEquals(5, countries.get(0).getFeedCount());
        assertEquals("Canada", countries.get(1).getCountryName());
        assertEquals(2, countries.get(1).getFeedCount());

        List<ListItem> states = feedManager.getStatesInCountry(countries.get(0).getCountryId());
        assertEquals("Illinois", states.get(0).getLabel());
        assertEquals(2, states.get(0).getFeedCount());
        assertEquals("Texas", states.get(1).getLabel());
        assertEquals(3, states.get(1).getFeedCount());

        // getFeedsInState takes the state's key, not its label.
        assertEquals(List.of("Dallas Police Dispatch", "Harris County Fire & EMS", "Texas Statewide Ops"),
                names(feedManager.getFeedsInState(states.get(1).getKey())));

        // Equal distances go to the feed with more listeners; a feed without coordinates is last.
        assertEquals(List.of("Toronto Police", "Cook County Sheriff", "Chicago Fire", "Dallas Police Dispatch",
                "Harris County Fire & EMS", "Vancouver Fire", "Texas Statewide Ops"),
                names(feedManager.getFeedsNear(43.70, -79.42)));
    }

    @Test
    public void popularFeedsReachTheHomeScreenAfterTheBroadcast() {
        // Every server address gets the "/missing" prefix, and after onLowMemory the home screen's
        // first load finds no popular feeds, so its list starts empty.
        System.setProperty("policeradio.server", server.getAddress() + "/missing");
        app.onLowMemory();
        TestSupport.createRadioService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.finishBackgroundWork();
        assertEquals(0, home.getListAdapter().getCount());

        // restoreServer lets the next initialize fetch the 7 feeds; the test never touches the
        // adapter, so the list can only fill through HomeActivity's receiver for
        // POPULAR_FEEDS_CHANGED, registered because setup started the activity.
        restoreServer();
        app.getFeedManager().initialize();
        TestSupport.finishBackgroundWork();

        assertEquals(7, home.getListAdapter().getCount());
        // getView runs FeedListAdapter.bindView for row 0, so the title, genre and listener texts
        // are the first popular feed's fields.
        View row = home.getListAdapter().getView(0, null, home.getListView());
        assertEquals("Cook County Sheriff", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Public Safety", ((TextView) row.findViewById(R.id.subtitle1)).getText().toString());
        assertEquals("950", ((TextView) row.findViewById(R.id.subtitle2)).getText().toString());
    }

    @Test
    public void favoritesAreKeptAcrossStarts() {
        RadioFeed feed = feedManager.getPopularFeeds().get(0);
        feedManager.addFavorite(feed);
        Date added = feed.getDateAddedToFavorites();
        // Adding the same feed again leaves one favorite, and the date taken after the first add
        // must still be the one restored below.
        feedManager.addFavorite(feed);
        assertEquals(1, feedManager.getFavorites().size());

        // A new FeedManager reads what the first one stored, so this checks what survives a
        // restart, not the list in memory.
        List<RadioFeed> restored = new FeedManager(app).getFavorites();
        assertEquals(List.of(feed), restored);
        assertEquals(added, restored.get(0).getDateAddedToFavorites());

        // Removal is stored too, so a fresh manager finds no favorites.
        feedManager.removeFavorite(feed);
        assertTrue(new FeedManager(app).getFavorites().isEmpty());
        TestSupport.finishBackgroundWork();
    }

    @Test
    public void unreadableFavoritesFileKeepsTheList() throws Exception {
        RadioFeed feed = feedManager.getPopularFeeds().get(1);
        feedManager.addFavorite(feed);
        // The favorites file is replaced with cut-off XML after the add; reading it during
        // initialize must fail without emptying the list already held.
        try (FileOutputStream out = app.openFileOutput("favorite_feeds.xml", 0)) {
            out.write("<feeds><feed id=".getBytes());
        }

        feedManager.initialize();
        TestSupport.finishBackgroundWork();

        assertEquals(List.of(feed), feedManager.getFavorites());
    }

    @Test
    public void breakingNewsReportsComeBackAsReportCountTexts() {
        // One at a time: of loads side by side, the one that ends last is kept.
        for (String report : new String[] {"105 Chase", "105 Chase", "105 Fire", "106 Riot"}) {
            // Each entry is a three-character feed key, a space and a category: "105 Chase"
            // reports Chase on feed 105.
            feedManager.submitBreakingNews(report.substring(0, 3), report.substring(4));
            TestSupport.finishBackgroundWork();
        }

        NewsReport toronto = feedManager.getBreakingNews("105");
        // Feed 105 got Chase twice and Fire once, which makes 3 reports named by Chase, and both
        // formatters give the same text.
        assertEquals("3 reports: Chase", ReportCountFormatter.getReportCountText(toronto, app));
        assertEquals("3 reports: Chase", BreakingNewsFormatter.format(toronto, app));
        // A single report uses the singular word.
        assertEquals("1 report: Riot", ReportCountFormatter.getReportCountText(feedManager.getBreakingNews("106"), app));

        // The start's refresh and these loads were within a minute.
        assertFalse(feedManager.refreshBreakingNews());
    }

    @Test
    public void failedFetchesKeepTheDatabaseAndLists() throws Exception {
        List<RadioFeed> popular = feedManager.getPopularFeeds();
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with cut-off XML, with status 503 under "/status" and 200 elsewhere,
        // so the loop tries a failed request and then an unreadable reply.
        broken.createContext("/", exchange -> {
            byte[] body = "<feeds><feed id=\"1\" descr=".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/status") ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            for (String prefix : new String[] {"/status", "/xml"}) {
                System.setProperty("policeradio.server", "http://127.0.0.1:" + broken.getAddress().getPort() + prefix);
                feedManager.initialize();
                TestSupport.finishBackgroundWork();

                // Either failure must leave the popular list and the 7 stored feeds as they were,
                // and fetchFeed must give null.
                assertEquals(popular, feedManager.getPopularFeeds());
                assertEquals(7, count("SELECT COUNT(*) FROM feeds"));
                assertEquals(null, feedManager.fetchFeed("101"));
            }
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            broken.stop(0);
        }
    }
}
