package com.zalberel.policeradiolib.accessor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.model.Country;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.Location;
import com.zalberel.policeradiolib.model.NewsReport;
import com.zalberel.policeradiolib.model.State;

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

/**
 * Manages all state related to feeds, including the cached database
 * of all available feeds, the list of popular feeds, and the feeds
 * that are marked as favorites.
 */
public class FeedManager {
	private static final String TAG = "FeedManager";
	
	/**
	 * Broadcast action sent whenever the current breaking news changes.  At the
	 * moment no extras are passed.
	 */
	public static final String BROADCAST_BREAKING_NEWS_UPDATED = "com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED";
	
	/**
	 * Broadcast action sent whenever the popular feeds have been refreshed
	 * in the background.
	 */
	public static final String BROADCAST_POPULAR_FEEDS_CHANGED = "com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED";

	private static final String CACHED_FEEDS_TEMP_PREFIX = "tmp_feeds_";
	private static final String CACHED_FEEDS_TEMP_SUFFIX = ".xml";
	private static final String CACHED_FEEDS_FILE_NAME = "cached_feeds.xml";
	private static final String FAVORITES_FILE_NAME = "favorite_feeds.xml";
	private static final String URI_NEW_FEEDS = "https://api.radioreference.com/audio/?a=feeds&type=xml&key=YOUR_API_KEY";
	private static final String URI_POPULAR_FEEDS = "https://api.radioreference.com/audio/?a=feeds&top=50&type=xml&key=YOUR_API_KEY";
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000, which fits in an int.
	 */
	private static final int AUTO_REFRESH_INTERVAL_MS = 12 * 60 * 60 * 1000; // twelve hours
	
	private static final long BREAKING_NEWS_MIN_REFRESH_INTERVAL = 60 * 1000; // one minute
	
	private PoliceRadioApplication application;
	private List<Feed> popularFeeds;
	private List<Feed> favoriteFeeds;
	private Map<String, NewsReport> breakingNewsMap;
	private FeedDatabase feedDatabase;
	private Handler handler;
	private boolean refreshingAllFeeds;
	private boolean refreshingPopularFeeds;
	private boolean refreshingBreakingNews;
	private boolean loaded;
	private long breakingNewsLastUpdated;

	public FeedManager(PoliceRadioApplication application) {
		this.application = application;
		// The Handler binds to the constructing thread's looper. The delayed auto-refresh
		// runnables therefore run on that thread.
		this.handler = new Handler();
		// Runs before anything else on every construction, so feed cache files never survive into
		// a new FeedManager.
		deleteAllCacheFiles();
		popularFeeds = new ArrayList<Feed>();
		favoriteFeeds = new ArrayList<Feed>();
		breakingNewsMap = new HashMap<String, NewsReport>();
		feedDatabase = new FeedDatabase(application);
		load();
	}

	/**
	 * Returns true if the feed manager has been loaded, or false if it has been
	 * unloaded.
	 * 
	 * @return true if loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * (Re)loads the feed manager state.  Remote data is refreshed in the
	 * background; favorites are read from local storage right away.
	 */
	public void load() {
		refreshPopularFeedsAsync();
		refreshNewFeedsAsync();
		refreshBreakingNewsAsync();
		loadFavoriteFeeds();
		loaded = true;
	}

	/**
	 * Assigns new collections instead of clearing the old ones, so unmodifiable views handed out
	 * earlier keep showing their old contents.
	 */
	public void unload() {
		popularFeeds = new ArrayList<Feed>();
		favoriteFeeds = new ArrayList<Feed>();
		breakingNewsMap = new HashMap<String, NewsReport>();
		loaded = false;
	}
	
	/**
	 * Returns <code>true</code> if all feeds are being refreshed from the server.
	 * 
	 * @return <code>true</code> if refreshing
	 */
	public boolean isRefreshingAllFeeds() {
		return refreshingAllFeeds;
	}

	/**
	 * Returns <code>true</code> if popular feeds are being refreshed from the server.
	 * 
	 * @return <code>true</code> if refreshing
	 */
	public boolean isRefreshingPopularFeeds() {
		return refreshingPopularFeeds;
	}

