package com.bellenix.dom.imp;

/**
 * The org.w3c.dom.DOMException thrown by this implementation.
 */
public class DOMException extends org.w3c.dom.DOMException {

    public DOMException(short code, String message) {
	super(code, message);
    }
}
