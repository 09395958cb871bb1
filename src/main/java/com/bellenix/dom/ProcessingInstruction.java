/*
 * Processing instruction node type that adds this DOM's document order and grouped listeners.
 */
package com.bellenix.dom;

public interface ProcessingInstruction extends org.w3c.dom.ProcessingInstruction, Node {
}
