/*
 * Pulls query parameters out of URLs, either as an ordered, URL-decoded name-to-value map from a
 * string or as the raw bytes of one parameter's value from a byte array, capped at a given length.
 */
package com.soltefen.mobile.util;

import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;

public final class UrlParams {

    public static final Logger logger = LoggerFactory.getLogger(UrlParams.class);

    public static final byte[] AMPERSAND = {'&'};

    /**
     * The display name of UTF-8 is passed to URLDecoder as the encoding name.
     */
    public static final String UTF8_NAME = Charset.forName("UTF-8").displayName();

    public static LinkedHashMap<String, String> parseQuery(String query) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        int qMarkIdx = query.indexOf('?');
        // Only a '?' after the first character cuts the prefix, so "?a=1" yields the key "?a".
        if (qMarkIdx > 0) {
            query = query.substring(qMarkIdx + 1);
        }
        if (!query.contains("=")) {
            return result;
        }
        for (String pair : query.split("&")) {
            // Pairs with an empty name, empty value or a second '=' are dropped, e.g. "a=", "=b"
            // and "a=b=c"; a repeated name overwrites its value but keeps its first position.
            String [] split = pair.split("=");
            try {
                if (split.length == 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    split[0] = split[0].replace("&", "");
                    split[1] = split[1].replace("&", "");
                    if(!TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                        result.put(URLDecoder.decode(split[0], UTF8_NAME), URLDecoder.decode(split[1], UTF8_NAME));
                    }
                }
            }catch (Exception e){
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException; that
                // pair is logged and skipped, the others still parsed.
                logger.logException('e',"failed to parse pair=%s",e,pair);
            }
        }
        return result;
    }

    public static byte[] firstValueBytes(byte[]url , byte [] param  , int maxValueLength) {
        // The first occurrence of param anywhere in url is used; a param longer than url gives -1
        // here.
        int paramIndex  = ByteArrayUtils.indexOf(url,param, 0 , url.length);
        int valueStart = paramIndex + param.length;
        // No match, or a match ending at the last byte, gives an empty array.
        if(paramIndex < 0 || valueStart >= url.length){
            return new byte[0];
        }
        byte[] value = new byte[0];

            // The value starts one byte after the match, e.g. url "a=1&b=22" with param "b"
            // matches at 4, skips the '=' at 5 and copies up to the end, giving "22".
            if(url.length  > valueStart +1){
                int valueEnd = ByteArrayUtils.indexOf(url,AMPERSAND, valueStart, url.length);
                if(valueEnd == -1 ) valueEnd = url.length;
                if(valueEnd > valueStart) {
                    value = Arrays.copyOfRange(url, valueStart + 1, valueEnd);
                }
            }
        if(value.length > 0){
            // Longer values are cut to their first maxValueLength bytes, e.g. "22" with limit 1
            // becomes "2".
            if(value.length > maxValueLength){
                return Arrays.copyOfRange(value,0,maxValueLength);
            }
            return value;
        }
        return new byte[0];
    }

}
