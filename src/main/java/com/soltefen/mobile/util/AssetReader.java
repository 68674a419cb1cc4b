/*
 * Reads a whole file from the application's assets into a String. It returns null instead of
 * throwing when the name is empty, the application was null, or opening or reading the asset
 * fails.
 */
package com.soltefen.mobile.util;

import android.app.Application;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * read file as string from assets folder
 */
public final class AssetReader {

    public static final Logger logger = LoggerFactory.getLogger(AssetReader.class);
    public AssetManager assetManager;


    public AssetReader(Application application) {
        if (application != null) {
            assetManager = application.getAssets();
        }
    }

    /**
     * read file as string from assets folder
     */
    public String readAsset(String assetName) {
        String json = null;
        if (TextUtils.isEmpty(assetName)) {
            logger.log('s', "Ask to read from assets empty file name");
            return json;
        }
        if (assetManager == null) {
            logger.log('s', "assetManager is null");
            return json;
        }

        // try-with-resources closes the asset stream even when reading throws.
        try (InputStream is = assetManager.open(assetName)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1, so a file of any size is gathered in memory
            // before decoding.
            for (int read; (read = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            // Decodes with the platform default charset, which is UTF-8 on Android.
            json = new String(out.toByteArray());
        } catch (IOException ex) {
            // json stays null here; assetName fills the format and ex is passed after it.
            logger.log('s', "failed to read file %s ",assetName, ex);
        }
        return json;
    }

}
