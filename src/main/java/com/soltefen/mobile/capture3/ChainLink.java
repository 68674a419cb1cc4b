/*
 * Marker type for one link in a handler chain; it declares no members.
 */
package com.soltefen.mobile.capture3;

public interface ChainLink {

}
