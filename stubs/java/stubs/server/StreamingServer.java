// Stand-in for the media server the app publishes to: it speaks the simple message format of the
// Java PushPublishSession stand-in and prints what it receives.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small streaming server: one thread per connection, optional challenge/response
 * authentication, optional redirect of every connection.
 */
public class StreamingServer {
    // message types, the same values as in PushPublishSession
    private static final int MSG_CONNECT = 1;
    private static final int MSG_PUBLISH = 2;
    private static final int MSG_SPS = 3;
    private static final int MSG_PPS = 4;
    private static final int MSG_VIDEO = 5;
    private static final int MSG_AUDIO = 6;
    private static final int MSG_CLOSE = 7;
    private static final int MSG_ACCEPT = 101;
    private static final int MSG_CHALLENGE = 102;
    private static final int MSG_REFUSED = 103;
    private static final int MSG_REDIRECT = 104;
    private static final int MSG_REJECT = 105;

    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

    private final int port;
    private final String application;
    private final String user;
    private final String password;
    private final String redirectUrl;
    private final PrintStream out;

    private final SecureRandom random = new SecureRandom();
    /** Outstanding challenges: opaque to {salt, challenge}. */
    private final Map<String, String[]> challenges = new ConcurrentHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /** port 0 picks a free port; user, password and redirectUrl may be null. */
    public StreamingServer(int port, String application, String user, String password, String redirectUrl,
            PrintStream out) {
        this.port = port;
        this.application = application;
        this.user = user;
        this.password = password;
        this.redirectUrl = redirectUrl;
        this.out = out;
    }