	/**
	 * Returns <code>true</code> if the feed database is available.
	 * 
	 * @return <code>true</code> if available
	 */
	public boolean isFeedDatabaseAvailable() {
		return feedDatabase.isAvailable();
	}
	
	/**
	 * Returns the list of all known countries.
	 * 
	 * @return <code>List<Country></code>
	 */
	public List<Country> getCountries() {
		return feedDatabase.listCountries();
	}

	/**
	 * Returns the list of all known states/counties for the given country ID.
	 * 
	 * @param countryId
	 *            country ID to filter by
	 * @return <code>List<State></code>
	 */
	public List<State> getStatesWithCountryId(String countryId) {
		return feedDatabase.listStatesWithCountryId(countryId);
	}

	/**
	 * Returns the list of feeds with the specified state ID.
	 * 
	 * @param stateId state ID to lookup
	 * @return <code>List<Feed></code>
	 */
	public List<Feed> getFeedsWithStateId(String stateId) {
		return feedDatabase.listFeedsWithStateId(stateId);
	}
	
	/**
	 * Returns the list of feeds located near the given latitude/longitude, in
	 * order of distance from that position.
	 * 
	 * @param latitude latitude in degrees
	 * @param longitude longitude in degrees
	 * @return <code>List<Feed></code>
	 */
	public List<Feed> getFeedsNearMe(final double latitude, final double longitude) {
		// Copied so the sort never reorders the list returned by the database.
		List<Feed> feeds = new ArrayList<Feed>(feedDatabase.listFeedsNearPosition(latitude, longitude));
		// Distances are recomputed on every comparison, so sorting n feeds costs O(n log n)
		// distance scans over each feed's locations.
		Collections.sort(feeds, new Comparator<Feed>() {
			@Override
			public int compare(Feed lhs, Feed rhs) {
				double lDistance = distanceToNearestLocation(lhs, latitude, longitude);
				double rDistance = distanceToNearestLocation(rhs, latitude, longitude);
				return lDistance < rDistance ? -1 : lDistance == rDistance ? 0 : 1;
			}
		});
		return feeds;
	}

	private double distanceToNearestLocation(Feed feed, double latitude, double longitude) {
		double minDistance = Double.MAX_VALUE;
		List<Location> locations = feed.getLocations();
		if (locations != null) {
			int locationCount = locations.size();
			for (int i = 0; i < locationCount; i++) {
				Location location = locations.get(i);
				if (location.hasCoordinates()) {
					double lat = latitude - location.getLatitude();
					double lng = longitude - location.getLongitude();
					// Squared difference in degrees, treating latitude and longitude as a flat
					// grid. It is only used for ordering, so the square root is taken once after
					// the loop. Example: offsets of 3 and 4 degrees give 25, reported as 5.
					double distance = lat * lat + lng * lng;
					if (distance < minDistance) {
						minDistance = distance;
					}
				}
			}
			// A feed with no coordinates yields sqrt(Double.MAX_VALUE), and one with null
			// locations yields Double.MAX_VALUE; either way it sorts after every feed with a real
			// position.
			minDistance = Math.sqrt(minDistance);
		}
		return minDistance;
	}
	
	/**
	 * Returns the list of all popular feeds.
	 * 
	 * @return <code>List<Feed></code>
	 */
	public List<Feed> getPopularFeeds() {
		return Collections.unmodifiableList(popularFeeds);
	}
	
	/**
	 * Returns the list of all favorite feeds.
	 * 
	 * @return <code>List<Feed></code>
	 */
	public List<Feed> getFavoriteFeeds() {
		return Collections.unmodifiableList(favoriteFeeds);
	}

	/**
	 * Adds the given feed to the list of favorite feeds.
	 * 
	 * @param feed the feed to add
	 */
	public void addFavoriteFeed(Feed feed) {
		feed.setDateAddedToFavorites(new Date());
		// No duplicate check is made, so adding the same feed twice stores it twice.
		favoriteFeeds.add(feed);
		storeFavoriteFeeds();
	}
	
	/**
	 * Removes the given feed from the list of favorites.
	 * 
	 * @param feed the feed to remove
	 */
	public void removeFavoriteFeed(Feed feed) {
		feed.setDateAddedToFavorites(null);
		// List.remove drops only the first entry that equals the feed.
		favoriteFeeds.remove(feed);
		storeFavoriteFeeds();
	}

