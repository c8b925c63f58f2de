/*
 * Turns a feeds XML stream into RadioFeed objects, handing each one to a listener as soon as its
 * element closes. parseEvents drives the pull parser and sends start tags to readStartTag and end
 * tags to readEndTag. Those two share currentFeed and currentCounty: a feed start creates the
 * feed, a county start builds an entry that is attached on its end tag, and a relay start rewrites
 * the feed's URL. setListener has to be called before a stream containing any feed element is
 * parsed.
 */
package app.feeds;

import android.util.Log;

import app.model.FeedEntry;
import app.model.RadioFeed;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser class for the feeds XML.
 */
class FeedParser {

   interface FeedListener {
      void onFeed(RadioFeed feed);
   }

   private FeedListener listener;
   private RadioFeed currentFeed;
   private FeedEntry currentCounty;

   /**
    * Returns the feed still being built; it is null before the first feed starts and again after
    * each feed has been delivered.
    */
   protected RadioFeed getCurrentFeed() {
      return currentFeed;
   }

   protected void readStartTag(XmlPullParser parser) {
      String name = parser.getName();
      if ("feeds".equals(name)) {
         // Ignore this one.
      } else if ("feed".equals(name)) {
         currentFeed = new RadioFeed();
         currentFeed.setFeedKey(parser.getAttributeValue(null, "id"));
         currentFeed.setStatus(parser.getAttributeValue(null, "status"));
         currentFeed.setListeners(parser.getAttributeValue(null, "listeners"));
         currentFeed.setName(parser.getAttributeValue(null, "descr"));
         currentFeed.setGenre(parser.getAttributeValue(null, "genre"));
         currentFeed.setPath(parser.getAttributeValue(null, "mount"));
         currentFeed.setBitrate(parser.getAttributeValue(null, "bitrate"));
         currentFeed.setUrl(parser.getAttributeValue(null, "serializedUrl"));
      } else if ("county".equals(name)) {
         currentCounty = new FeedEntry();
         currentCounty.setCountyId(parser.getAttributeValue(null, "ctid"));
         currentCounty.setName(parser.getAttributeValue(null, "name"));
         currentCounty.setDetails(parser.getAttributeValue(null, "countyDetails"));
         currentCounty.setStateId(parser.getAttributeValue(null, "stid"));
         currentCounty.setStateCode(parser.getAttributeValue(null, "stateCode"));
         currentCounty.setStateName(parser.getAttributeValue(null, "stateName"));
         currentCounty.setCountryCode(parser.getAttributeValue(null, "countryCode"));
         // The ctid attribute fills both the county id and the label.
         currentCounty.setLabel(parser.getAttributeValue(null, "ctid"));
         currentCounty.setCountryId(parser.getAttributeValue(null, "coid"));
         String lat = parser.getAttributeValue(null, "lat");
         String lon = parser.getAttributeValue(null, "lon");
         boolean hasLat = lat != null && lat.length() > 0;
         boolean hasLon = lon != null && lon.length() > 0;
         // Coordinates are set only when both are non-empty and both parse. Both values are parsed
         // before either is stored, so a lat of "40.5" with a lon of "x" leaves the entry with no
         // coordinates rather than only a latitude.
         if (hasLat && hasLon) {
            try {
               double latitude = Double.parseDouble(lat);
               double longitude = Double.parseDouble(lon);
               currentCounty.setLatitude(latitude);
               currentCounty.setLongitude(longitude);
            } catch (NumberFormatException e) {
               Log.w("FeedParser", "Unable to parse coordinates (" + lat + ", " + lon +
                  ") for feed: " + currentFeed.getFeedKey());
            }
         }
      } else if ("relay".equals(name)) {
         String hostAttr = parser.getAttributeValue(null, "host");
         if (hostAttr != null && hostAttr.length() > 0) {
            currentFeed.setHost(hostAttr);
            // The relay URL replaces the serializedUrl read from the feed start, and it is built
            // from the mount path stored there. A relay element therefore needs an enclosing feed
            // that has already been started.
            currentFeed.setUrl("http://" + hostAttr + currentFeed.getPath());
         }
      }
   }

   protected void readEndTag(XmlPullParser parser, String xmlText) {
      String name = parser.getName();
      if ("feeds".equals(name)) {
         // No-op.
      } else if ("feed".equals(name)) {
         // The feed is delivered with all of its counties attached, and it is then cleared so that
         // a later stray county or relay cannot change it.
         listener.onFeed(currentFeed);
         currentFeed = null;
      } else if ("county".equals(name)) {
         // The county entry is attached only at its end tag, after all of its attributes have been
         // read on the start tag.
         currentFeed.addEntry(currentCounty);
         currentCounty = null;
      }
   }

   public void parse(InputStream stream)
      throws IOException, XmlPullParserException {
      // Parses the input stream directly.
      // We let caller manage the stream, especially stream close.
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      // A null encoding lets the parser work out the encoding from the document itself. The stream
      // is left open for the caller to close.
      parser.setInput(stream, null);
      parseEvents(parser);
   }

   public void parseEvents(XmlPullParser parser)
      throws IOException, XmlPullParserException {
      // Parser state is reset at the start of each run, so one instance can parse several
      // documents one after another.
      currentFeed = null;
      currentCounty = null;
      String text = null;

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
         switch (eventType) {
            case XmlPullParser.START_TAG:
               readStartTag(parser);
               // Text is cleared at each start tag, so an end tag only ever sees text that came
               // after the most recent start tag.
               text = null;
               break;
            case XmlPullParser.TEXT:
               text = parser.getText();
               break;
            case XmlPullParser.END_TAG:
               readEndTag(parser, text);
               break;
         }
         eventType = parser.next();
      }
   }

   public void setListener(FeedListener listener) {
      this.listener = listener;
   }
}
