/*
 * Coordinates one broadcast session: start and stop forward to a SinkGroup, which passes the
 * capture settings and the shared status handler to every added sink. Sinks report progress by
 * posting messages to that BroadcastStatusHandler, which calls back into notifyListeners or
 * notifyError here to reach the registered StatusListeners. Callers feed media through the group
 * returned by getSink. A sink added after start is not started until the next start.
 */
package com.lanteza.gocoder.broadcast;

import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.logging.Log2;

import java.util.ArrayList;

public class BroadcastManager {
    private final String className = getClass().getName();

    private final Object lock = new Object();

    private SinkGroup sinkGroup = new SinkGroup();

    private ArrayList<StatusListener> listeners = new ArrayList<>();

    private boolean running = false;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this manager, and status callbacks run on that thread.
     */
    private BroadcastStatusHandler handler = new BroadcastStatusHandler(this);

    private long startTime = 0;
    private long stopTime = 0;

    public BroadcastManager() {

    }

    public BroadcastSink getSink() {
        return sinkGroup;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Holds this object's monitor for the whole start, which includes each publisher's blocking
     * connect, so notifyListeners and notifyError, also synchronized, wait until it returns.
     */
    public synchronized void start(CaptureSettings settings) {
        synchronized(lock){
            try {
                // running is set only after every sink's start has returned, and a publisher's
                // connection failure does not throw, so running can be true while listeners are
                // told the connect failed. If a sink throws, the catch logs it and running,
                // startTime and stopTime keep their previous values.
                sinkGroup.start(settings, handler);
                running = true;
                startTime = System.currentTimeMillis();
                stopTime = 0;
                Log2.logEvent("BROADCAST_SESSION_STARTED");
            } catch (Exception ex) {
                Log2.error(className, "BROADCAST_SESSION_START_FAILURE", "Exception occurred starting broadcast session", ex);
            }
        }
    }

    public synchronized void stop() {
        synchronized(lock) {
            // Cleared before the sinks are stopped, and stopTime is set in finally so it is
            // recorded even when a sink's stop throws.
            running = false;

            try {
                sinkGroup.stop();
                Log2.logEvent("BROADCAST_SESSION_STOPPED");
            } catch (Exception ex) {
                Log2.error(className, "BROADCAST_SESSION_STOP_FAILURE", "Exception occurred stopping broadcast session", ex);
            } finally {
                stopTime = System.currentTimeMillis();
            }
        }
    }

    public synchronized void addListener(StatusListener listener) {
        // indexOf compares with equals, so a listener equal to one already added is ignored.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public synchronized void addSink(BroadcastSink newSink) {
        sinkGroup.addSink(newSink);
    }

    synchronized void notifyListeners(int event) {
        // Event codes outside the four status constants match no case and notify nobody.
        switch (event) {
            case BroadcastStatusHandler.STATUS_CONNECTING:
                for (StatusListener listener : listeners) {
                    listener.onConnecting();
                }
                break;
            
            case BroadcastStatusHandler.STATUS_CONNECTED:
                for (StatusListener listener : listeners) {
                    listener.onConnected();
                }
                break;

            case BroadcastStatusHandler.STATUS_DISCONNECTING:
                for (StatusListener listener : listeners) {
                    listener.onDisconnecting();
                }
                break;
                
            case BroadcastStatusHandler.STATUS_DISCONNECTED:
                for (StatusListener listener : listeners) {
                    listener.onDisconnected();
                }
                break;
        }
    }

    final synchronized void notifyError(int eventId, String errorMessage) {
        for (StatusListener listener: listeners) {
            listener.onError(eventId, errorMessage);
        }
    }
}
