/*
 * Declares a ratio value together with a mode value.
 */
package com.soltefen.mobile.settings;

public interface RatioProvider {

     int getRatio();
     int getMode();
}
