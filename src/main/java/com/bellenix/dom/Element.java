package com.bellenix.dom;

import java.io.InputStream;

/**
 * Element with keyed access to children kept in a registered child order, and references resolved
 * through registered reference rules.
 */
public interface Element extends org.w3c.dom.Element, Node, SElement {

    /** The child whose key is key, at position from it (0 the first match, -1 the one before). */
    org.w3c.dom.Node getChild(String key, int position, boolean exact);

    /** The child whose key is key; if anyway, the nearest one after it. */
    org.w3c.dom.Node getChild(String key, boolean anyway);

    /** The child whose key is that of protoChild, at position from it. */
    org.w3c.dom.Node getChild(org.w3c.dom.Node protoChild, int position, boolean exact);

    String[] getKeyAttributes();

    String[] getKeyAttributes(String parentTag);

    /** The lower or upper child index for nodeName children whose attribute attrName is key. */
    int getLimit(String nodeName, String attrName, Object key, boolean lower);

    org.w3c.dom.Node getReference(String ref);

    org.w3c.dom.Node getReferenceParent(String ref);

    String[] getReferenceTypes(String ref);

    InputStream getResource();

    boolean hasChildOrder();

    boolean isKeyAttribute(String name);

    boolean isKeyAttribute(String name, String parentTag);

    void setResource(InputStream input);
}
