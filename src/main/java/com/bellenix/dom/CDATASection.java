/*
 * CDATA section node type, a kind of text node in this DOM.
 */
package com.bellenix.dom;

public interface CDATASection extends org.w3c.dom.CDATASection, Text {
}
