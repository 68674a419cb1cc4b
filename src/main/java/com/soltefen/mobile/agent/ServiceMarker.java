/*
 * Empty marker interface; it declares no methods, only a type to implement.
 */
package com.soltefen.mobile.agent;

public interface ServiceMarker {
}
