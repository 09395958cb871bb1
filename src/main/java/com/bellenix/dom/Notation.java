/*
 * Notation node type that is also read through a shared read-only view.
 */
package com.bellenix.dom;

public interface Notation extends org.w3c.dom.Notation, Node, SNotation {
}
