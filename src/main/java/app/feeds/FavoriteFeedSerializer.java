/*
 * Writes the base feed attributes, then, only for feeds with a favorite date, a
 * dateAddedToFavorites attribute in epoch milliseconds that FavoriteFeedParser reads back.
 */
package app.feeds;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

import app.model.RadioFeed;

public class FavoriteFeedSerializer extends FeedWriter {

	@Override
	protected void writeAttributes(final RadioFeed feed, final XmlSerializer serializer)
			throws IOException {

		super.writeAttributes(feed, serializer);
		final Date dateAdded = feed.getDateAddedToFavorites();
		if (dateAdded != null) {
			serializer.attribute("", "dateAddedToFavorites", Long.toString(dateAdded.getTime()));
		}
	}

}
