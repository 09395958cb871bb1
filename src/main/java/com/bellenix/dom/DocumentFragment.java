/*
 * Document fragment node type that adds this DOM's document order and grouped listeners.
 */
package com.bellenix.dom;

public interface DocumentFragment extends org.w3c.dom.DocumentFragment, Node {
}
