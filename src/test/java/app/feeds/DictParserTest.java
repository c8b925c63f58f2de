/*
 * Checks that DictParser reads a plist array of dicts into an ordered map, taking each dict's name
 * and value entries as one key and value.
 */
package app.feeds;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import testing.AppTest;

public class DictParserTest extends AppTest {

    @Test
    public void dictsOfNameAndValueComeBackInOrder() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<plist><array>"
                + "<dict><key>name</key><string>zulu</string><key>value</key><string>1</string></dict>"
                + "<dict><key>value</key><string>2</string><key>name</key><string>alpha</string></dict>"
                + "</array></plist>"));

        LinkedHashMap values = new DictParser().parseDict(parser);

        // The second dict lists value before name, yet keys still come back in array order.
        assertEquals(List.of("zulu", "alpha"), List.copyOf(values.keySet()));
        assertEquals(List.of("1", "2"), List.copyOf(values.values()));
    }
}
