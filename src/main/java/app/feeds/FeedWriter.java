/*
 * Serializes a list of RadioFeed objects as a UTF-8 feeds document. Each feed becomes an empty
 * feed element whose attributes use the same names that FeedParser reads. County entries and the
 * relay host are not written; the URL written is the feed's current URL, which may already be the
 * relay URL.
 */
package app.feeds;

import android.util.Xml;

import app.model.RadioFeed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Simple class for writing lists of radio feeds to a stream.
 */
public abstract class FeedWriter {

   public void write(List feeds, OutputStream stream)
      throws IOException {
      XmlSerializer out = Xml.newSerializer();
      out.setOutput(stream, "UTF-8");
      out.startDocument("UTF-8", true);
      out.startTag("", "feeds");
      // A null list still produces a valid, empty feeds element. The stream is flushed but not
      // closed, so the caller keeps ownership of it.
      if (feeds != null) {
         int numFeeds = feeds.size();
         for (int i = 0; i < numFeeds; ++i) {
            RadioFeed feed = (RadioFeed)feeds.get(i);
            out.startTag("", "feed");
            writeAttributes(feed, out);
            out.endTag("", "feed");
         }
      }
      out.endTag("", "feeds");
      out.endDocument();
      out.flush();
   }

   protected void writeAttributes(RadioFeed feed, XmlSerializer out)
      throws IOException {
      out.attribute("", "id", feed.getFeedKey());
      out.attribute("", "status", feed.getStatus());
      out.attribute("", "listeners", feed.getListeners());
      out.attribute("", "descr", feed.getName());
      out.attribute("", "genre", feed.getGenre());
      out.attribute("", "mount", feed.getPath());
      out.attribute("", "bitrate", feed.getBitrate());
      out.attribute("", "serializedUrl", feed.getUrl());
   }
}
