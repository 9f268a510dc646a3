/*
 * Checks XMLParser.parseCategories on literal strings; Robolectric supplies the pull parser behind
 * android.util.Xml.
 */
package com.rallerel.apktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallerel.apktime.model.Item;
import com.rallerel.apktime.parser.XMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void readsEachItemAndLeavesMissingFieldsEmpty() {
        // The second item has its fields out of order and an unknown extra tag, so fields are
        // matched by tag name; the third item lacks cat.
        ArrayList<Item> items = XMLParser.parseCategories("<items>"
                + "<item><name>Kodi</name><cat>Media</cat><vers>0000</vers></item>"
                + "<item><cat>Media</cat><extra>x</extra><name>VLC</name></item>"
                + "<item><name>Lock</name><vers>1234</vers></item></items>");
        assertEquals(3, items.size());
        assertEquals("Kodi", items.get(0).getName());
        assertEquals("0000", items.get(0).getVers());
        assertEquals("VLC", items.get(1).getName());
        assertEquals("Media", items.get(1).getCat());
        assertEquals("", items.get(1).getVers());
        assertEquals("", items.get(2).getCat());
        assertEquals("1234", items.get(2).getVers());
    }

    @Test
    public void malformedOrEmptyInputGivesNoItems() {
        // Covers an empty string, text that is not XML, a truncated document, and a name holding a
        // child element, on which nextText fails; each must give an empty list.
        for (String input : new String[]{"", "not xml", "<items><item><name>Kodi", "<items><item><name>a<b/></name></item></items>"}) {
            assertTrue(input, XMLParser.parseCategories(input).isEmpty());
        }
    }
}
