/*
 * Holds two static members, a class logger and a raw list named sources that starts as null.
 */
package com.soltefen.mobile.cookies;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;

public final class CookieState {

    public static final Logger logger = LoggerFactory.getLogger(CookieState.class);
    public static ArrayList sources;
}