	/**
	 * Returns a news report for the given feed ID, or <code>null</code> if there
	 * is no breaking news for it.
	 * 
	 * @param feedId feed ID
	 * @return breaking news report or <code>null</code>
	 */
	public NewsReport getBreakingNewsForFeed(String feedId) {
		return breakingNewsMap.get(feedId);
	}

	/**
	 * Submits a breaking news report for the given feed ID and 
	 * category.
	 * 
	 * @param feedId feed ID
	 * @param category news category
	 */
	public void submitBreakingNews(String feedId, String category) {
		// Goes straight to the loader, so it ignores both the one-minute interval and the
		// in-progress flag.
		String uri = application.getBreakingNewsSubmitURL(feedId, category);
		loadBreakingNewsAsync(uri);
	}
	
	/**
	 * If the breaking news has not been refreshed in the specified minimum refresh
	 * interval, triggers a refresh operation in the background.
	 * 
	 * @return <code>true</code> if a refresh operation was started
	 *         or <code>false</code> if refreshed recently or a refresh is already in progress
	 */
	public boolean refreshBreakingNewsAsync() {
		boolean refreshed = false;
		
		long elapsedTime = System.currentTimeMillis() - breakingNewsLastUpdated;
		// breakingNewsLastUpdated starts at 0, so the first call always passes the interval check.
		// It only advances on success, so after a failed load the next call may retry at once.
		if (! refreshingBreakingNews && elapsedTime >= BREAKING_NEWS_MIN_REFRESH_INTERVAL) {
			String uri = application.getBreakingNewsURL();
			loadBreakingNewsAsync(uri);
			refreshed = true;
		} else {
			if (application.isDebuggable()) {
				Log.d(TAG, "Skipping breaking news refresh, elapsed time = " + elapsedTime);
			}
		}
		
		return refreshed;
	}
	
	private void loadBreakingNewsAsync(final String uri) {
		AsyncTask<Void, Void, Map<String, NewsReport>> originalTask =
			new AsyncTask<Void, Void, Map<String, NewsReport>>() {
			@Override
			protected Map<String, NewsReport> doInBackground(Void... params) {
				Map<String, NewsReport> reports;
				try {
					reports = loadBreakingNews(uri);
				} catch (Exception e) {
					Log.w(TAG, "Failed to load breaking news from server", e);
					reports = null;
				}
				return reports;
			}
			@Override
			protected void onPostExecute(Map<String, NewsReport> result) {
				// A null result means the load failed. The previous map and timestamp are kept and
				// no broadcast is sent.
				if (result != null) {
					breakingNewsMap = result;
					application.sendBroadcast(new Intent(BROADCAST_BREAKING_NEWS_UPDATED));
					breakingNewsLastUpdated = System.currentTimeMillis();
					
					if (application.isDebuggable()) {
						Log.d(TAG, "Successfully updated breaking news, found " + result.size() + " reports");
					}
				}
				
				refreshingBreakingNews = false;
			}
		};
		
		// Set before execute() so that a refreshBreakingNewsAsync call made before the task
		// finishes is skipped.
		refreshingBreakingNews = true;
		originalTask.execute();
	}
	
