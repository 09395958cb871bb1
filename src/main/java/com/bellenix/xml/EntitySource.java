package com.bellenix.xml;

import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * A reader of XML text, with the URL that relative references in it are resolved against.
 */
public class EntitySource extends InputSource {

    /**
     * @param baseURL	The base URL; or null.
     * @param reader	The XML text.
     */
    public EntitySource(URL baseURL, Reader reader) {
	super(reader);
	if (baseURL != null)
	    setSystemId(baseURL.toExternalForm());
    }
}
