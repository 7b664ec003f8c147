/*
 * Declares reading a Keys list from an input stream, which SaxKeysParser implements with a SAX
 * parser.
 */
package com.belbeza.lucid.mobile.app.io;

import com.belbeza.lucid.mobile.app.model.Keys;

import java.io.IOException;
import java.io.InputStream;

public interface KeysParser {

    /**
     * Reads the key list of keys.xml; a stream that is not such a list gives an IOException.
     */
    Keys parseKeys(InputStream is) throws IOException;
}
