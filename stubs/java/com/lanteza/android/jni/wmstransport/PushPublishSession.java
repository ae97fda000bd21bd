// Stand-in for the native publish-session library: a plain Java push publish session that builds
// the bytes to send to the stand-in streaming server (stubs.server.StreamingServer) and parses its
// replies. It does no socket I/O itself.
package com.lanteza.android.jni.wmstransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A push publish session. Every message is 1 type byte, a 4-byte big-endian payload length and
 * the payload, written with DataOutputStream.
 */
public class PushPublishSession {
    // client to server
    static final int MSG_CONNECT = 1;
    static final int MSG_PUBLISH = 2;
    static final int MSG_SPS = 3;
    static final int MSG_PPS = 4;
    static final int MSG_VIDEO = 5;
    static final int MSG_AUDIO = 6;
    static final int MSG_CLOSE = 7;
    // server to client
    static final int MSG_ACCEPT = 101;
    static final int MSG_CHALLENGE = 102;
    static final int MSG_REFUSED = 103;
    static final int MSG_REDIRECT = 104;
    static final int MSG_REJECT = 105;

    static final int ERROR_NO_SESSION = 1;
    static final int ERROR_WRITE_COUNT = 2;
    static final int ERROR_MALFORMED = 3;
    static final int ERROR_REFUSED = 4;

    private static final int INPUT_BUFFER_SIZE = 8192;
    private static final int MAX_INPUT_PAYLOAD = 65536;

    /** Settings and state of one stream. */
    private static class Stream {
        String name = "";
        int state = 0;
        int videoCodec;
        int frameWidth;
        int frameHeight;
        int displayWidth;
        int displayHeight;
        int frameRate;
        int videoDataRate;
        int audioCodec;
        int aacObjectType;
        int audioChannels;
        int audioSampleRate;
        int audioDataRate;
        byte[] metaData = new byte[0];
    }

    private boolean active = false;
    private String url = "";
    private String userName = null;
    private String password = null;
    private String salt = null;
    private String challenge = null;
    private String opaque = null;
    private String redirectUrl = null;
    private int sessionState = 0;
    private int error = 0;
    private String errorDescription = "";
    private final List<Stream> streams = new ArrayList<>();

    private byte[] output = new byte[0];
    private int outputLen = 0;

    private byte[] handedInput = null;
    private int handedInputLen = 0;
    private byte[] input = new byte[0];
    private int inputLen = 0;

    public PushPublishSession() {
    }

    /** Starts a fresh session, dropping everything from an earlier one. */
    public boolean newSession() {
        reset();
        active = true;
        return true;
    }

    /** The session writes no log, so the level is not kept. */
    public void setLogLevel(int level) {
    }

    public void setConnectionURL(String url) {
        this.url = (url == null) ? "" : url;
    }

    public void setAuthUserName(String userName) {
        this.userName = userName;
    }

    public void setAuthPassword(String password) {
        this.password = password;
    }

    public void setAuthSalt(String salt) {
        this.salt = salt;
    }

    public void setAuthChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setAuthOpaque(String opaque) {
        this.opaque = opaque;
    }

    /** Adds a stream and returns its id, or -1 when there is no session. */
    public int addStream() {
        if (!active) {
            return -1;
        }
        streams.add(new Stream());
        return streams.size() - 1;
    }

    public void streamSetDstStreamName(int streamId, String name) {
        Stream s = stream(streamId);
        if (s != null) {
            s.name = (name == null) ? "" : name;
        }
    }

    /** 0 added, 100 connecting, 200 accepted, -1 unknown stream. */
    public int streamGetState(int streamId) {
        Stream s = stream(streamId);
        return (s == null) ? -1 : s.state;
    }

    public void streamSetVideoCodecId(int streamId, int codec) {
        Stream s = stream(streamId);
        if (s != null) {
            s.videoCodec = codec;
        }
    }

    public void streamSetVideoFrameSize(int streamId, int width, int height) {
        Stream s = stream(streamId);
        if (s != null) {
            s.frameWidth = width;
            s.frameHeight = height;
        }
    }

