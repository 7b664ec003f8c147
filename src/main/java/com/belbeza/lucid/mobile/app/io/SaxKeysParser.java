/*
 * Reads keys.xml in a single SAX pass. Each key element, wherever it sits, becomes a Key that is
 * added to Keys in document order. Parser errors, parser setup errors and number errors are all
 * rethrown as IOException, and the stream is closed in every case.
 */
package com.belbeza.lucid.mobile.app.io;

import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses keys.xml: a keys element holding one key element per key, its settings as attributes,
 * e.g. {@code <key id="1" name="garden_pests" version="1" title="Garden Pests" matching_type="0"/>}.
 */
public class SaxKeysParser implements KeysParser {

    @Override
    public Keys parseKeys(InputStream is) throws IOException {
        final Keys keys = new Keys();
        try {
            // Only start tags are handled, so text and other elements are ignored. A key element
            // is matched by its qualified name.
            SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    if ("key".equals(qName)) {
                        keys.addKey(parseKey(attrs));
                    }
                }
            });
        } catch (SAXException | ParserConfigurationException | NumberFormatException e) {
            throw new IOException("invalid keys.xml: " + e.getMessage(), e);
        } finally {
            // The stream is closed even when parsing fails, so callers cannot read it afterwards.
            is.close();
        }
        return keys;
    }

    private Key parseKey(Attributes attrs) {
        Key key = new Key();
        // id and version are required, because parseInt of an absent value throws.
        key.setId(Integer.parseInt(attrs.getValue("id")));
        key.setName(attrs.getValue("name"));
        key.setVersion(Integer.parseInt(attrs.getValue("version")));
        key.setTitle(attrs.getValue("title"));
        // String attributes that are left out stay null.
        key.setMediaPath(attrs.getValue("media_path"));
        key.setAboutPage(attrs.getValue("about_page"));
        key.setHowToPage(attrs.getValue("howto_page"));
        String value = attrs.getValue("allow_misints");
        // An absent option stays null, so Key falls back to the player's default. Boolean.valueOf
        // gives true only for "true", ignoring case.
        key.setAllowMisints(value != null ? Boolean.valueOf(value) : null);
        value = attrs.getValue("retain_uncerts");
        key.setRetainUncerts(value != null ? Boolean.valueOf(value) : null);
        value = attrs.getValue("matching_type");
        // Byte.valueOf accepts -128 to 127. For example, "0" gives 0 and "300" throws.
        key.setMatchingType(value != null ? Byte.valueOf(value) : null);
        key.setEnableAbout(flag(attrs, "enable_about"));
        key.setEnableBest(flag(attrs, "enable_best"));
        key.setEnableDifferences(flag(attrs, "enable_differences"));
        key.setEnableHowto(flag(attrs, "enable_howto"));
        key.setEnableReporting(flag(attrs, "enable_reporting"));
        return key;
    }

    /**
     * An absent flag is true.
     */
    private boolean flag(Attributes attrs, String name) {
        String value = attrs.getValue(name);
        // A value that is present but not "true" (ignoring case), such as "no", gives false.
        return value == null || Boolean.parseBoolean(value);
    }
}