    /** Binds on 127.0.0.1 and starts accepting connections. */
    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptThread = new Thread(this::acceptLoop, "StreamingServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the server socket and every open connection. */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                connections.add(s);
                Thread t = new Thread(() -> handle(s), "StreamingServer-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the server socket was closed
            }
        }
    }

    private void handle(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream sout = new DataOutputStream(socket.getOutputStream());
            Message m = readMessage(in);
            if (m == null) {
                return;
            }
            if (m.type != MSG_CONNECT) {
                print("connection refused: expected a connect message, got type " + m.type);
                return;
            }
            m.in.readUTF(); // url
            String app = m.in.readUTF();
            String stream = m.in.readUTF();
            String connectUser = m.in.readUTF();
            String opaque = m.in.readUTF();
            String response = m.in.readUTF();

            if (redirectUrl != null) {
                send(sout, MSG_REDIRECT, p -> p.writeUTF(redirectUrl));
                print("stream " + stream + " redirected to " + redirectUrl);
                finish(socket);
                return;
            }
            if (!application.equals(app)) {
                send(sout, MSG_REJECT, p -> p.writeUTF("unknown application " + app));
                print("stream " + stream + " rejected: unknown application " + app);
                finish(socket);
                return;
            }
            if (user != null && password != null) {
                if (response.isEmpty()) {
                    String salt = randomHex();
                    String challenge = randomHex();
                    String newOpaque = randomHex();
                    challenges.put(newOpaque, new String[] {salt, challenge});
                    send(sout, MSG_CHALLENGE, p -> {
                        p.writeUTF(salt);
                        p.writeUTF(challenge);
                        p.writeUTF(newOpaque);
                    });
                    print("stream " + stream + " asked for credentials");
                    finish(socket);
                    return;
                }
                if (!user.equals(connectUser)) {
                    send(sout, MSG_REFUSED, p -> {
                        p.writeInt(202);
                        p.writeUTF("unknown user name");
                    });
                    print("stream " + stream + " refused (202): unknown user name '" + connectUser + "'");
                    finish(socket);
                    return;
                }
                String[] issued = challenges.remove(opaque);
                if (issued == null || !authResponse(issued[0], password, issued[1]).equals(response)) {
                    send(sout, MSG_REFUSED, p -> {
                        p.writeInt(203);
                        p.writeUTF("wrong credentials");
                    });
                    print("stream " + stream + " refused (203): wrong credentials for user '" + connectUser + "'");
                    finish(socket);
                    return;
                }
            }
            send(sout, MSG_ACCEPT, p -> { });
            try {
                stream = receive(in, stream);
            } finally {
                print("stream " + stream + " closed");
            }
        } catch (IOException e) {
            // connection dropped or malformed; nothing more to do
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Prints the messages of an accepted connection until close or end of connection. */
    private String receive(DataInputStream in, String stream) throws IOException {
        while (true) {
            Message m = readMessage(in);
            if (m == null || m.type == MSG_CLOSE) {
                return stream;
            }
            DataInputStream p = m.in;
            switch (m.type) {
                case MSG_PUBLISH:
                    p.readInt(); // stream id
                    stream = p.readUTF();
                    int videoCodec = p.readInt();
                    int frameWidth = p.readInt();
                    int frameHeight = p.readInt();
                    int displayWidth = p.readInt();
                    int displayHeight = p.readInt();
                    int frameRate = p.readInt();
                    int videoRate = p.readInt();
                    int audioCodec = p.readInt();
                    int objectType = p.readInt();
                    int channels = p.readInt();
                    int sampleRate = p.readInt();
                    int audioRate = p.readInt();
                    print("stream " + stream + ": video " + codecName(videoCodec) + " (codec " + videoCodec + ") "
                            + frameWidth + "x" + frameHeight + " display " + displayWidth + "x" + displayHeight + " "
                            + frameRate + " fps " + videoRate + " bps");
                    print("stream " + stream + ": audio " + codecName(audioCodec) + " (codec " + audioCodec
                            + ", object type " + objectType + ") " + channels + " channels " + sampleRate + " Hz "
                            + audioRate + " bps");
                    break;
                case MSG_SPS:
                case MSG_PPS:
                    p.readInt(); // stream id
                    print((m.type == MSG_SPS ? "sps " : "pps ") + p.readInt() + " bytes");
                    break;
                case MSG_VIDEO:
                    p.readInt(); // stream id
                    long timecode = p.readLong();
                    p.readLong(); // composition timecode
                    int frameType = p.readInt();
                    print("video frame timecode=" + timecode + " type=" + frameType + " bytes=" + p.readInt());
                    break;
                case MSG_AUDIO:
                    p.readInt(); // stream id
                    long audioTimecode = p.readLong();
                    print("audio frame timecode=" + audioTimecode + " bytes=" + p.readInt());
                    break;
                default:
                    print("stream " + stream + ": unexpected message type " + m.type);
                    return stream;
            }
        }
    }

    /** Ends a refused connection: sends FIN, then waits (up to 10 s) for the client to close. */
    private void finish(Socket socket) throws IOException {
        socket.shutdownOutput();
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
            // discard whatever the client still sends
        }
    }

    /** One received message; null at end of connection. */
    private static class Message {
        int type;
        DataInputStream in;
    }

    private static Message readMessage(DataInputStream in) throws IOException {
        int type = in.read();
        if (type < 0) {
            return null;
        }
        int len;
        byte[] payload;
        try {
            len = in.readInt();
            if (len < 0 || len > MAX_PAYLOAD) {
                throw new IOException("bad payload length " + len);
            }
            payload = new byte[len];
            in.readFully(payload);
        } catch (EOFException e) {
            return null;
        }
        Message m = new Message();
        m.type = type;
        m.in = new DataInputStream(new ByteArrayInputStream(payload));
        return m;
    }

    /** Writes the payload of a message. */
    private interface PayloadWriter {
        void write(DataOutputStream p) throws IOException;
    }

    /** Sends one message in a single write. */
    private static void send(DataOutputStream out, int type, PayloadWriter writer) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(payload));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(message);
        m.writeByte(type);
        m.writeInt(payload.size());
        payload.writeTo(m);
        message.writeTo(out);
        out.flush();
    }

    private void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Lowercase hex SHA-256 of salt + password + challenge, as the client computes it. */
    private static String authResponse(String salt, String password, String challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + password + challenge).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String codecName(int codec) {
        switch (codec) {
            case 7:
                return "H.264";
            case 10:
                return "AAC";
            default:
                return "unknown";
        }
    }

    /** StreamingServer &lt;port&gt; &lt;application&gt; [--user U --password P] [--redirect URL] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StreamingServer <port> <application> [--user U --password P] [--redirect URL]");
            System.exit(2);
        }
        String user = null;
        String password = null;
        String redirect = null;
        for (int i = 2; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                System.err.println("missing value for " + args[i]);
                System.exit(2);
            }
            switch (args[i]) {
                case "--user":
                    user = args[i + 1];
                    break;
                case "--password":
                    password = args[i + 1];
                    break;
                case "--redirect":
                    redirect = args[i + 1];
                    break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        StreamingServer server = new StreamingServer(Integer.parseInt(args[0]), args[1], user, password, redirect,
                System.out);
        server.start();
        server.print("streaming server listening on 127.0.0.1:" + server.getPort() + ", application " + args[1]);
        server.acceptThread.join();
    }
}
