package com.soltefen.mobile.event2;

/**
 * A base interface to be implemented by all structures that holds session data.
 */
public interface EventIterable<Element extends SessionState> extends Iterable<Element> {

}
