/*
 * Mutable holder for one publisher's server endpoint, application, stream name and credentials.
 * WowzaClient reads it to open the socket and build the session, and rewrites host and port in
 * place when the server redirects.
 */
package com.lanteza.gocoder.broadcast;

public class ConnectionSettings {
    private String host = null;
    private int port = 1935;
    private boolean secure = false;
    private String appName = "live";
    private String streamName = "myStream";
    private String username = null;
    private String password = null;


    /**
     * Built from the secure flag, host and appName only. The port goes to the socket and the
     * stream name to the native stream, separately from this URL.
     */
    public String getUrl() {
        return (secure ? "wowzs://" : "wowz://") + host + "/" + appName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
