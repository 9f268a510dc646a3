/*
 * Turns the store's XML catalogue into Item objects with one pass of a pull parser. An item start
 * tag opens a fresh Item, name, cat and vers start tags fill it through nextText, and the item end
 * tag appends it to the result.
 */
package com.rallerel.apktime.parser;

import android.util.Log;
import android.util.Xml;

import com.rallerel.apktime.model.Item;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

public class XMLParser {

    private static final String TAG = "XMLParser";

    /**
     * Parses &lt;items&gt;&lt;item&gt;&lt;name/&gt;&lt;cat/&gt;&lt;vers/&gt;&lt;/item&gt;...&lt;/items&gt;.
     * An empty or unparsable response gives an empty list.
     */
    public static ArrayList<Item> parseCategories(String response) {
        ArrayList<Item> items = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            Item item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so the string-first equals checks below simply
                // stay false there.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        item = new Item();
                    } else if (item != null && "name".equals(tag)) {
                        item.setName(parser.nextText());
                    } else if (item != null && "cat".equals(tag)) {
                        item.setCat(parser.nextText());
                    } else if (item != null && "vers".equals(tag)) {
                        item.setVers(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                    items.add(item);
                    item = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unparsable catalogue", e);
            // Clearing drops any items finished before the error, so a document that breaks
            // halfway yields nothing rather than a partial list.
            items.clear();
        }
        return items;
    }
}
