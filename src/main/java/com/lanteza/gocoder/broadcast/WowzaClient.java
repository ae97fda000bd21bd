/*
 * Drives one push-publish connection, using a TCP socket for bytes and a native PushPublishSession
 * for protocol state. The native session queues outgoing messages, which flushMessages writes to
 * the socket, and it parses the incoming bytes that readResponses feeds it. processSessionState
 * then turns the native session state into a result code. openConnection, startSession and
 * prepareSession must run before frames are sent, and sendVideoFrame and sendAudioFrame repeat the
 * flush, read and process cycle for each frame. Results use 200 for success, negative values for
 * local failures, and 400, 401, 800 or 900 from processSessionState.
 */
package com.lanteza.gocoder.broadcast;

import com.lanteza.android.jni.wmstransport.PushPublishSession;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.logging.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class WowzaClient {
    private final String className = getClass().getName();

    private Socket socket = null;

    private int streamId = -1;

    /**
     * Set by processSessionState on session state 201, then consumed and cleared by the next
     * startSession, so they apply to exactly one new session.
     */
    private String authChallenge = null;
    private String authOpaque = null;
    private String authSalt = null;
    /**
     * True between a successful newSession and closeConnection, so the native session is closed
     * and destroyed at most once.
     */
    private boolean sessionStarted = false;

    private PushPublishSession pushSession = new PushPublishSession();

    /**
     * Shared with the caller that passed it in, so host and port changes from parseRedirectUrl are
     * visible to that caller too.
     */
    private ConnectionSettings settings = null;

    private CaptureSettings broadcastConfig = null;

    public WowzaClient(ConnectionSettings connectionSettings, CaptureSettings broadcastConfig) {
        this.settings = connectionSettings;
        this.broadcastConfig = broadcastConfig;
    }

    public WowzaClient() {
        this(null, null);
    }

    public int openConnection() {
        int result = 200;

        // Returns 200 on success. It returns -1 when the host cannot be resolved, -3 on a timeout
        // or other I/O failure, and -100 for anything else. The 8000 ms timeout bounds the connect
        // and later reads until sendAndReceive replaces it.
        try {
            socket = new Socket();
            socket.setSoTimeout(8000);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(settings.getHost(), settings.getPort()), 8000);
        }
        catch (UnknownHostException e) {
            // UnknownHostException and SocketTimeoutException both extend IOException, so their
            // clauses must come before the IOException clause to be reached.
            socket = null;

            // unable to resolve host
            result = -1;
            Log2.error(className, "openConnection", "socket open unknown host exception (" + settings.getHost() + ":" + settings.getPort() + ")", e);
        }
        catch (SocketTimeoutException e) {
            socket = null;

            // unable to open socket
            Log2.error(className, "openConnection", "socket open timeout exception (" + settings.getHost() + ":" + settings.getPort() + ")", e);
            result = -3;
        }
        catch (IOException e) {
            socket = null;

            // unable to open socket
            Log2.error(className, "openConnection", "socket open i/o exception (" + settings.getHost() + ":" + settings.getPort() + ")", e);
            result = -3;
        }
        catch (Exception e) {
            socket = null;

            // unable to open socket
            result = -100;
            Log2.error(className, "openConnection", "unknown exception opening socket (" + settings.getHost() + ":" + settings.getPort() + ")", e);
        }

        return result;
    }

    public void closeConnection() {
        try {
            // The native session is closed before the socket. Because sessionStarted is cleared
            // first, a repeated call, or a call after a failure inside this block, skips the
            // native teardown.
            if (sessionStarted) {
                sessionStarted = false;
                pushSession.closeSession(0);  // ignore the result since we're closing anyway
                pushSession.destroySession();
            }

            sessionStarted = false;

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
        catch (Exception e) {
            Log2.error(className, "closeConnection", "socket close exception", e);
        }
    }

    public int startSession() {
        int result = 200;

        // Reset so that a failed newSession leaves no stream id from a previous session.
        streamId = -1;

        if (pushSession.newSession()) {
            // Set as soon as the native session exists, so closeConnection tears it down even when
            // a later step here fails.
            sessionStarted = true;

            setLogLevel(200);

            pushSession.setConnectionURL(settings.getUrl());

            if (settings.getUsername() != null) {
                pushSession.setAuthUserName(settings.getUsername());
            }

            if (settings.getPassword() != null) {
                pushSession.setAuthPassword(settings.getPassword());
            }

            // Values stored by processSessionState are handed over once and cleared, so a later
            // session gets them only if they are stored again.
            if (authSalt != null)  {
                pushSession.setAuthSalt(authSalt);
                authSalt = null;
            }

            if (authChallenge != null)  {
                pushSession.setAuthChallenge(authChallenge);
                authChallenge = null;
            }

            if (authOpaque != null)  {
                pushSession.setAuthOpaque(authOpaque);
                authOpaque = null;
            }

            // The stream name is set only on a valid stream id. Otherwise -100 is returned while
            // the native session stays started.
            streamId = pushSession.addStream();
            if (streamId >= 0) {
                pushSession.streamSetDstStreamName(streamId, settings.getStreamName());
            }
            else {
                result = -100;
            }
        }
        else {
            result = -100;
        }

        return result;
    }

    public void setLogLevel(int level) {
        pushSession.setLogLevel(level);
    }

    /**
     * ConnectThread waits while this is 100 and treats 200 as connected.
     */
    public int getStreamState() {
        return pushSession.streamGetState(streamId);
    }

    public void configureVideo() {
        pushSession.streamSetVideoCodecId(streamId, 7 /* H.264 */);

        // Frame size and display size both come from the capture width and height. The video
        // bitrate is multiplied by 1000 while the audio bitrate is passed unchanged, so 1500
        // becomes 1500000 here.
        pushSession.streamSetVideoFrameSize(streamId, broadcastConfig.getVideoWidth(), broadcastConfig.getVideoHeight());
        pushSession.streamSetVideoDisplaySize(streamId, broadcastConfig.getVideoWidth(), broadcastConfig.getVideoHeight());
        pushSession.streamSetVideoFrameRate(streamId, broadcastConfig.getVideoFrameRate());
        pushSession.streamSetVideoDataRate(streamId, broadcastConfig.getVideoBitrate() * 1000);
    }

    public void setVideoNals(byte[] sps, byte[] pps) {
        // sps is skipped when null and pps when empty; pps itself must not be null, since its
        // length is read.
        if (null != sps) {
            pushSession.streamSetVideoNALSPS(streamId, sps, sps.length);
        }

        if (pps.length > 0) {
            pushSession.streamSetVideoNALPPS(streamId, pps, pps.length);
        }
    }

    public void configureAudio() {
        pushSession.streamSetAudioCodecId(streamId, 10 /* AAC */);

        pushSession.streamSetAudioAACObjectType(streamId, 2 /* AAC LC */);

        pushSession.streamSetAudioChannels(streamId, broadcastConfig.getAudioChannels());

        pushSession.streamSetAudioSampleRate(streamId, broadcastConfig.getAudioSampleRate());

        pushSession.streamSetAudioDataRate(streamId, broadcastConfig.getAudioBitrate());
    }

    /**
     * Requires broadcastConfig and a non-null metaData. A native prepare result of 0 maps to 200,
     * and anything else maps to -100.
     */
    public int prepareSession(MetaData metaData)
    {
        int result = 200;

        configureVideo();
        configureAudio();

        if (metaData.getLength() > 0) {
            pushSession.streamSetOnMetaDataExtra(streamId, metaData.getData());
        }

        result = (pushSession.prepareSession() == 0) ? 200 : -100;

        return result;
    }

    /**
     * Writes the native outgoing queue to the socket until getMessagesToWriteLen reports 0,
     * acknowledging each write with incrementMessageBytesWritten. A nonzero acknowledgement logs
     * and clears the native error and returns -4, as does any exception, including one from a null
     * socket.
     */
    public int flushMessages() {
        int result = 200;

        try {
            OutputStream ostream = socket.getOutputStream();

            int msgLen = pushSession.getMessagesToWriteLen();
            while ((msgLen > 0) && (result == 200)) {
                ostream.write(pushSession.getMessagesToWrite(), 0, msgLen);

                int incrementResult = pushSession.incrementMessageBytesWritten(msgLen);
                if (incrementResult != 0) {
                    if (pushSession.getSessionError() != 0) {
                        Log2.error(className, "write", pushSession.getSessionErrorDescription());
                    }

                    pushSession.clearError();
                    result = -4;
                } else {
                    msgLen = pushSession.getMessagesToWriteLen();
                }
            }
        }
        catch (Exception e)
        {
            Log2.error(className, "write", "socket write exception", e);
            result = -4;
        }

        return result;
    }

    /**
     * Feeds whatever the socket has ready into the native parser without blocking: the loop runs
     * only while available() reports bytes, so an idle socket returns 200 at once. Each pass
     * allocates a buffer of the native input size and reads at most that many bytes. A parse
     * failure or end of stream gives -5, a buffer size of 0 or less gives -1000, and an exception
     * gives -5.
     */
    public int readResponses() {
        int result = 200;

        try {
            InputStream istream = socket.getInputStream();

            int numBytes = -1;
            do {
                numBytes = istream.available();

                // read data from input stream if present
                if (numBytes > 0) {
                    int bufSize = pushSession.getInputBufferSize();
                    byte[] inputBuffer = new byte[bufSize];
                    if ((inputBuffer != null) && (bufSize > 0))
                    {
                        numBytes = istream.read(inputBuffer, 0, bufSize);
                        if (numBytes > 0) {
                            pushSession.setInputBuffer(inputBuffer, numBytes);

                            if (pushSession.readParseBytes(numBytes) != 0) {
                                if (pushSession.getSessionError() != 0) {
                                    Log2.error(className, "read", pushSession.getSessionErrorDescription());
                                }

                                pushSession.clearError();
                                result = -5;
                            }
                        } else if (numBytes < 0) {
                            // End of stream reached. Break out of loop and return error result
                            Log2.error(className, "Socket read error: bytes read returned as " + numBytes);
                            result = -5;
                        }
                    }
                    else
                    {
                        result = -1000;     // no usable input buffer size
                    }
                }
            }
            while ((numBytes > 0) && (result == 200));
        }
        catch (Exception e)
        {
            Log2.error(className, "read", "socket read exception", e);
            result = -5;
        }

        return result;
        
    }

    /**
     * The result starts at 800, so state 201 and a redirect whose URL parses both report 800,
     * which ConnectThread retries once. States 202 and 203 give 401, 220 gives 400, an unparsable
     * redirect gives 900, and any other state gives 200.
     */
    public int processSessionState() {
        int result = 800;

        // Any pending native error is logged and cleared before the state is read, so a later call
        // does not report it again.
        if (pushSession.getSessionError() != 0) {
            Log2.error(className, "process", pushSession.getSessionErrorDescription());
        }
        pushSession.clearError();

        // check for session errors
        int sessionState = pushSession.getSessionState();
        if (sessionState == 201) // authentication requested
        {
            // Each value is read with a limit of 512 and kept for the next startSession.
            authSalt = pushSession.getAuthSalt(512);
            authChallenge = pushSession.getAuthChallenge(512);
            authOpaque = pushSession.getAuthOpaque(512);
        }
        else if (sessionState == 202)
        {
            result = 401;
        }
        else if (sessionState == 220)
        {
            result = 400;
        }
        else if (sessionState == 203)
        {
            result = 401;
        }
        else if (sessionState == 210) // redirect
        {
            StringBuffer buffer = new StringBuffer();
            pushSession.getRedirectURL(buffer, 1024);

            if (! parseRedirectUrl(buffer.toString())) {
                result = 900;
            }
        }
        else
        {
            result = 200;
        }

        return result;
    }

    /**
     * Even when adding the frame fails, sendAndReceive still runs, so the return value reflects
     * only the exchange with the server.
     */
    public int sendVideoFrame(long timecode, byte[] nalUnits, int dataLength, int timeout) {
        // create a video frame from the data
        int videoFrameType = getNalPriority(nalUnits);
        int videoFrameResult = pushSession.streamAddVideoFrame(streamId, timecode, timecode, videoFrameType, nalUnits, dataLength);
        if (videoFrameResult != 0) {
            Log2.error(className, "sendNalWithTimecode", "streamAddVideoFrame returned " + videoFrameResult);
        }

        return sendAndReceive(timeout);
    }

    public int sendAudioFrame(long audioTimeMillis, byte[] audioData, int dataLength, int timeout) {
        // add the audio frame to the stream
        int audioResult = pushSession.streamAddAudioFrame(streamId, audioTimeMillis, audioData, dataLength);
        if (audioResult != 0) {
            Log2.error(className, "sendAACWithTimecode", "streamAddAudioFrame returned " + audioResult);
        }

        return sendAndReceive(timeout);
    }

    /**
     * Assigns a frame type based on the nal unit type
     * @param nalUnits nal units
     * @return frame type of nal units
     */
    private int getNalPriority(byte[] nalUnits) {
        // Reads the byte after a 4-byte length prefix and keeps its low five bits: 0x65 gives 5,
        // mapped to 1, and 0x41 gives 1, mapped to 2. The array must hold at least five bytes.
        int nal_unit_type = nalUnits[4] & 0x1f;

        int videoFrameType = 2; // (P-Frame)
        switch (nal_unit_type) {
            case 5:
                videoFrameType = 1; // (I-Frame)
                break;
        }

        return videoFrameType;
    }

    /**
     * Applies the caller's timeout to the socket, replacing the 8000 ms set at open, then runs
     * flush, read and process. Only a final 200 becomes 0, so an 800 or 401 from
     * processSessionState during streaming also yields -1.
     */
    private int sendAndReceive(int timeout) {
        int result = 200;

        try {
            socket.setSoTimeout(timeout);
            result = flushMessages();
            if (result == 200) {
                result = readResponses();
                if (result == 200) {
                    result = processSessionState();
                } else {
                    Log2.error(className, "writeNalOrAAC error result: " + result);
                }
            }
        }
        catch (Exception e) {
            Log2.error(className, "Socket set timeout error", e);
            result = -4;
        }

        // 0=success, -1=failure
        return (result == 200) ? 0 : -1;
    }

    /**
     * Copies only host and port from the redirect into the shared settings, using 1935, the
     * ConnectionSettings default, when the URL names no port. getUrl picks up the new host at the
     * next startSession.
     */
    private boolean parseRedirectUrl(String redirectUrl) {
        boolean result = true;

        try {
            URL redirect_url = new URL(redirectUrl);

            settings.setHost(redirect_url.getHost());
            settings.setPort((redirect_url.getPort() == -1) ? 1935 : redirect_url.getPort());
        } catch (MalformedURLException e) {
            result = false;
            Log2.error(className, "parseConnectionURL", "malformed redirect url", e);
        } catch (Exception e) {
            result = false;
            Log2.error(className, "parseConnectionURL", "exception parsing redirect url", e);
        }

        return result;
    }
}
