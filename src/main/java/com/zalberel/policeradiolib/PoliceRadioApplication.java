package com.zalberel.policeradiolib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.ui.AnalyticsHelper;
import app.ui.RatingHelper;

import java.util.UUID;

import config.AppConfig;
import config.DefaultAppConfig;

import app.feeds.FeedManager;
import app.feeds.LicenseManager;

/**
 * Standard initializer class for the application.
 * 
 */
public class PoliceRadioApplication extends Application {
	
	/**
	 * All fields stay null until onCreate runs, so getters called earlier return null.
	 */
	private FeedManager feedManager;
	
	private AppConfig config;
	
	private RatingHelper ratingHelper;
	
	private LicenseManager licenseManager;
	
	private String installId;
	
	private boolean initialized;

	
	/**
	 * Initialize the installation Id.
	 */
	private void initInstallId() {
		this.installId = this.createInstallId();
	}
	
	/**
	 * @return the app version code, or 0 if it could not be retrieved.
	 */
	public int getVersionCode() {
		int value = 0;
		
		try {
			// On failure the value stays 0, which share and update URLs then carry as the version
			// code.
			value = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		}
		catch(Exception e) {
			Log.w("PoliceRadioApplication", "Failed to retrieve app version code", e);
		}

		return value;
	}
	
	/**
	 * @return the app version name, or "0.0" if it could not be retrieved.
	 */
	public String getVersionName() {
		String value = "0.0";
		
		try {
			value = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch(Exception e) {
			Log.w("PoliceRadioApplication", "Failed to retrieve version name", e);
		}
		
		return value;
	}
	
	/**
	 * @param feed Feed string.
	 * @param category Category string, may be null.
	 * @return the URL to retrieve the feed list.
	 */
	public String buildFeedUrl(String feed, String category) {
		String url = null;
		
		if (category != null) {
			// The base URL is part of the format string, so it must contain no '%'. For example,
			// install ID "abc", feed "x y" and no category gives "<base>?id=abc&f=x%20y".
			url = String.format(this.config.getBaseUrl() + "?id=%1$s&f=%2$s&c=%3$s", 
								Uri.encode(this.getInstallId()),
								Uri.encode(feed),
								Uri.encode(category));
		}
		else {
			url = String.format(this.config.getBaseUrl() + "?id=%1$s&f=%2$s", 
								Uri.encode(this.getInstallId()),
								Uri.encode(feed));
		}
		
		return url;
	}
	
	/**
	 * @return the base URL with the install ID.
	 */
	public String buildBaseUrl() {
		return String.format(this.config.getBaseUrl() + "?id=%1$s", 
							 Uri.encode(this.getInstallId()));
	}
	
	/**
	 * @return the app configs.
	 */
	public AppConfig getConfig() {
		return this.config;
	}
	
	/**
	 * @return the share URL built with the install ID and version code.
	 */
	public String getShareUrl() {
		// The format receives the encoded install ID first and the version code second.
		return String.format(this.config.getShareUrlFormat(), 
				 			 Uri.encode(this.getInstallId()),
				 			 this.getVersionCode());
	}
	
	/**
	 * @return the unique install ID for this application.
	 */
	public String getInstallId() {
		return this.installId;
	}
	
	/**
	 * @return the feed manager.
	 */
	public FeedManager getFeedManager() {
		// onLowMemory resets the cache, and the next access here reloads it.
		if (!this.feedManager.isReady()) {
			this.feedManager.initialize();
			Log.i("PoliceRadioApplication", "Reloaded feed caches");
		}
		
		return this.feedManager;
	}
	
	/**
	 * @return the installation ID for the app.
	 */
	public String createInstallId() {
		SharedPreferences prefs = this.getSharedPreferences("install_data", Context.MODE_PRIVATE);

		String id = prefs.getString("INSTALL_ID", null);

		if (id == null) {
			// no id stored yet, generate a new one
			id = UUID.randomUUID().toString();
			
			// persist it for next time
			SharedPreferences.Editor e = prefs.edit();
			e.putString("INSTALL_ID", id);
			// commit stores the ID before returning. Later calls therefore read the same ID
			// instead of generating a new one.
			e.commit();
		}

		return id;
	}
	
	/**
	 * @return the license manager.
	 */
	public LicenseManager getLicenseManager() {
		return this.licenseManager;
	}
	
	/**
	 * @return the correct URI to use for the app scheme.
	 */
	public String getStoreScheme() {
		// The prefix ends with the package query key, so a package name is expected to be
		// appended.
		return this.config.isAmazon() ? "amzn://apps/android?p=" : "market://details?id=";
	}
	
	/**
	 * @return the correct URI to use for http links.
	 */
	public String getStoreUrl() {
		return this.config.isAmazon() ? "http://www.amazon.com/gp/mas/dl/android?p=" : "http://market.android.com/details?id=";
	}
	
	/**
	 * @param channel Value appended to the update URL.
	 * @return the Update URL, or null if no format is configured.
	 */
	public String buildUpdateUrl(String channel) {
		String url = this.config.getUpdateUrlFormat();
		
		// A missing format yields null rather than an exception, so callers must handle null.
		if (url == null) {
			return null;
		}
		else {
			// Arguments are the encoded install ID, the version code (0 if unavailable) and the
			// encoded channel, in that order.
			return String.format(url, 
					 			 Uri.encode(this.getInstallId()),
					 			 this.getVersionCode(),
					 			 Uri.encode(channel));
		}
	}
	
	/**
	 * @return the rating helper.
	 */
	public RatingHelper getRatingHelper() {
		return this.ratingHelper;
	}
	
	/**
	 * Initializer for this application.
	 */
	@Override
	public void onCreate() {
		// The config must be built before analytics starts and before any URL builder runs, since
		// both read from it.
		super.onCreate();
		
		// initial value for initialization 
		this.initialized = false;
		
		// build config
		this.config = new DefaultAppConfig();
		
		// setup install ID
		this.initInstallId();
		
		// start analytics
		AnalyticsHelper.startSession(this, this.config.getAnalyticsKey());
		
		// create singleton for caches
		this.feedManager = new FeedManager(this);
		
		// data store
		this.ratingHelper = new RatingHelper(this);
		
		// create license manager
		this.licenseManager = new LicenseManager(this);
		
		// Use the installation ID as the analytics user ID.
		try {
			// The ID was already stored by initInstallId, so this returns the same value rather
			// than generating another.
			AnalyticsHelper.setUserId(this.createInstallId());
		}
		catch(Exception e) {
			Log.w("PoliceRadioApplication", "Unable to load the installation ID", e);
		}
		
		this.initialized = true;
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// release the feed caches
		this.feedManager.reset();
		Log.i("PoliceRadioApplication", "Unloaded feed caches");
	}
	
	/**
	 * @return the initialization flag.
	 */
	public boolean isInitialized() {
		return this.initialized;
	}
	
}
