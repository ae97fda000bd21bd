/*
 * Runs a publisher's connection handshake on its own thread while WowzaPublisher.start waits in
 * join. It posts STATUS_CONNECTING, then opens the socket, starts and prepares the native session,
 * and pumps flushMessages, readResponses and processSessionState until the stream leaves state 100
 * or a step fails. Success sets owner.running and posts STATUS_CONNECTED. Each failure posts
 * ERROR_CONNECTED_FAILED with text, and a result of 800 triggers one full reconnect that uses the
 * auth data or redirect target processSessionState stored.
 */
package com.lanteza.gocoder.broadcast;

import com.lanteza.gocoder.logging.Log2;

class ConnectThread extends Thread {
    final WowzaPublisher owner;

    ConnectThread(WowzaPublisher ownerObject, String name){
        super(name);

        owner = ownerObject;
    }

    public void run() {
        owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.STATUS_CONNECTING));

        int result = 0;
        int attempts = 0;
        // Loops only on result 800 (auth challenge or redirect), and gives up with an error at the
        // second such result.
        do {
            // A failed open returns -1, -3 or -100 and leaves owner.session set, with no socket.
            result = owner.session.openConnection();
            if (result != 200) {
                Log2.warn(owner.className, "openConnection", "Could not open connection to " + owner.settings.getHost() + ":" + owner.settings.getPort() + " (WowzaClient result: " + result + ")");
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "Could not open connection to  " + owner.settings.getHost() + ":" + owner.settings.getPort()));
                break;
            }

            result = owner.session.startSession();
            if (result != 200) {
                // startSession may already have created a native session, so it is closed before
                // the reference is dropped.
                owner.session.closeConnection();
                owner.session = null;
                Log2.warn(owner.className, "sessionSetup", "Could not start streaming session on " + owner.settings.getHost() + ":" + owner.settings.getPort() + " (WowzaClient result: " + result + ")");
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "Could not start streaming session on " + owner.settings.getHost() + ":" + owner.settings.getPort()));
                break;
            }

            // Pushes the video, audio and metadata configuration; returns 200 or -100.
            result = owner.prepareSession();
            if (result != 200) {
                owner.session.closeConnection();
                owner.session = null;
                Log2.warn(owner.className, "prepareSession", "Could not initialize streaming session on " + owner.settings.getHost() + ":" + owner.settings.getPort() + " (WowzaClient result: " + result + ")");
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "Could not initialize streaming session on " + owner.settings.getHost() + ":" + owner.settings.getPort()));
                break;
            }

            // now we need to block until the connection has been established with the server, or failure
            while ((owner.session.getStreamState() == 100) && (result == 200)) {
                // readResponses returns at once when no bytes are available, so this loop polls.
                // It exits as soon as any step returns something other than 200, including 800
                // from processSessionState.
                result = owner.session.flushMessages();
                if (result == 200) {
                    result = owner.session.readResponses();
                    if (result == 200) {
                        result = owner.session.processSessionState();
                        if (result == 800) {
                            // An 800 means processSessionState stored auth salt, challenge and
                            // opaque values (state 201) or rewrote host and port from a redirect
                            // (state 210). The connection is dropped so the next pass reconnects
                            // with them.
                            owner.session.closeConnection();
                            attempts++;
                        }
                    }
                }
            }

            // running is set before CONNECTED is posted, so frames written once listeners hear of
            // the connection are not dropped.
            if ((owner.session.getStreamState() == 200) && (result == 200)) {
                // successful connection; note that broadcasting is active now and notify listeners
                owner.running.set(true);
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.STATUS_CONNECTED));
                break;
            }

            // A second 800 is not retried; it is reported as an error below.
            if ((result == 800) && (attempts < 2))
            {
                // reattempt initialization after an authentication request or redirect
                continue;
            }
            else if (result == 400) {
                // processSessionState returns 400 for session state 220 and 401 for states 202 and
                // 203.
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "The connection attempt was rejected. Check your connection settings and try again."));
                break;
            }
            else if (result == 401) {
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "An authentication error occurred. Check your username and password settings and try again."));
                break;
            }
            else {
                // Reached for 900 from an unparsable redirect, for negative step results, and for
                // a 200 whose stream state left 100 for a value other than 200. It is also reached
                // for a second 800: the first 800 makes attempts 1, and continue re-tests attempts
                // < 2 and restarts at openConnection; a second 800 makes attempts 2 and skips the
                // retry branch.
                owner.handler.sendMessage(owner.handler.obtainMessage(BroadcastStatusHandler.ERROR_CONNECTED_FAILED, "An error occurred (" + result + ") connecting to " + owner.settings.getHost() + ":" + owner.settings.getPort()));
                break;
            }
        } while (attempts < 2);
    }
}
