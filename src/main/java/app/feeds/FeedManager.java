/*
 * Holds the app's in-memory feed state and drives its refreshes: popular feeds and breaking news
 * are fetched over HTTP on AsyncTasks, the full feed list is streamed into FeedDatabase in
 * batches, and favorites are read from and written to a private XML file. Background work only
 * fetches, parses and writes the database; fields are assigned and broadcasts sent in
 * onPostExecute on the main thread. The popular refresh, and the full refresh when the database is
 * open, reschedule themselves on a Handler after twelve hours, while breaking news refreshes on
 * demand with a one-minute throttle. Location and state queries go straight to FeedDatabase.
 */
package app.feeds;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import app.util.AsyncRunner;
import app.model.NewsReport;
import app.model.CountryInfo;
import app.model.FeedEntry;
import app.model.ListItem;
import app.model.RadioFeed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FeedManager {

	private PoliceRadioApplication app;
	/**
	 * Reports keyed by feed id; replaced as a whole map after each successful fetch, never edited
	 * in place.
	 */
	private Map<String, NewsReport> breakingNews;
	private FeedDatabase database;
	private Handler handler;
	/**
	 * Zero until the first successful fetch, so the first refreshBreakingNews call passes the
	 * one-minute check.
	 */
	private long lastBreakingNewsTime;
	/**
	 * Set before a breaking-news task starts and cleared in onPostExecute, so refreshBreakingNews
	 * starts no second load meanwhile.
	 */
	private boolean loadingBreakingNews;
	private boolean loadingPopular;
	/**
	 * Set at the end of initialize, once the refreshes have merely been started, so it does not
	 * mean their data has arrived.
	 */
	private boolean ready;
	private List<RadioFeed> favoriteFeeds;
	private List<RadioFeed> popularFeeds;
	private boolean refreshingFeeds;

	/**
	 * Posted back on the handler after a run so the refresh repeats.
	 */
	private Runnable refreshNewFeedsTask = new Runnable() {

		public void run() {
			refreshNewFeeds();
		}
	};

	private Runnable refreshPopularTask = new Runnable() {

		public void run() {
			refreshPopularFeeds();
		}
	};

	/**
	 * The Handler binds to the calling thread's Looper, which runs the delayed refreshes. Lists
	 * and the database are created before initialize, since loadFavorites and refreshNewFeeds use
	 * them.
	 */
	public FeedManager(PoliceRadioApplication app) {
		this.app = app;
		handler = new Handler();
		clearOldCache();
		popularFeeds = new ArrayList<RadioFeed>();
		favoriteFeeds = new ArrayList<RadioFeed>();
		breakingNews = new HashMap<String, NewsReport>();
		database = new FeedDatabase(app);
		initialize();
	}

	/**
	 * Blocking GET of a JSON body; BasicResponseHandler throws for statuses of 300 and up, and
	 * checked failures are rethrown as the unchecked FeedException.
	 */
	private Map<String, NewsReport> fetchBreakingNews(String uri) {
		try {
			final HttpGet httpRequest = new HttpGet(uri);
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			final ResponseHandler<String> responseHandler = new BasicResponseHandler();
			final String jsonString = httpClient.execute(httpRequest, responseHandler);
			return parseBreakingNews(jsonString);
		} catch (ClientProtocolException e) {
			throw new FeedException("HTTP request failed", e);
		} catch (IOException e) {
			throw new FeedException("HTTP connection failed", e);
		} catch (JSONException e) {
			throw new FeedException("Failed to parse JSON for breaking news", e);
		}
	}
	
	private void loadBreakingNews(final String uri) {
		AsyncTask<Void, Void, Map<String, NewsReport>> task = 
				new AsyncTask<Void, Void, Map<String, NewsReport>>(){

					// Runs off the main thread; any failure, including a votes value that is not a
					// number, is logged and becomes null.
					@Override
					protected Map<String, NewsReport> doInBackground(Void... params) {
						try {
							return fetchBreakingNews(uri);
						} catch (Exception e) {
							Log.w("FeedManager",
									"Failed to load breaking news from server", e);
						}
						return null;
					}

					// On the main thread; a null result keeps the old map and leaves
					// lastBreakingNewsTime unchanged, so the next refreshBreakingNews may retry at
					// once.
					@Override
					protected void onPostExecute(Map<String, NewsReport> result) {
						if (result != null) {
							breakingNews = result;
							app.sendBroadcast(new Intent("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED"));
							lastBreakingNewsTime = System.currentTimeMillis();
							if (app.isInitialized()) {
								Log.d("FeedManager", "Successfully updated breaking news, found " +
										result.size() + " reports");
							}
						}
						loadingBreakingNews = false;
					}
		};
		// Set on the calling thread before execute, so a quick second call already sees the load
		// in progress.
		loadingBreakingNews = true;
		AsyncRunner.execute(task, new Void[0]);
	}

	private void loadFavorites() {
		final File favFile = app.getFileStreamPath("favorite_feeds.xml");
		// Without a file the favorites stay as they are; the list is assigned only after a full
		// parse, so a corrupt file leaves the previous favorites in place.
		if (favFile.exists()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(favFile);
				final List<RadioFeed> feedList = new ArrayList<RadioFeed>();
				FavoriteFeedParser reader = new FavoriteFeedParser();
				reader.setListener(new FeedParser.FeedListener(){

					public void onFeed(RadioFeed feed) {
						feedList.add(feed);
					}
				});
				reader.parse(input);
				favoriteFeeds = feedList;
			} catch (Exception e) {
				Log.e("FeedManager", "Failed to load favorite feeds", e);
			} finally {
				closeInput(input);
			}
		}
	}

	/**
	 * Blocking GET whose body the createFeedHandler handler parses, calling the listener for each
	 * feed on this thread. FeedException from a bad status or parse passes through uncaught.
	 */
	private void fetchFeeds(String uri, FeedParser.FeedListener listener) {
		try {
			final HttpGet httpRequest = new HttpGet(uri);
			httpRequest.setHeader("User-Agent", "ExampleVendor-PSR/" + app.getVersionName());
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			final ResponseHandler<Boolean> responseHandler = createFeedHandler(listener);
			httpClient.execute(httpRequest, responseHandler);
		} catch (ClientProtocolException e) {
			throw new FeedException("HTTP request failed", e);
		} catch (IOException e) {
			throw new FeedException("HTTP connection failed", e);
		}
	}

	/**
	 * Expects an object whose BreakingNewsInfo array holds reports with feedId, category and votes
	 * as text. A later report with the same feedId replaces the earlier one.
	 */
	private Map<String, NewsReport> parseBreakingNews(String jsonString) throws JSONException {
		final JSONObject object = new JSONObject(jsonString);
		final JSONArray reportArray = object.getJSONArray("BreakingNewsInfo");
		final Map<String, NewsReport> result = new HashMap<String, NewsReport>();
		for (int i = 0; i < reportArray.length(); i++) {
			final JSONObject report = reportArray.getJSONObject(i);
			final String feedId = report.getString("feedId");
			NewsReport item = new NewsReport();
			item.setFeedId(feedId);
			item.setCategory(report.getString("category"));
			item.setVotes(Integer.parseInt(report.getString("votes")));
			result.put(feedId, item);
		}
		return result;
	}

	private void refreshNewFeeds() {
		// With no database the refresh returns without scheduling another run.
		if (!database.isOpen()) {
			Log.w("FeedManager", "Skipping refresh of new feeds because " +
					"database is not available");
			return;
		}
		Log.d("FeedManager", "Started refreshing new feeds");
		final long startTime = System.currentTimeMillis();
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = Boolean.FALSE;
				try {
					final List<RadioFeed> feedList = new ArrayList<RadioFeed>(100);
					// Feeds are saved in transactions of 100 as they are parsed, so at most one
					// batch is held in memory; for 250 feeds, two batches commit during the parse
					// and the last 50 after it.
					fetchFeeds(app.getConfig().getFeedsApiUrl() + "?a=feeds&type=xml&key=YOUR_API_KEY",
							new FeedParser.FeedListener(){

								public void onFeed(RadioFeed feed) {
									feedList.add(feed);
									if (feedList.size() == 100) {
										database.beginTransaction();
										for (RadioFeed item : feedList) {
											database.saveFeed(item);
										}
										database.commit();
										feedList.clear();
									}
								}
					});
					if (feedList.size() > 0) {
						database.beginTransaction();
						for (RadioFeed feed : feedList) {
							database.saveFeed(feed);
						}
						database.commit();
						feedList.clear();
					}
					// Every row written above has lastmodified at or after startTime, so
					// deleteStale removes only rows this refresh did not write again; it runs only
					// after all batches succeed.
					database.beginTransaction();
					database.deleteStale(startTime);
					database.commit();
					result = Boolean.TRUE;
				} catch (Exception e) {
					Log.w("FeedManager", "Failed to load new feeds from server", e);
					// Ends any open transaction without success; batches committed earlier stay,
					// and stale rows are kept this time.
					database.rollback();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				refreshingFeeds = false;
				// Reschedules after twelve hours whether the refresh worked or failed.
				handler.postDelayed(refreshNewFeedsTask, 43200000L);
				final long elapsed = System.currentTimeMillis() - startTime;
				Log.d("FeedManager", "Finished refreshing new feeds, " +
						"elapsed time = " + elapsed + " ms");
			}
		};
		refreshingFeeds = true;
		AsyncRunner.execute(task, new Void[0]);
	}

	private void refreshPopularFeeds() {
		AsyncTask<Void, Void, List<RadioFeed>> task = new AsyncTask<Void, Void, List<RadioFeed>>(){

			@Override
			protected List<RadioFeed> doInBackground(Void... params) {
				try {
					final List<RadioFeed> feedList = new ArrayList<RadioFeed>();
					fetchFeeds(app.getConfig().getFeedsApiUrl() + "?a=feeds&top=50&type=xml&key=YOUR_API_KEY",
							new FeedParser.FeedListener(){

								public void onFeed(RadioFeed feed) {
									feedList.add(feed);
								}
					});
					return feedList;
				} catch (Exception e) {
					Log.w("FeedManager", "Failed to load popular feeds from server", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<RadioFeed> result) {
				// The list is replaced only on success; the broadcast and the twelve-hour
				// reschedule happen on failure too.
				if (result != null) {
					popularFeeds = result;
				}
				loadingPopular = false;
				app.sendBroadcast(new Intent("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED"));
				handler.postDelayed(refreshPopularTask, 43200000L);
			}
		};
		loadingPopular = true;
		AsyncRunner.execute(task, new Void[0]);
	}

	/**
	 * Rewrites the whole favorites file from the current list; a failure is only logged.
	 */
	private void saveFavorites() {
		final FeedWriter writer = new FavoriteFeedSerializer();
		FileOutputStream output = null;
		try {
			output = app.openFileOutput("favorite_feeds.xml", Context.MODE_PRIVATE);
			writer.write(favoriteFeeds, output);
		} catch (Exception e) {
			Log.e("FeedManager", "Failed to store favorite feeds", e);
		} finally {
			closeOutput(output);
		}
	}

	private void closeInput(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				// Swallow exception
			}
		}
	}

	private void closeOutput(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				// Swallow exception
			}
		}
	}

	private ResponseHandler<Boolean> createFeedHandler(final FeedParser.FeedListener feedListener) {
		return new ResponseHandler<Boolean>() {

			public Boolean handleResponse(HttpResponse response) {
				return parseResponse(response);
			}
			
			private Boolean parseResponse(HttpResponse response) {
				final int code = response.getStatusLine().getStatusCode();
				// Integer division accepts any 2xx status: 204 gives 2 and passes, 301 gives 3 and
				// throws.
				if (code/100 != 2) {
					throw new FeedException("Bad HTTP status code: " + code, null);
				}
				Boolean result = Boolean.FALSE;
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					throw new FeedException("Missing HTTP response entity", null);
				}
				InputStream input = null;
				try {
					input = entity.getContent();
				} catch (Exception e) {
					throw new FeedException("Failed to get HTTP response", e);
				}
				try {
					final FeedParser reader = new FeedParser();
					reader.setListener(feedListener);
					// Parsing drives the listener; when it returns normally the result is TRUE.
					reader.parse(input);
					closeInput(input);
					result = Boolean.TRUE;
				} catch (XmlPullParserException e) {
					throw new FeedException("Failed to parse response as XML", e);
				} catch (IOException e) {
					throw new FeedException("I/O exception while parsing XML response", e);
				}
				return result;
			}
		};
	}

	/**
	 * Removes cached_feeds.xml and any tmp_feeds_*.xml files left in the app's files directory.
	 */
	private void clearOldCache() {
		final File directory = app.getFilesDir();
		final File oldCacheFile = new File(directory, "cached_feeds.xml");
		deleteCacheFile(oldCacheFile);
		File[] files = directory.listFiles(new FilenameFilter(){

			public boolean accept(File dir, String filename) {
				return filename.startsWith("tmp_feeds_") && filename.endsWith(".xml");
			}
		});
		for (File file : files) {
			deleteCacheFile(file);
		}
	}

	private void deleteCacheFile(File file) {
		if (file != null && file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				Log.w("FeedManager", "Failed to delete old feed cache file: " + file.getName(), e);
			}
		}
	}

	/**
	 * Euclidean distance in degrees, without the latitude scaling of the database query, to the
	 * nearest located entry. No entries, or none located, gives the square root of
	 * Double.MAX_VALUE, a finite value that sorts such feeds last.
	 */
	private double distanceTo(RadioFeed feed, double lat, double lng) {
		final List<FeedEntry> entryList = feed.getEntries();
		if (entryList == null) {
			return Double.MAX_VALUE;
		}
		double result = Double.MAX_VALUE;
		final int count = entryList.size();
		for (int i = 0; i < count; i++) {
			FeedEntry entry = entryList.get(i);
			if (entry.isLocated()) {
				final double dlat = lat - entry.getLatitude();
				final double dlng = lng - entry.getLongitude();
				final double squaredDistance = dlat * dlat + dlng * dlng;
				if (squaredDistance < result) {
					result = squaredDistance;
				}
			}
		}
		return Math.sqrt(result);
	}
	
	public List<RadioFeed> getFavorites() {
		return Collections.unmodifiableList(favoriteFeeds);
	}
	
	public List<RadioFeed> getFeedsNear(final double lat, final double lng) {
		final List<RadioFeed> feedList = new ArrayList<RadioFeed>(database.getFeedsNear(lat, lng));
		// The database list is read-only, hence the copy; Collections.sort is stable, so feeds at
		// equal distance keep the database order.
		Collections.sort(feedList, new Comparator<RadioFeed>(){

			public int compare(RadioFeed lhs, RadioFeed rhs) {
				final double distanceLhs = distanceTo(lhs, lat, lng);
				final double distanceRhs = distanceTo(rhs, lat, lng);
				if (distanceLhs < distanceRhs) {
					return -1;
				}
				if (distanceLhs == distanceRhs) {
					return 0;
				}
				return 1;
			}
		});
		return feedList;
	}

	public List<RadioFeed> getFeedsInState(String stateId) {
		return database.getFeedsInState(stateId);
	}
	
	public List<RadioFeed> getPopularFeeds() {
		return Collections.unmodifiableList(popularFeeds);
	}

	public List<ListItem> getStatesInCountry(String countryId) {
		return database.getStatesInCountry(countryId);
	}

	public boolean isDatabaseAvailable() {
		return database.isOpen();
	}
	
	public boolean isReady() {
		return ready;
	}

	public boolean isLoadingPopular() {
		return loadingPopular;
	}
	
	/**
	 * The refreshes start asynchronously while favorites load synchronously, so only favorites are
	 * in place when this returns.
	 */
	public void initialize() {
		refreshPopularFeeds();
		refreshNewFeeds();
		refreshBreakingNews();
		loadFavorites();
		ready = true;
	}

	/**
	 * Blocks the calling thread on the network. The listener keeps the last feed parsed, and a
	 * failure or empty response gives null. A found feed is saved on a new thread outside any
	 * transaction.
	 */
	public RadioFeed fetchFeed(String feedId) {
		RadioFeed feed = null;
		try {
			class FeedQueryListener implements FeedParser.FeedListener {

				private RadioFeed feed;
				
				public void onFeed(RadioFeed feed) {
					this.feed = feed;
				}

				public RadioFeed getFeed() {
					return feed;
				}
			};
			final FeedQueryListener listener = new FeedQueryListener();
			final String url = app.getConfig().getFeedsApiUrl() + "?a=feed&type=xml&key=YOUR_API_KEY&feedId=" + feedId;
			fetchFeeds(url, listener);
			feed = listener.getFeed();
		} catch (Exception e) {
			Log.w("FeedManager", "Failed to query data for feed: " + feedId, e);
		}
		if (feed != null) {
			final RadioFeed storedFeed = feed; 
			new Thread(new Runnable(){

				public void run() {
					try {
						database.saveFeed(storedFeed);
					} catch (Exception e) {
						Log.w("FeedManager", "Failed to store data from query for feed: " + 
								storedFeed.getFeedKey());
					}
				}
			}).start();
		}
		return feed;
	}

	public boolean refreshBreakingNews() {
		final long elapsedTime = System.currentTimeMillis() - lastBreakingNewsTime;
		// Loads only when none is running and at least 60000 ms, one minute, have passed since the
		// last success; a call 30 s after it returns false.
		if (!loadingBreakingNews && elapsedTime >= 60000) {
			loadBreakingNews(app.buildBaseUrl());
			return true;
		}
		if (app.isInitialized()) {
			Log.d("FeedManager", "Skipping breaking news refresh, " +
					"elapsed time = " + elapsedTime);
		}
		return false;
	}

	/**
	 * Clears the date, removes by equals, then rewrites the favorites file.
	 */
	public void removeFavorite(RadioFeed feed) {
		feed.setDateAddedToFavorites(null);
		favoriteFeeds.remove(feed);
		saveFavorites();
	}

	/**
	 * Bypasses the throttle and in-progress check; the reply replaces the breaking-news map like a
	 * refresh.
	 */
	public void submitBreakingNews(String feedId, String category) {
		loadBreakingNews(app.buildFeedUrl(feedId, category));
	}

	/**
	 * Clears in-memory state only; the database, the favorites file and refreshes already posted
	 * on the handler are left as they are.
	 */
	public void reset() {
		popularFeeds = new ArrayList<RadioFeed>();
		favoriteFeeds = new ArrayList<RadioFeed>();
		breakingNews = new HashMap<String, NewsReport>();
		ready = false;
	}

	/**
	 * Duplicates by equals are ignored; a new favorite is stamped with the current time and saved
	 * at once.
	 */
	public void addFavorite(RadioFeed feed) {
		if (favoriteFeeds.contains(feed)) {
			return;
		}
		feed.setDateAddedToFavorites(new Date());
		favoriteFeeds.add(feed);
		saveFavorites();
	}

	/**
	 * Null when the feed has no report.
	 */
	public NewsReport getBreakingNews(String feedId) {
		return breakingNews.get(feedId);
	}

	public List<CountryInfo> getCountries() {
		return database.getCountryStats();
	}
}
