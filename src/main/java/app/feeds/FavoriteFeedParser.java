/*
 * Extends the base feed parser so that each feed start tag also reads dateAddedToFavorites, as
 * epoch milliseconds, into the feed being built.
 */
package app.feeds;

import android.util.Log;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class FavoriteFeedParser extends FeedParser {

	@Override
	protected void readStartTag(XmlPullParser parser) {
		super.readStartTag(parser);
		final String tagName = parser.getName();
		if ("feed".equals(tagName)) {
			final String dateAddedValue = parser.getAttributeValue(null, "dateAddedToFavorites");
			try {
				// A missing attribute is null, which Long.parseLong rejects, so that feed keeps no
				// date and a warning is logged.
				final long dateAddedMillis = Long.parseLong(dateAddedValue);
				Date dateAddedToFavorites = new Date(dateAddedMillis);
				getCurrentFeed().setDateAddedToFavorites(dateAddedToFavorites);
			} catch (NumberFormatException e) {
				Log.w("FavoriteFeedParser", "Bad number format for dateAddedToFavorites: " + dateAddedValue, e);
			}
		}
	}

}
