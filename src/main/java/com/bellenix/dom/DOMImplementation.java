package com.bellenix.dom;

/**
 * DOMImplementation with XML documents, DTD internal subsets and document rules.
 */
public interface DOMImplementation extends org.w3c.dom.DOMImplementation {

    org.w3c.dom.DocumentType createDocumentType(String qualifiedName, String publicId,
                                                String systemId, String internalSubset);

    org.w3c.dom.Document createXMLDocument();

    org.w3c.dom.Document createXMLDocument(String type, String pubid, String sysid, String intsubset);

    /** Register a rule of type "ChildOrder", "Reference" or "Resource". */
    void registerRule(String type, String rule);

    void registryStatistics();
}
