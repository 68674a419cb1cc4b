package com.soltefen.mobile.settings;

import com.soltefen.mobile.AppInfo;

import java.util.HashSet;

/**
 * A condition on the device and session attributes (the configuration's device filter).
 */
public interface Filter {

    boolean matches(AppInfo appInfo, HashSet keys);
}
