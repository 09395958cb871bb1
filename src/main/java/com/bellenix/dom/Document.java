package com.bellenix.dom;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;

/**
 * Document that parses and writes XML, counts its event listeners and creates DTD content.
 */
public interface Document extends org.w3c.dom.Document, Node {

    org.w3c.dom.DocumentType createDocumentType(String name, String pubid, String sysid, String content);

    org.w3c.dom.Entity createEntity(String name);

    org.w3c.dom.Entity createEntity(String name, String pubid, String sysid, String notation);

    org.w3c.dom.Notation createNotation(String name, String pubid, String sysid);

    void decTotalListenerCount();

    /** The number of event listeners registered on the nodes of this document. */
    int getTotalListenerCount();

    void incTotalListenerCount();

    /** Parse an XML document into this (empty) document. */
    void parseXML(Reader reader, int parseOptions) throws ParseException;

    void parseXML(URL url, int parseOptions) throws ParseException, IOException;

    /** Parse one XML element, owned by this document but not inserted in it. */
    org.w3c.dom.Element parseXMLElement(Reader reader, int parseOptions) throws ParseException;

    org.w3c.dom.Element parseXMLElement(String element, int parseOptions) throws ParseException;

    org.w3c.dom.Element parseXMLElement(String element, URL baseURL, int parseOptions) throws ParseException;

    org.w3c.dom.Element parseXMLElement(URL url, int parseOptions) throws ParseException, IOException;

    /** Write this document as XML. */
    void writeXML(Writer writer, int options) throws IOException;
}
