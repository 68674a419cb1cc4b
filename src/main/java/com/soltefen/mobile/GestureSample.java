package com.soltefen.mobile;

/**
 * The recorded form of a gesture, as events carry it.
 */
public interface GestureSample {
}
