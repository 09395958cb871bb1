package com.bellenix.dom.events;

/**
 * Token that groups event listeners: the same listener registered in two groups is registered
 * twice.
 */
public interface EventGroup {
}
