/*
 * Comment node type that combines the standard comment with this DOM's Node.
 */
package com.bellenix.dom;

public interface Comment extends org.w3c.dom.Comment, Node {
}
