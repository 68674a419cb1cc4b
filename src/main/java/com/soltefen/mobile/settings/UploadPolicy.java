/*
 * Turns the recordAndUploadPolicy setting into a numeric code through a fixed name-to-code table,
 * storing it in recordPolicy when applyConfiguration is called.
 */
package com.soltefen.mobile.settings;

import com.soltefen.mobile.AppInfo;

import java.util.HashMap;
import java.util.HashSet;

public final class UploadPolicy
implements QueryRule {
    /**
     * Filled once by the static block: "All" 0, "WiFi" 1, "RecordAllUploadWiFi" 2.
     */
    public static final HashMap POLICY_CODES = new HashMap();
    public Integer recordPolicy;
    public AppInfo policy;

    static {
        Object object = POLICY_CODES;
        String string = "All";
        Integer n = 0;
        ((HashMap)object).put(string, n);
        object = POLICY_CODES;
        string = "WiFi";
        Integer n1 = 1;
        Object object2 = n1;
        ((HashMap)object).put(string, object2);
        object = POLICY_CODES;
        string = "RecordAllUploadWiFi";
        int n2 = 2;
        Object object3 = n2;
        ((HashMap)object).put(string, object3);
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.DEFAULT_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration configuration2) {
        // A missing setting defaults to "All"; a name not in the table, such as "Cellular", also
        // ends up as 0, and a non-string value fails the cast.
        String string = (String)configuration2.getValue("All", "recordAndUploadPolicy");
        Integer n = (Integer)POLICY_CODES.get((Object)string);
        if (n != null) {
            n = Integer.valueOf(n);
        } else {
            n = 0;
        }
        this.recordPolicy = n;
    }
}
