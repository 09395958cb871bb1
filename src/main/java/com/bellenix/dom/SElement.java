package com.bellenix.dom;

/**
 * Read-only view of an element.
 */
public interface SElement extends SNode {

    String getAttribute(String name);

    SAttr getAttributeSNode(String name);

    /**
     * The name of the first attribute after last (or from the start if last is null) that differs
     * between this element and other; null if there is none.
     */
    String getDifferentAttribute(String last, org.w3c.dom.Element other);

    /**
     * The index of the first child from next that differs from the children of other from
     * othernext, or -1 if there is none.
     */
    int getDifferentChild(int next, org.w3c.dom.Element other, int othernext);

    NamedSNodeMap getSAttributes();

    String getTagName();
}
