/*
 * Holds the shared form of a text node. register copies this instance into a new shared SText, and
 * cloneNode wraps the shared instance from getSNode in a new Text owned by the given document.
 */
package com.bellenix.dom.imp;

/**
Text is implementation private, represents the pimpl class for Text.

@see com.bellenix.dom.imp.Text
*/

class SText extends SData implements com.bellenix.dom.Text {
    public static final String CVSVersion = "$Id: Text.java,v 1.2 2000/02/04 17:40:07 devuser Exp $";

    SText (SText shared) {
	super(shared);
    }

    SText (String data) {
	super(data);
    }

    SNode cloneNode (org.w3c.dom.Document doc, boolean deep) {
	// The deep flag is not used here.
	return new Text((SText)getSNode(), doc);
    }

    public String getNodeName () {
	return "#text";
    }

    public short getNodeType () {
	return org.w3c.dom.Node.TEXT_NODE;
    }
    public Object register () {
	return new SText(this);
    }
    public org.w3c.dom.Text splitText (int offset) {
	throw new RuntimeException("Not implemented.");
    }
}
