/*
 * Text node type that adds this DOM's document order and grouped listeners.
 */
package com.bellenix.dom;

public interface Text extends org.w3c.dom.Text, Node {
}
