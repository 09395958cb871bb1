/*
 * Attribute node type that is also read through a shared read-only view.
 */
package com.bellenix.dom;

public interface Attr extends org.w3c.dom.Attr, Node, SAttr {
}