    public void streamSetVideoDisplaySize(int streamId, int width, int height) {
        Stream s = stream(streamId);
        if (s != null) {
            s.displayWidth = width;
            s.displayHeight = height;
        }
    }

    public void streamSetVideoFrameRate(int streamId, int fps) {
        Stream s = stream(streamId);
        if (s != null) {
            s.frameRate = fps;
        }
    }

    public void streamSetVideoDataRate(int streamId, int bitsPerSecond) {
        Stream s = stream(streamId);
        if (s != null) {
            s.videoDataRate = bitsPerSecond;
        }
    }

    /** Queues an SPS message with the first len bytes of sps. */
    public void streamSetVideoNALSPS(int streamId, byte[] sps, int len) {
        queueNal(MSG_SPS, streamId, sps, len);
    }

    /** Queues a PPS message with the first len bytes of pps. */
    public void streamSetVideoNALPPS(int streamId, byte[] pps, int len) {
        queueNal(MSG_PPS, streamId, pps, len);
    }

    public void streamSetAudioCodecId(int streamId, int codec) {
        Stream s = stream(streamId);
        if (s != null) {
            s.audioCodec = codec;
        }
    }

    public void streamSetAudioAACObjectType(int streamId, int type) {
        Stream s = stream(streamId);
        if (s != null) {
            s.aacObjectType = type;
        }
    }

    public void streamSetAudioChannels(int streamId, int channels) {
        Stream s = stream(streamId);
        if (s != null) {
            s.audioChannels = channels;
        }
    }

    public void streamSetAudioSampleRate(int streamId, int rate) {
        Stream s = stream(streamId);
        if (s != null) {
            s.audioSampleRate = rate;
        }
    }

    public void streamSetAudioDataRate(int streamId, int bitsPerSecond) {
        Stream s = stream(streamId);
        if (s != null) {
            s.audioDataRate = bitsPerSecond;
        }
    }

    public void streamSetOnMetaDataExtra(int streamId, byte[] data) {
        Stream s = stream(streamId);
        if (s != null) {
            s.metaData = (data == null) ? new byte[0] : data.clone();
        }
    }

