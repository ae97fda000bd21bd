package com.lanteza.gocoder;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanteza.gocoder.broadcast.ConnectionSettings;

import java.util.ArrayList;
import java.util.Map;

/**
 * A saved connection target, stored as Gson JSON in its own preferences file and keyed by the
 * trimmed, lower-cased host address.
 */
public class HostConfig implements Comparable<HostConfig> {
    /**
     * Every entry in this preferences file is one serialised HostConfig, which getHostConfigs
     * relies on.
     */
    private static final String SHARED_PREFS_NAME = "WOWZA_GOCODER_HOST_CONFIGS";

    // Handle to the host for this instance
    private String mHostKey = null;

    // UTC timestamp when saved
    private long mSaved = 0;

    // Host address and port, e.g. 'streaming.example.com' and 1935
    private String mHostAddress = null;
    private int mPortNum = -1;

    // Application name, e.g. 'myapp'
    private String mAppName = null;

    // Stream name
    private String mStreamName = null;

    // User/password credentials for this host address
    private String mUsername = null;
    private String mPassword = null;

    public HostConfig() {

    }

    /**
     * Create a HostConfig instance using an existing ConnectionSettings instance and save it.
     */
    public static void saveConfig(Context context, ConnectionSettings connectionSettings) {
        // Null or blank host addresses are not saved, since the host address becomes the storage
        // key.
        if (connectionSettings.getHost() == null || connectionSettings.getHost().trim().length() == 0)
            return;

        HostConfig hostConfig = new HostConfig();
        hostConfig.setHostAddress(connectionSettings.getHost());
        hostConfig.setPortNumber(connectionSettings.getPort());
        hostConfig.setApplicationName(connectionSettings.getAppName());
        hostConfig.setStreamName(connectionSettings.getStreamName());
        hostConfig.setUsername(connectionSettings.getUsername());
        hostConfig.setPassword(connectionSettings.getPassword());
        hostConfig.save(context);
    }

    /**
     * Get a list containing all saved hosts.
     */
    public static ArrayList<HostConfig> getHostConfigs(Context context) {
        Gson gson = new Gson();
        SharedPreferences configs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> configMap = configs.getAll();
        ArrayList<HostConfig> result = new ArrayList<HostConfig>();

        // Values are cast to String because save only ever writes JSON strings into this file. The
        // list follows map order, not save time; sort it with compareTo for newest first.
        for (Map.Entry<String, ?> entry : configMap.entrySet()) {
            String json = (String) entry.getValue();
            HostConfig hostConfig = gson.fromJson(json, HostConfig.class);

            result.add(hostConfig);
        }

        return result;
    }

    /**
     * Get a saved host configuration if it exists, null otherwise.
     *
     * @param hostAddress A host address as one would type it into ConnectSettingsDialog, e.g. streaming.example.com
     * @return HostConfig or null
     */
    public static HostConfig getHostConfig(Context context, String hostAddress) {
        Gson gson = new Gson();
        SharedPreferences configs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Same normalisation as setHostAddress, so " Example.COM " finds the entry saved under
        // "example.com". hostAddress must not be null.
        String configJson = configs.getString(hostAddress.trim().toLowerCase(), null);
        HostConfig result = null;

        if (configJson != null) {
            result = gson.fromJson(configJson, HostConfig.class);
        }

        return result;
    }

    /**
     * Get the lookup key for this host
     */
    public String getHostKey() {
        return mHostKey;
    }

    /**
     * Get the UTC timestamp this configuration was saved
     */
    public long getSaved() {
        return mSaved;
    }

    /**
     * Get the host address string for this host configuration.
     */
    public String getHostAddress() {
        return mHostAddress;
    }

    /**
     * Set the host address for this configuration.
     */
    public void setHostAddress(String hostAddress) {
        // The key is the lower-cased form, so addresses that differ only in case share one entry
        // and overwrite each other. A null address throws.
        mHostAddress = hostAddress.trim();
        mHostKey = hostAddress.trim().toLowerCase();
    }

    /**
     * Get the port number configured for this host.
     */
    public int getPortNumber() {
        return mPortNum;
    }

    /**
     * Set the port number for this host.
     */
    public void setPortNumber(int portNum) {
        mPortNum = portNum;
    }

    /**
     * Get the application name for this host.
     */
    public String getApplicationName() {
        return mAppName;
    }

    /**
     * Set the application name for this host.
     */
    public void setApplicationName(String appName) {
        mAppName = appName;
    }

    /**
     * Get the stream name for this host.
     */
    public String getStreamName() {
        return mStreamName;
    }

    /**
     * Set the stream name for this host.
     */
    public void setStreamName(String streamName) {
        mStreamName = streamName;
    }

    /**
     * Get the username for this host.
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Set the username for this host.
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Get the password for this host.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set the password for this host.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public int compareTo(HostConfig that) {
        // Arguments are reversed so that a later save sorts first, giving newest-first order.
        return Long.compare(that.getSaved(), this.getSaved());
    }

    /**
     * Save this host configuration.
     */
    public void save(Context context) {
        Gson gson = new Gson();
        SharedPreferences configs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = configs.edit();

        // Stamped before serialising so the stored JSON carries this save time.
        mSaved = System.currentTimeMillis();
        // Replaces any earlier entry with the same key.
        prefsEditor.putString(this.getHostKey(), gson.toJson(this));
        // commit writes synchronously and blocks until the write finishes.
        prefsEditor.commit();
    }
}
