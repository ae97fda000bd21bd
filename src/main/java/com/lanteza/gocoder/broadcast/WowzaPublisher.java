/*
 * Publishes encoded audio and video as a sink. start builds a WowzaClient from the shared
 * ConnectionSettings and blocks on a ConnectThread until the handshake ends. stop posts disconnect
 * status around a StopThread that closes the connection. Frame writes are ignored until
 * ConnectThread sets running, the write methods serialize their session use on lock, and status
 * travels as messages on the handler given to start.
 */
package com.lanteza.gocoder.broadcast;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;

import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.util.NalLengthReader;
import com.lanteza.gocoder.util.NalUnescaper;

public class WowzaPublisher implements AudioSink, VideoSink {
    static {
        // Loads the native wmstransport library once, at class initialization; a caught load
        // failure is logged and rethrown, which fails class initialization.
        try {
            System.loadLibrary("wmstransport");
        }
        catch(Exception e) {
            Log2.error("WowzaBroadcaster", "Failed to load native wmstransport library", e);
            throw new RuntimeException("Failed to load native wmstransport library", e);
        }
    }

    final String className = getClass().getName();

	/**
	 * Set only by ConnectThread after a successful handshake, and cleared by start and stop;
	 * writes return early while it is false.
	 */
	final AtomicBoolean running = new AtomicBoolean(false);
	
    private final Object lock = new Object();

    /**
     * Assigned in start, so stop must follow a start.
     */
    Handler handler = null;

    protected boolean stopRequested = false;

    WowzaClient session = null;
    private boolean flag = false;

    /**
     * Passed by reference to each WowzaClient, so a redirect during connect also changes the host
     * and port used by later starts.
     */
    ConnectionSettings settings = new ConnectionSettings();

    private MetaData metaData = new MetaData();

    public void setFlag(boolean f) {
        flag = f;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData newMetaData) {
        metaData = newMetaData;
    }

    public ConnectionSettings getSettings() {
    	return settings;
    }

    public WowzaPublisher(){
    	
    }

    @Override
    public void start(CaptureSettings captureSettings, Handler handler) {
    	
        this.handler = handler;
        
        stopRequested = false;

        // A new client per start means auth values and stream ids from an earlier session are not
        // carried over.
        session = new WowzaClient(settings, captureSettings);

        running.set(false);

        ConnectThread thread = new ConnectThread(this, className + ".startBroadcasting");

        thread.start();

        // start returns only after the connect attempt, including its one reconnect, has finished.
        // An interrupt is swallowed, and start then returns while the thread may still be running.
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void stop() {
		handler.sendMessage(handler.obtainMessage(BroadcastStatusHandler.STATUS_DISCONNECTING));
		
		// Cleared before the close, so frame writes that check it afterwards return early.
		running.set(false);
		
	    StopThread thread = new StopThread(this, className + ".stopBroadcasting");

	    thread.start();

	    try {
	        thread.join();
	    } catch (InterruptedException e) {
	    }
        
        handler.sendMessage(handler.obtainMessage(BroadcastStatusHandler.STATUS_DISCONNECTED));
    }

    @Override
    public void writeNalUnits(byte[] data, int dataLength) {
        if ((! running.get()) || data == null || dataLength == 0) {
            return;
        }

        // Copy and unescape nal units, then parse into sps/pps buffers
        final byte[] nalBuffer = new byte[dataLength];
        System.arraycopy(data, 0, nalBuffer, 0, dataLength);

        byte[] sps = null;

        ByteArrayBuffer pps = new ByteArrayBuffer(0);

        byte[] unescapedNals = NalUnescaper.unescape(nalBuffer, 0, nalBuffer.length);

        // Each NAL is read as a 4-byte length prefix plus that many bytes, so the type byte sits
        // at nalOffset + 4 and a negative length ends parsing. For example, a 14-byte buffer
        // holding a prefix of 10 and a type-7 NAL puts those 10 bytes in sps, and the loop ends at
        // offset 14. Only the first SPS is kept, while every PPS is appended without prefixes.
        for (int nalOffset = 0; nalOffset < unescapedNals.length; ) {
            // get the length of the current NAL
            int nalLength = NalLengthReader.readLength(unescapedNals, nalOffset, 4);
            if (nalLength < 0) {
                break;
            }

            int nalType = unescapedNals[nalOffset + 4] & 0x1F;
            switch (nalType) {
                case 7:
                    if (sps == null) {
                        sps = new byte[ nalLength ];
                        System.arraycopy(unescapedNals, nalOffset+4, sps, 0, nalLength);
                    }
                    break;
                case 8:
                    pps.append(unescapedNals, nalOffset+4, nalLength);
                    break;
            }
            nalOffset += nalLength + 4;
        }

        synchronized(lock) {
            session.setVideoNals(sps, pps.toByteArray());
        }
    }

    @Override
    public void writeVideoFrame(long timecode, byte[] data, int bytes) {
        if (! running.get()) {
            return;
        }

        int result = -1;

        try {
            synchronized(lock) {
                // Uses a 5000 ms socket timeout per frame; failures are only logged, so they
                // neither stop the broadcast nor reach listeners.
                result = session.sendVideoFrame(timecode, data, bytes, 5000);
                if (result != 0) {
                    Log2.error(className, "onVideoFrame", "sendNalWithTimecode failed");
                }
            }
        }
        catch (Exception e) {
            Log2.error(className, "onVideoFrame", "error occurred encoding video frame", e);
        }
    }

    @Override
    public void writeAudioFrame(long timecode, byte[] audioData, int bytes) {
        if (! running.get()) {
            return;
        }

        int result = -1;

        try {
            synchronized(lock) {
                result = session.sendAudioFrame(timecode, audioData, bytes, 5000);
                if (result != 0) {
                    Log2.error(className, "onAudioFrame", "sendAACWithTimecode failed");
                }
            }
        }
        catch (Exception e) {
            Log2.error(className, "onAudioFrame", "error processing audio", e);
        }
    }

    /**
     * Called only by ConnectThread, so metadata set after the handshake does not reach this
     * session.
     */
    final int prepareSession() {
        return session.prepareSession(getMetaData());
    }


}
