/*
 * Reads a pull-parser event stream into an ordered map, pairing values found inside dict elements.
 * A key element whose text is "name" makes the next string element the map key; after any other
 * key, the next string becomes the value. Each closing dict stores the current key and value, then
 * parsing continues to the end of the document.
 */
package app.feeds;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictParser {

   private LinkedHashMap values;
   private String currentKey;
   private String currentValue;
   private boolean inName;

   public LinkedHashMap parseDict(XmlPullParser parser)
      throws IOException, XmlPullParserException {
      values = new LinkedHashMap();
      currentKey = null;
      currentValue = null;
      String text = null;

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
         switch (eventType) {
            case XmlPullParser.TEXT:
               text = parser.getText();
               break;
            case XmlPullParser.END_TAG:
               handleTag(parser, text);
               break;
         }
         eventType = parser.next();
      }
      return values;
   }

   private void handleTag(XmlPullParser parser, String xmlText) {
      String name = parser.getName();
      if ("key".equals(name)) {
         inName = "name".equals(xmlText);
      } else if ("string".equals(name)) {
         if (inName) {
            currentKey = xmlText;
         } else {
            currentValue = xmlText;
         }
      } else if ("dict".equals(name)) {
         // The pair is stored on the dict's end tag, so a later dict that repeats a name replaces
         // the earlier value but keeps the first entry's position in the LinkedHashMap. Key and
         // value are not reset between dicts, so a dict without its own strings reuses the
         // previous pair.
         values.put(currentKey, currentValue);
      }
   }
}
