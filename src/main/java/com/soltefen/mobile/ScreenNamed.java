package com.soltefen.mobile;

/**
 * Implemented by an activity that names its screen itself.
 */
public interface ScreenNamed {
    String getScreenName();
}
