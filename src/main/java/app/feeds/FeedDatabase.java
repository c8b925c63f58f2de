/*
 * Keeps a local SQLite store of radio feeds, their locations and the links between them, seeded on
 * first use from a database bundled as a raw resource. Writers stamp every row with lastmodified,
 * so a refresh saves fresh rows with saveFeed between beginTransaction and commit, then drops
 * older rows with deleteStale. Readers join the three tables and map columns by position into
 * model objects, returning read-only lists. If copying or opening fails, db stays null and isOpen
 * reports false.
 */
package app.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalberel.policeradio.R;

import app.model.CountryInfo;
import app.model.FeedEntry;
import app.model.ListItem;
import app.model.RadioFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedDatabase {

	private Context context;
	/**
	 * Null when opening failed; the other public methods use it without a null check, so isOpen is
	 * the caller's guard.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Opens, or first seeds, the database synchronously, so construction does file I/O.
	 */
	public FeedDatabase(Context context) {
		this.context = context;
		openDatabase();
	}

	/**
	 * The readers map columns back by position using this same pairing, so change both together.
	 * lastmodified marks the row as written in the current refresh, for deleteStale.
	 */
	private void insertFeed(RadioFeed feed) {
		final ContentValues values = new ContentValues(9);
		values.put("id", feed.getFeedKey());
		values.put("name", feed.getName());
		values.put("status", feed.getStatus());
		values.put("listenerCount", feed.getListeners());
		values.put("genre", feed.getGenre());
		values.put("bitrate", feed.getBitrate());
		values.put("host", feed.getHost());
		values.put("mountPoint", feed.getPath());
		values.put("lastmodified", System.currentTimeMillis());
		// replaceOrThrow removes any row that clashes on a unique key before inserting, so saving
		// a feed again updates it and renews lastmodified; a failed insert throws instead of
		// returning -1.
		db.replaceOrThrow("feeds", null, values);
	}

	/**
	 * The lastmodified stamp lets deleteStale drop links that a refresh did not write again.
	 */
	private void insertFeedLocation(RadioFeed feed, FeedEntry entry) {
		final ContentValues values = new ContentValues(3);
		values.put("feedId", feed.getFeedKey());
		values.put("locationId", entry.getCountyId());
		values.put("lastmodified", System.currentTimeMillis());
		db.replaceOrThrow("feedlocations", null, values);
	}

	private void insertLocation(FeedEntry entry) {
		final ContentValues values = new ContentValues(12);
		values.put("id", entry.getCountyId());
		values.put("name", entry.getName());
		values.put("details", entry.getDetails());
		values.put("stateId", entry.getStateId());
		values.put("stateCode", entry.getStateCode());
		values.put("stateName", entry.getStateName());
		values.put("countryId", entry.getCountryId());
		values.put("countryCode", entry.getLabel());
		values.put("countryName", entry.getCountryCode());
		values.put("latitude", entry.getLatitude());
		values.put("longitude", entry.getLongitude());
		values.put("lastmodified", System.currentTimeMillis());
		db.replaceOrThrow("locations", null, values);
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// Swallow exception
			}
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

	/**
	 * Streams the bundled raw resource into the app's database path in 4096-byte chunks, creating
	 * the databases directory first when it is missing.
	 */
	private void copyBundledDatabase() throws IOException {
		File dbFile = context.getDatabasePath("feeds.db");
		File dbDir = dbFile.getParentFile();
		if (dbDir != null && !dbDir.exists()) {
			dbDir.mkdirs();
		}
		InputStream input = context.getResources().openRawResource(R.raw.feeds);
		OutputStream output = null;
		boolean copied = false;
		try {
			output = new FileOutputStream(dbFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			// read returns -1 at end of stream, ending the loop; with a non-empty buffer it never
			// returns 0.
			while ((bytesRead = input.read(buffer)) > 0) {
				output.write(buffer, 0, bytesRead);
			}
			copied = true;
		} finally {
			closeInput(input);
			closeOutput(output);
			// A partial copy is deleted, so that the next open copies the database again.
			if (!copied) {
				dbFile.delete();
			}
		}
	}

	private void deleteOldFeedLocations(long updateTime) {
		db.delete("feedlocations", "lastmodified < ?", new String[] { Long.toString(updateTime) });
	}

	private void deleteOldFeeds(long updateTime) {
		db.delete("feeds", "lastmodified < ?", new String[] { Long.toString(updateTime) });
	}

	private void deleteOldLocations(long updateTime) {
		db.delete("locations", "lastmodified < ?", new String[] { Long.toString(updateTime) });
	}

	private void openDatabase() {
		try {
			File dbFile = context.getDatabasePath("feeds.db");
			// The bundled copy is used only when no database file exists; an existing file is
			// opened as it is.
			if (!dbFile.exists()) {
				copyBundledDatabase();
			}
			// An exception from the copy or the open leaves db null.
			db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			Log.w("FeedDatabase", "Failed to load feeds database", e);
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Links go first, then feeds, then locations, all against one cutoff; with updateTime 1000, a
	 * row saved at 900 is dropped and one saved at 1000 stays.
	 */
	public void deleteStale(long updateTime) {
		deleteOldFeedLocations(updateTime);
		deleteOldFeeds(updateTime);
		deleteOldLocations(updateTime);
	}

	/**
	 * Marking the transaction successful first makes endTransaction commit; with no open
	 * transaction nothing happens.
	 */
	public void commit() {
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public boolean isOpen() {
		return db != null;
	}

	/**
	 * Counts distinct feeds per country through the link table, so a feed linked to several
	 * locations in one country counts once, and countries with no linked feed are absent. Largest
	 * count comes first.
	 */
	public List<CountryInfo> getCountryStats() {
		final List<CountryInfo> countryList = new ArrayList<CountryInfo>();
		final Cursor cursor = db.rawQuery("SELECT l.countryId, l.countryName, COUNT(DISTINCT feedlocations.feedId) AS feedCount" +
				" FROM locations l INNER JOIN feedlocations ON feedlocations.locationId = l.id GROUP BY l.countryId, l.countryName" +
				" ORDER BY feedCount DESC", null);
		try {
			while (cursor.moveToNext()) {
				CountryInfo info = new CountryInfo();
				info.setCountryId(cursor.getString(0));
				info.setCountryCode(cursor.getString(1));
				info.setFeedCount(cursor.getInt(2));
				countryList.add(info);
			}
		} finally {
			closeCursor(cursor);
		}
		return Collections.unmodifiableList(countryList);
	}
	
	public List<RadioFeed> getFeedsNear(double lat, double lng) {
		final List<RadioFeed> feedList = new ArrayList<RadioFeed>();
		// Longitude differences are scaled by cos^2 of the latitude
		final double multiplier = Math.pow(Math.cos(Math.toRadians(lat)), 2);
		// Order must follow the placeholders: latitude twice, longitude twice, then the
		// multiplier.
		final String[] params = new String[] {
				Double.toString(lat), Double.toString(lat),
				Double.toString(lng), Double.toString(lng),
				Double.toString(multiplier)
		};
		// Proximity is a squared, scaled distance in degrees, and MIN per feed keeps its nearest
		// location. At latitude 60 the multiplier is 0.25, so a location one degree east scores
		// 0.25 and one degree north scores 1. Nearest come first, ties go to more listeners, at
		// most 100 rows return, and the proximity column is not read.
		final Cursor cursor = db.rawQuery("SELECT f.id, f.name, f.status, f.listenerCount, f.genre, " +
				"f.bitrate, f.host, f.mountPoint, MIN((? - locations.latitude) * " +
				"(? - locations.latitude) + (? - longitude) * " +
				"(? - longitude) * ?) proximity FROM feeds f INNER JOIN feedlocations " +
				"ON f.id=feedlocations.feedId INNER JOIN locations ON feedlocations.locationId=locations.id " +
				"GROUP BY feedlocations.feedId ORDER BY proximity, f.listenerCount DESC LIMIT 100", params);
		try {
			while (cursor.moveToNext()) {
				RadioFeed feed = new RadioFeed();
				feed.setFeedKey(cursor.getString(0));
				feed.setName(cursor.getString(1));
				feed.setStatus(cursor.getString(2));
				feed.setListeners(cursor.getString(3));
				feed.setGenre(cursor.getString(4));
				feed.setBitrate(cursor.getString(5));
				feed.setHost(cursor.getString(6));
				feed.setPath(cursor.getString(7));
				feedList.add(feed);
			}
		} finally {
			closeCursor(cursor);
		}
		return Collections.unmodifiableList(feedList);
	}
	
	/**
	 * The IN subquery yields each feed with at least one location in the state once, sorted by
	 * name.
	 */
	public List<RadioFeed> getFeedsInState(String stateId) {
		final List<RadioFeed> feedList = new ArrayList<RadioFeed>();
		final String[] params = new String[] { stateId };
		final Cursor cursor = db.rawQuery("SELECT f.id, f.name, f.status, f.listenerCount, f.genre, " +
				"f.bitrate, f.host, f.mountPoint FROM feeds f WHERE f.id IN " +
				"(SELECT feedId FROM feedlocations INNER JOIN locations ON feedlocations.locationId=locations.id " +
				"WHERE locations.stateId=?) ORDER BY f.name", params);
		try {
			while (cursor.moveToNext()) {
				RadioFeed feed = new RadioFeed();
				feed.setFeedKey(cursor.getString(0));
				feed.setName(cursor.getString(1));
				feed.setStatus(cursor.getString(2));
				feed.setListeners(cursor.getString(3));
				feed.setGenre(cursor.getString(4));
				feed.setBitrate(cursor.getString(5));
				feed.setHost(cursor.getString(6));
				feed.setPath(cursor.getString(7));
				feedList.add(feed);
			}
		} finally {
			closeCursor(cursor);
		}
		return Collections.unmodifiableList(feedList);
	}
	
	/**
	 * Lists the country's states that have linked feeds, with distinct feed counts, sorted by
	 * state name.
	 */
	public List<ListItem> getStatesInCountry(String countryId) {
		final List<ListItem> stateList = new ArrayList<ListItem>();
		final String[] params = new String[] { countryId };
		final Cursor cursor = db.rawQuery("SELECT l.stateId, l.stateName, COUNT(DISTINCT feedlocations.feedId) AS feedCount" +
				" FROM locations l INNER JOIN feedlocations ON feedlocations.locationId = l.id" +
				" WHERE l.countryId=? GROUP BY l.stateId, l.stateName ORDER BY l.stateName",
				params);
		try {
			while (cursor.moveToNext()) {
				ListItem item = new ListItem();
				item.setKey(cursor.getString(0));
				item.setLabel(cursor.getString(1));
				item.setFeedCount(cursor.getInt(2));
				stateList.add(item);
			}
		} finally {
			closeCursor(cursor);
		}
		return Collections.unmodifiableList(stateList);
	}

	/**
	 * Ending without setTransactionSuccessful rolls back all writes since beginTransaction; with
	 * no open transaction nothing happens.
	 */
	public void rollback() {
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/**
	 * Writes the feed, then for each entry its location and the link to it, all stamped with the
	 * current time. It opens no transaction itself; callers wrap a batch in beginTransaction and
	 * commit.
	 */
	public void saveFeed(RadioFeed feed) {
		insertFeed(feed);
		final List<FeedEntry> entryList = feed.getEntries();
		for (FeedEntry entry : entryList) {
			insertLocation(entry);
			insertFeedLocation(feed, entry);
		}
	}
	
}
