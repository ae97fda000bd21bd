/*
 * Lazily loads app configuration from two asset files into one Properties object and caches it for
 * later calls. Keys from wowza.properties replace same-named keys from gocoder.properties.
 */
package com.lanteza.gocoder;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanteza.gocoder.logging.Log2;

import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
    private Properties properties = null;
    private final Context context;

    public AppProperties(Context context) {
        this.context = context;
    }

    public Properties getProperties() {
        // Cached once a Properties object exists, so the assets are read once per instance.
        if (this.properties != null) {
            return this.properties;
        }

        try {
            // Open the properties file
            AssetManager assetManager = this.context.getAssets();
            InputStream inputStream = assetManager.open("gocoder.properties");

            // Load app properties
            this.properties = new Properties();
            this.properties.load(inputStream);
            inputStream.close();

            // Extend with the properties from wowza.properties, also loaded from assets
            if ("wowza.properties".length() > 0) {
                inputStream = assetManager.open("wowza.properties");
                Properties wowzaProps = new Properties();

                wowzaProps.load(inputStream);
                inputStream.close();
                // putAll overwrites, so a key present in both files ends up with the
                // wowza.properties value.
                this.properties.putAll(wowzaProps);
            }
        } catch (Exception e) {
            // If gocoder.properties cannot be opened, properties stays null, null is returned and
            // the next call retries. A failure in the second file keeps the first file's keys.
            Log2.error("AssetsPropertyReader", "Unable to read properties", e);
        }

        return this.properties;
    }
}