    /**
     * Queues the connect message and one publish message per stream. Returns 0, or non-zero when
     * there is no session or no stream.
     */
    public int prepareSession() {
        if (!active || streams.isEmpty()) {
            setError(ERROR_NO_SESSION, "prepareSession: no session or no stream");
            return ERROR_NO_SESSION;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(url);
            out.writeUTF(applicationName(url));
            out.writeUTF(streams.get(0).name);
            out.writeUTF(orEmpty(userName));
            boolean answer = isSet(salt) && isSet(challenge) && isSet(opaque);
            out.writeUTF(answer ? opaque : "");
            out.writeUTF(answer ? authResponse(salt, orEmpty(password), challenge) : "");
            queue(MSG_CONNECT, bytes.toByteArray());

            for (int id = 0; id < streams.size(); id++) {
                Stream s = streams.get(id);
                bytes.reset();
                out.writeInt(id);
                out.writeUTF(s.name);
                out.writeInt(s.videoCodec);
                out.writeInt(s.frameWidth);
                out.writeInt(s.frameHeight);
                out.writeInt(s.displayWidth);
                out.writeInt(s.displayHeight);
                out.writeInt(s.frameRate);
                out.writeInt(s.videoDataRate);
                out.writeInt(s.audioCodec);
                out.writeInt(s.aacObjectType);
                out.writeInt(s.audioChannels);
                out.writeInt(s.audioSampleRate);
                out.writeInt(s.audioDataRate);
                out.writeInt(s.metaData.length);
                out.write(s.metaData);
                queue(MSG_PUBLISH, bytes.toByteArray());
                s.state = 100;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // cannot happen with an in-memory stream
        }
        sessionState = 100;
        return 0;
    }

    /** Number of bytes waiting to be written to the socket. */
    public int getMessagesToWriteLen() {
        return outputLen;
    }

    /** The pending bytes are the first getMessagesToWriteLen() bytes of the returned array. */
    public byte[] getMessagesToWrite() {
        return output;
    }

    /** Drops n written bytes from the front of the output queue. */
    public int incrementMessageBytesWritten(int n) {
        if (n < 0 || n > outputLen) {
            setError(ERROR_WRITE_COUNT, "incrementMessageBytesWritten: " + n + " bytes written but "
                    + outputLen + " pending");
            return ERROR_WRITE_COUNT;
        }
        System.arraycopy(output, n, output, 0, outputLen - n);
        outputLen -= n;
        return 0;
    }

    public int getInputBufferSize() {
        return INPUT_BUFFER_SIZE;
    }

    /** Hands over the bytes just read from the socket; readParseBytes then consumes them. */
    public void setInputBuffer(byte[] buf, int len) {
        handedInput = buf;
        handedInputLen = len;
    }

    /**
     * Appends len bytes from the input buffer and parses every complete message. Returns 0, or
     * non-zero with an error set when a message is malformed.
     */
    public int readParseBytes(int len) {
        if (handedInput == null || len < 0 || len > handedInputLen || len > handedInput.length) {
            setError(ERROR_MALFORMED, "readParseBytes: " + len + " bytes not available in the input buffer");
            return ERROR_MALFORMED;
        }
        if (inputLen + len > input.length) {
            byte[] bigger = new byte[Math.max(inputLen + len, input.length * 2)];
            System.arraycopy(input, 0, bigger, 0, inputLen);
            input = bigger;
        }
        System.arraycopy(handedInput, 0, input, inputLen, len);
        inputLen += len;

        int pos = 0;
        while (inputLen - pos >= 5) {
            int type = input[pos] & 0xff;
            int payloadLen = ((input[pos + 1] & 0xff) << 24) | ((input[pos + 2] & 0xff) << 16)
                    | ((input[pos + 3] & 0xff) << 8) | (input[pos + 4] & 0xff);
            if (payloadLen < 0 || payloadLen > MAX_INPUT_PAYLOAD) {
                inputLen = 0;
                setError(ERROR_MALFORMED, "malformed message: payload length " + payloadLen);
                return ERROR_MALFORMED;
            }
            if (inputLen - pos - 5 < payloadLen) {
                break; // wait for the rest of the message
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(input, pos + 5, payloadLen));
            pos += 5 + payloadLen;
            try {
                handleMessage(type, in);
            } catch (IOException e) {
                inputLen = 0;
                String detail = (e.getMessage() == null) ? "" : ": " + e.getMessage();
                setError(ERROR_MALFORMED, "malformed message of type " + type + detail);
                return ERROR_MALFORMED;
            }
        }
        System.arraycopy(input, pos, input, 0, inputLen - pos);
        inputLen -= pos;
        return 0;
    }

    public int getSessionError() {
        return error;
    }

    public String getSessionErrorDescription() {
        return errorDescription;
    }

    public void clearError() {
        error = 0;
        errorDescription = "";
    }

    /**
     * 0 initial, 100 connecting, 200 accepted, 201 credentials requested, 202 user name refused,
     * 203 credentials refused, 210 redirect, 220 application rejected.
     */
    public int getSessionState() {
        return sessionState;
    }

    public String getAuthSalt(int maxLen) {
        return cut(salt, maxLen);
    }

    public String getAuthChallenge(int maxLen) {
        return cut(challenge, maxLen);
    }

    public String getAuthOpaque(int maxLen) {
        return cut(opaque, maxLen);
    }

    /** Appends the URL from a redirect to out. */
    public void getRedirectURL(StringBuffer out, int maxLen) {
        out.append(cut(redirectUrl, maxLen));
    }

    /** Queues a video frame (frameType 1 = key frame, 2 = other). Non-zero for an unknown stream. */
    public int streamAddVideoFrame(int streamId, long timecode, long compositionTimecode, int frameType,
            byte[] data, int len) {
        if (stream(streamId) == null) {
            return ERROR_NO_SESSION;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(len + 32);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(streamId);
            out.writeLong(timecode);
            out.writeLong(compositionTimecode);
            out.writeInt(frameType);
            out.writeInt(len);
            out.write(data, 0, len);
            queue(MSG_VIDEO, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    /** Queues an audio frame. Non-zero for an unknown stream. */
    public int streamAddAudioFrame(int streamId, long timecode, byte[] data, int len) {
        if (stream(streamId) == null) {
            return ERROR_NO_SESSION;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(len + 16);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(streamId);
            out.writeLong(timecode);
            out.writeInt(len);
            out.write(data, 0, len);
            queue(MSG_AUDIO, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    /** Queues a close message. Non-zero when there is no session. */
    public int closeSession(int flags) {
        if (!active) {
            return ERROR_NO_SESSION;
        }
        queue(MSG_CLOSE, new byte[] {(byte) (flags >>> 24), (byte) (flags >>> 16), (byte) (flags >>> 8), (byte) flags});
        return 0;
    }

    /** Drops the session and its streams. */
    public void destroySession() {
        reset();
    }

    /** Lowercase hex SHA-256 of salt + password + challenge, the answer to a challenge. */
    static String authResponse(String salt, String password, String challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + password + challenge).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The application name: the path of a URL like "wowz://host/application". */
    static String applicationName(String url) {
        int scheme = url.indexOf("://");
        String rest = (scheme >= 0) ? url.substring(scheme + 3) : url;
        int slash = rest.indexOf('/');
        return (slash >= 0) ? rest.substring(slash + 1) : "";
    }

    private void handleMessage(int type, DataInputStream in) throws IOException {
        switch (type) {
            case MSG_ACCEPT:
                sessionState = 200;
                for (Stream s : streams) {
                    if (s.state == 100) {
                        s.state = 200;
                    }
                }
                break;
            case MSG_CHALLENGE:
                salt = in.readUTF();
                challenge = in.readUTF();
                opaque = in.readUTF();
                sessionState = 201;
                break;
            case MSG_REFUSED:
                int state = in.readInt();
                String message = in.readUTF();
                if (state != 202 && state != 203) {
                    throw new IOException("bad refusal state " + state);
                }
                sessionState = state;
                setError(ERROR_REFUSED, "server refused the connection: " + message);
                break;
            case MSG_REDIRECT:
                redirectUrl = in.readUTF();
                sessionState = 210;
                break;
            case MSG_REJECT:
                String reason = in.readUTF();
                sessionState = 220;
                setError(ERROR_REFUSED, "server rejected the application: " + reason);
                break;
            default:
                throw new IOException("unknown message type " + type);
        }
    }

    private void queueNal(int type, int streamId, byte[] nal, int len) {
        if (stream(streamId) == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(len + 8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(streamId);
            out.writeInt(len);
            out.write(nal, 0, len);
            queue(type, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends one message (type, length, payload) to the output queue. */
    private void queue(int type, byte[] payload) {
        int needed = outputLen + 5 + payload.length;
        if (needed > output.length) {
            byte[] bigger = new byte[Math.max(needed, output.length * 2)];
            System.arraycopy(output, 0, bigger, 0, outputLen);
            output = bigger;
        }
        output[outputLen] = (byte) type;
        output[outputLen + 1] = (byte) (payload.length >>> 24);
        output[outputLen + 2] = (byte) (payload.length >>> 16);
        output[outputLen + 3] = (byte) (payload.length >>> 8);
        output[outputLen + 4] = (byte) payload.length;
        System.arraycopy(payload, 0, output, outputLen + 5, payload.length);
        outputLen = needed;
    }

    private Stream stream(int streamId) {
        return (active && streamId >= 0 && streamId < streams.size()) ? streams.get(streamId) : null;
    }

    private void reset() {
        active = false;
        url = "";
        userName = null;
        password = null;
        salt = null;
        challenge = null;
        opaque = null;
        redirectUrl = null;
        sessionState = 0;
        clearError();
        streams.clear();
        output = new byte[0];
        outputLen = 0;
        handedInput = null;
        handedInputLen = 0;
        input = new byte[0];
        inputLen = 0;
    }

    private void setError(int code, String description) {
        error = code;
        errorDescription = description;
    }

    private static boolean isSet(String s) {
        return s != null && !s.isEmpty();
    }

    private static String orEmpty(String s) {
        return (s == null) ? "" : s;
    }

    private static String cut(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        return (maxLen >= 0 && s.length() > maxLen) ? s.substring(0, maxLen) : s;
    }
}
