/*
 * Turns an XML settings stream into a map from lowercased namespace to name/value pairs.
 * loadSettings closes the stream itself and returns null when the stream is null or when parsing
 * or reading fails. parse walks the direct children of the root element and keeps only setting
 * elements; skip moves past the subtree of each child.
 */
package com.amazon.whisperlink.port.platform;

import android.content.Context;
import android.util.Xml;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginSettingsParser {
    private static final String TAG = "PluginSettingsParser";
    private static final String TAG_ROOT = "whisperplay-component-settings";
    private static final String TAG_SETTING = "setting";
    private static final String ATTR_NAMESPACE = "namespace";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";

    /**
     * Namespace processing is turned off, so require is called with a null namespace.
     */
    private static final String NAME_SPACE = null; // we don't understand
    // namespaces

    public static Map<String, Map<String, String>> loadSettings(Context context,
            InputStream settingsStream) {

        Map<String, Map<String, String>> localSettings = null;
        if (settingsStream != null) {
            try {
                localSettings = parse(settingsStream);
            } catch (XmlPullParserException e) {
                Log.error(TAG, "Fail to parse settings file.", e);
            } catch (IOException e) {
                Log.error(TAG, "Error reading settings file", e);
            } finally {
                try {
                    settingsStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return localSettings;
    }

    private static Map<String, Map<String, String>> parse(InputStream in) throws IOException,
            XmlPullParserException {

        Map<String, Map<String, String>> localSettings = new HashMap<String, Map<String, String>>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        parser.nextTag();
        // Throws XmlPullParserException if the first element is not the root tag, and loadSettings
        // turns that into a null result.
        parser.require(XmlPullParser.START_TAG, NAME_SPACE, TAG_ROOT);

        // The loop stops at the root's end tag because skip always consumes each child through its
        // own end tag; text and other events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TAG_SETTING)) {
                String namespace = parser.getAttributeValue(null, ATTR_NAMESPACE);

                // A missing or empty namespace defaults to applocal; for example,
                // namespace="DeviceGlobal" is stored under "deviceglobal".
                if (StringUtil.isEmpty(namespace)) {
                    namespace = "applocal";
                }

                namespace = namespace.toLowerCase();
                Map<String, String> settings = localSettings.get(namespace);
                if (settings == null) {
                    settings = new HashMap<String, String>();
                    localSettings.put(namespace, settings);
                }

                // A repeated name in the same namespace overwrites the earlier value; a missing
                // name or value attribute is stored as a null key or value.
                settings.put(parser.getAttributeValue(null, ATTR_NAME),
                        parser.getAttributeValue(null, ATTR_VALUE));
                skip(parser);

            } else {
                skip(parser);
            }
        }

        return localSettings;
    }

    /**
     * Must be called on a START_TAG and returns positioned on the matching END_TAG by counting
     * depth. For <a><b/></a>: start a gives 1, start b gives 2, end b gives 1, end a gives 0.
     */
    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