	private void loadFavoriteFeeds() {
		File file = application.getFileStreamPath(FAVORITES_FILE_NAME);
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				final List<Feed> feeds = new ArrayList<Feed>();
				FavoriteFeedParser parser = new FavoriteFeedParser();
				parser.setDelegate(new FeedParser.Delegate() {
					@Override
					public void addFeed(Feed feed) {
						feeds.add(feed);
					}
				});
				parser.parseFeeds(in);
				// Replaced only after the whole file parses, so a parse error leaves the current
				// favorites in place.
				favoriteFeeds = feeds;
			} catch (Exception e) {
				Log.e(TAG, "Failed to load favorite feeds", e);
			} finally {
				closeInputStream(in);
			}
		}
	}
	
	private void storeFavoriteFeeds() {
		FavoriteFeedSerializer serializer = new FavoriteFeedSerializer();
		FileOutputStream out = null;
		try {
			// Mode 0 is MODE_PRIVATE, which rewrites the whole file on every change. A write
			// failure is only logged, and the in-memory list keeps the change.
			out = application.openFileOutput(FAVORITES_FILE_NAME, 0);
			serializer.serialize(favoriteFeeds, out);
		} catch (Exception e) {
			Log.e(TAG, "Failed to store favorite feeds", e);
		} finally {
			closeOutputStream(out);
		}
	}

	private void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				// ignore errors
			}
		}
	}

	private void closeOutputStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				// ignore errors
			}
		}
	}
	
	private void deleteAllCacheFiles() {
		File dir = application.getFilesDir();
		File file = new File(dir, CACHED_FEEDS_FILE_NAME);
		deleteCacheFile(file);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(CACHED_FEEDS_TEMP_PREFIX) &&
					filename.endsWith(CACHED_FEEDS_TEMP_SUFFIX);
			}
		});
		for (File cacheFile : files) {
			deleteCacheFile(cacheFile);
		}
	}

	private void deleteCacheFile(File file) {
		if (file != null && file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				Log.w(TAG, "Failed to delete old feed cache file: " + file.getName(),
						e);
			}
		}
	}
	
	private Runnable refreshNewFeedsRunnable = new Runnable() {
		@Override
		public void run() {
			refreshNewFeedsAsync();			
		}
	};
	
	private void refreshNewFeedsAsync() {
		if (! feedDatabase.isAvailable()) {
			Log.w(TAG, "Skipping refresh of new feeds because database is not available");
			return;
		}
		
		Log.d(TAG, "Started refreshing new feeds");
		final long beginTime = System.currentTimeMillis();
		
		AsyncTask<Void, Void, Boolean> origTask = new AsyncTask<Void, Void, Boolean>() {
	        @Override
            protected Boolean doInBackground(Void... params) {
				boolean success;
    	        try {
    	        	// Feeds are written in batches of 100, each batch committed in its own
    	        	// transaction. A later failure rolls back only the open transaction, not
    	        	// batches already committed.
    	        	final List<Feed> feeds = new ArrayList<Feed>(100);
    	        	loadRemoteFeeds(URI_NEW_FEEDS, new FeedParser.Delegate() {
						@Override
						public void addFeed(Feed feed) {
							feeds.add(feed);
							// Runs on the background thread as each parsed feed arrives, so the
							// database is written while the download is still in progress.
							if (feeds.size() == 100) {
    							feedDatabase.beginTransaction();
    							for (Feed currentFeed : feeds) {
    								feedDatabase.storeFeed(currentFeed);
    							}
								feedDatabase.commit();
								feeds.clear();
							}
						}
					});

    	        	// Stores the final partial batch. For example, 250 feeds give two full batches
    	        	// from the delegate and 50 here.
    	        	if (feeds.size() > 0) {
						feedDatabase.beginTransaction();
						for (Feed currentFeed : feeds) {
							feedDatabase.storeFeed(currentFeed);
						}
						feedDatabase.commit();
						feeds.clear();
					}
					
    	        	// Runs only after every batch is stored. It receives the time this refresh
    	        	// began.
    	        	feedDatabase.beginTransaction();
    	        	feedDatabase.cleanupFeedsOlderThan(beginTime);
    	        	feedDatabase.commit();
    	            success = true;
    	        } catch (Exception e) {
    	        	Log.w(TAG, "Failed to load new feeds from server",e);
            		feedDatabase.rollback();
            		success = false;
    	        }
    	        return success;
            }
	        @Override
            protected void onPostExecute(Boolean result) {
				refreshingAllFeeds = false;
				// Schedules the next refresh 12 hours out, whether or not this one succeeded.
				handler.postDelayed(refreshNewFeedsRunnable, AUTO_REFRESH_INTERVAL_MS);
	        	long elapsedTime = System.currentTimeMillis() - beginTime;
	        	Log.d(TAG, "Finished refreshing new feeds, elapsed time = " + elapsedTime + " ms");
	        }			
		};

		refreshingAllFeeds = true;
		origTask.execute();
	}
	
	private Runnable refreshPopularRunnable = new Runnable() {
		@Override
		public void run() {
			refreshPopularFeedsAsync();
		}
	};
	
	private void refreshPopularFeedsAsync() {
		AsyncTask<Void, Void, List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>() {

			@Override
			protected List<Feed> doInBackground(Void... args) {
				List<Feed> feeds = null;
				try {
					final List<Feed> feedsFinal = new ArrayList<Feed>();
					loadRemoteFeeds(URI_POPULAR_FEEDS, new FeedParser.Delegate() {
						@Override
						public void addFeed(Feed feed) {
							feedsFinal.add(feed);
						}
					});
					feeds = feedsFinal;
				} catch (Exception e) {
					Log.w(TAG, "Failed to load popular feeds from server", e);
				}
				return feeds;
			}
			
			@Override
			protected void onPostExecute(List<Feed> result) {
				if (result != null) {
					// A failed load keeps the old list, but the broadcast and the next 12-hour
					// refresh still happen.
					popularFeeds = result;
				}
				refreshingPopularFeeds = false;
				application.sendBroadcast(new Intent(BROADCAST_POPULAR_FEEDS_CHANGED));
				handler.postDelayed(refreshPopularRunnable, AUTO_REFRESH_INTERVAL_MS);
			}
		};
		
		refreshingPopularFeeds = true;
		task.execute();
	}

	private void loadRemoteFeeds(String remoteUrl, FeedParser.Delegate parserDelegate) {
		try {
			HttpGet httpGet = new HttpGet(remoteUrl);
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        ResponseHandler<Boolean> responseHandler = createFeedHandler(parserDelegate);
	        httpClient.execute(httpGet, responseHandler);
		} catch (ClientProtocolException e) {
			throw new FeedRuntimeException("HTTP request failed", e);
		} catch (IOException e) {
			throw new FeedRuntimeException("HTTP connection failed", e);
		}
	}
	
	private ResponseHandler<Boolean> createFeedHandler(final FeedParser.Delegate parserDelegate) {
		ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
			@Override
			public Boolean handleResponse(HttpResponse response) {
				int statusCode = response.getStatusLine().getStatusCode();
				// Accepts any 2xx status. For example, 204 passes, while 304 or 404 throws.
				if (statusCode / 100 != 2) {
					throw new FeedRuntimeException("Bad HTTP status code: " + statusCode, null);
				}

	            HttpEntity entity = response.getEntity();
	            if (entity == null) {
	            	throw new FeedRuntimeException("Missing HTTP response entity", null);
	            }
	            
	            InputStream in;
	            try {
	            	in = entity.getContent();
	            } catch (Exception e) {
	            	throw new FeedRuntimeException("Failed to get HTTP response", e);
	            }
	            
	            try {
					FeedParser parser = new FeedParser();
					parser.setDelegate(parserDelegate);
					parser.parseFeeds(in);
					closeInputStream(in);
					return true;
				} catch (XmlPullParserException e) {
					throw new FeedRuntimeException("Failed to parse response as XML", e);
				} catch (IOException e) {
					throw new FeedRuntimeException("I/O exception while parsing XML response", e);
				}
			}
		};
		
		return responseHandler;
	}
	
	private Map<String, NewsReport> loadBreakingNews(String uri) {
		try {
			HttpGet httpGet = new HttpGet(uri);
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String response = httpClient.execute(httpGet, responseHandler);
	        return parseBreakingNews(response);
		} catch (ClientProtocolException e) {
			throw new FeedRuntimeException("HTTP request failed", e);
		} catch (IOException e) {
			throw new FeedRuntimeException("HTTP connection failed", e);
		} catch (JSONException e) {
			throw new FeedRuntimeException("Failed to parse JSON for breaking news", e);
		}
	}
	
	private Map<String, NewsReport> parseBreakingNews(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		JSONArray array = object.getJSONArray("BreakingNewsInfo");
		
		Map<String, NewsReport> newsReportMap = new HashMap<String, NewsReport>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json2 = array.getJSONObject(i);
			// A feed ID that appears twice keeps only the last report. A missing key or a
			// non-numeric vote count throws JSONException, which fails the whole load.
			String feedId = json2.getString("feedId");
			
			NewsReport report = new NewsReport();
			report.setFeedId(feedId);
			report.setCategory(json2.getString("category"));
			// Votes are read as a string and then parsed, so a numeric JSON value is also accepted
			// through getString.
			report.setVotes(Integer.parseInt(json2.getString("votes")));
			newsReportMap.put(feedId, report);
		}
		
		return newsReportMap;
	}
}
