/*
 * Drives broadcasts end to end under Robolectric against local StreamingServer instances. Each
 * test starts them on free ports with server(), and they all log what they receive into one shared
 * buffer that the tests search through printed(). startBroadcast stores host, port and login
 * through GoCoderSettings before building MainActivity, then clicks Start. Most assertions poll
 * with TestDevice.waitFor, because connecting and streaming happen off the test thread. tearDown
 * destroys any activity still held in controller and stops every server the test started. The last
 * tests call WowzaPublisher, AacAudioEncoder and CaptureManager directly to check frame delivery,
 * encoder restarts and start failures without the screen.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lanteza.gocoder.broadcast.BroadcastSink;
import com.lanteza.gocoder.broadcast.ConnectionSettings;
import com.lanteza.gocoder.broadcast.WowzaPublisher;
import com.lanteza.gocoder.capture.CaptureListener;
import com.lanteza.gocoder.capture.CaptureManager;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.capture.VideoRecorder;
import com.lanteza.gocoder.device.AacAudioEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * Every server writes its log here; the PrintStream flushes on println, so lines written from
     * server threads land in the buffer that printed() reads.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(printed, true);
    /**
     * Kept so tearDown can stop every server a test started, even after a failed assertion.
     */
    private final List<StreamingServer> servers = new ArrayList<StreamingServer>();
    /**
     * Set by startBroadcast; a test that destroys the activity itself sets it to null, so tearDown
     * does not destroy it a second time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Gives MainActivity and the audio encoder a camera and a microphone to find.
        TestDevice.addCameras(1);
        TestDevice.addMicrophone();
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order; as leavingTheScreenStopsTheBroadcast
        // shows, pausing ends a running broadcast before the servers are stopped below.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (StreamingServer server : servers) {
            server.stop();
        }
    }

    /**
     * Port 0 lets the server take any free port, which is returned for the client settings. The
     * tests pass null for user, password or redirect when they want no login or no redirect.
     */
    private int server(String application, String user, String password, String redirect) throws IOException {
        StreamingServer server = new StreamingServer(0, application, user, password, redirect, out);
        server.start();
        servers.add(server);
        return server.getPort();
    }

    /**
     * Reads while holding the stream's monitor, so the text is read as one piece rather than
     * interleaved with a write in progress.
     */
    private String printed() {
        synchronized (out) {
            return printed.toString();
        }
    }

    /** Saves the server's address and login, then starts the main screen and presses Start. */
    private MainActivity startBroadcast(int port, String user, String password) {
        // The settings are committed before the activity is built, so they are already in the
        // preferences when MainActivity is set up and Start is clicked.
        new GoCoderSettings(RuntimeEnvironment.getApplication())
                .setHost("127.0.0.1").setPort(port).setUserName(user).setPassword(password)
                .commitPreferences();
        // setup() runs create, start and resume, so the broadcast button exists and is live before
        // the click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.broadcastButton).performClick();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertConnected(MainActivity activity) {
        // The status text changes only once the connection is made on another thread, so the check
        // is repeated through waitFor rather than made once.
        assertTrue(TestDevice.waitFor(() -> "Connected".equals(text(activity, R.id.statusText))));
    }

    private void assertError(MainActivity activity, String message) {
        assertTrue(TestDevice.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast())));
        // the failed broadcast is stopped, so Start starts a new one
        assertTrue(TestDevice.waitFor(() -> "Start".equals(text(activity, R.id.broadcastButton))));
    }

    @Test
    public void startStreamsTheSettingsAndAudioToTheServerAndStopClosesTheStream() throws IOException {
        // The client asks for the default application live, as
        // aSecureConnectionAsksForTheSecureScheme shows in the default URL, and this server
        // accepts live with no login.
        MainActivity activity = startBroadcast(server("live", null, null, null), null, null);

        assertConnected(activity);
        assertEquals("Stop", text(activity, R.id.broadcastButton));
        // The metadata checks below do not wait; they expect both stream description lines to be
        // logged by the time audio frames are.
        assertTrue(TestDevice.waitFor(() -> printed().contains("audio frame timecode=")));
        // frame size 5 is 640x360, whose bitrate 1 is 1000 kbps
        assertTrue(printed().contains("stream myStream: video H.264 (codec 7) 640x360 display 640x360 30 fps 1000000 bps"));
        assertTrue(printed().contains("stream myStream: audio AAC (codec 10, object type 2) 2 channels 44100 Hz 64000 bps"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioMeter).getVisibility());
        // A reading of one second shows that the recording timer advances while the broadcast
        // runs.
        assertTrue(TestDevice.waitFor(() -> "00:00:01".equals(text(activity, R.id.txtStreamingTime))));

        // The same button now reads Stop, so this click ends the broadcast.
        activity.findViewById(R.id.broadcastButton).performClick();
        assertTrue(TestDevice.waitFor(() -> printed().contains("stream myStream closed")));
        assertTrue(TestDevice.waitFor(() -> "Disconnected".equals(text(activity, R.id.statusText))));
        assertEquals("Start", text(activity, R.id.broadcastButton));
        assertEquals(View.GONE, activity.findViewById(R.id.recordingTimer).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsTheBroadcast() throws IOException {
        MainActivity activity = startBroadcast(server("live", null, null, null), null, null);
        assertConnected(activity);

        // Only pause is checked to close the stream and reset the button; stop and destroy follow,
        // and clearing controller keeps tearDown from repeating them.
        controller.pause();
        assertTrue(TestDevice.waitFor(() -> printed().contains("stream myStream closed")));
        assertEquals("Start", text(activity, R.id.broadcastButton));
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void anotherApplicationIsRejected() throws IOException {
        // The server offers application other while the client asks for live, so the connection is
        // refused.
        MainActivity activity = startBroadcast(server("other", null, null, null), null, null);
        assertError(activity, "The connection attempt was rejected. Check your connection settings and try again.");
    }

    @Test
    public void theServerChallengesForCredentialsAndTakesOnlyTheRightPassword() throws IOException {
        int port = server("live", "publisher", "secret", null);

        // The right user with a wrong password gets the authentication error. That activity is
        // then destroyed before a second one connects to the same, still running server.
        MainActivity activity = startBroadcast(port, "publisher", "wrong");
        assertError(activity, "An authentication error occurred. Check your username and password settings and try again.");
        controller.pause().stop().destroy();

        // The same server now accepts the right password; its log must also show that it
        // challenged for credentials.
        activity = startBroadcast(port, "publisher", "secret");
        assertConnected(activity);
        assertTrue(printed().contains("asked for credentials"));
    }

    @Test
    public void aRedirectLeadsToTheSecondServer() throws IOException {
        // The second server starts first, so its port can go into the first server's redirect URL;
        // the stream must then arrive at the second server.
        int second = server("live", null, null, null);
        MainActivity activity = startBroadcast(server("live", null, null, "http://127.0.0.1:" + second + "/live"), null, null);

        assertConnected(activity);
        assertTrue(printed().contains("redirected to http://127.0.0.1:" + second));
        assertTrue(printed().contains("stream myStream: video"));
    }

    @Test
    public void aSecondRedirectIsAnError() throws IOException {
        // This server also redirects, to port 1 on the local host, so the client meets a second
        // redirect; the expected error names that final address.
        int second = server("live", null, null, "http://127.0.0.1:1/live");
        MainActivity activity = startBroadcast(server("live", null, null, "http://127.0.0.1:" + second + "/live"), null, null);
        assertError(activity, "An error occurred (800) connecting to 127.0.0.1:1");
    }

    @Test
    public void aSecureConnectionAsksForTheSecureScheme() {
        // Builds only the URL, with no connection: setting secure changes the scheme from wowz to
        // wowzs and keeps the default application live.
        ConnectionSettings settings = new ConnectionSettings();
        settings.setHost("media.example.com");
        assertEquals("wowz://media.example.com/live", settings.getUrl());
        settings.setSecure(true);
        assertEquals("wowzs://media.example.com/live", settings.getUrl());
    }

    @Test
    public void noServerListeningIsAnError() throws IOException {
        // Binding port 0 and closing the socket at once gives a port that was free a moment ago
        // and now has no listener.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MainActivity activity = startBroadcast(port, null, null);
        // The expected text has two spaces before the address, and the toast must match it
        // exactly.
        assertError(activity, "Could not open connection to  127.0.0.1:" + port);
    }

    @Test
    public void parameterSetsAndAKeyFrameReachTheServer() throws IOException {
        // Uses the publisher on its own, with no screen and no encoders, and feeds it data by
        // hand.
        WowzaPublisher publisher = new WowzaPublisher();
        publisher.getSettings().setHost("127.0.0.1");
        publisher.getSettings().setPort(server("live", null, null, null));
        CaptureSettings settings = new CaptureSettings();
        settings.setVideoWidth(640);
        settings.setVideoHeight(360);
        // Only width and height are set; everything else stays at the CaptureSettings defaults.
        publisher.start(settings, new Handler(Looper.getMainLooper()));

        // Both arrays are written exactly as given. The assertions below expect the server to log
        // two parameter units of 5 and 3 bytes, and a video frame carrying all 8 bytes of keyFrame
        // at timecode 40.
        byte[] parameterSets = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0x11, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c };
        byte[] keyFrame = { 0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33 };
        publisher.writeNalUnits(parameterSets, parameterSets.length);
        publisher.writeVideoFrame(40, keyFrame, keyFrame.length);
        // Stopping right after writing is what makes the server log the stream as closed, which
        // the first wait below depends on.
        publisher.stop();

        assertTrue(TestDevice.waitFor(() -> printed().contains("stream myStream closed")));
        assertTrue(printed().contains("sps 5 bytes"));
        assertTrue(printed().contains("pps 3 bytes"));
        assertTrue(printed().contains("video frame timecode=40 type=1 bytes=8"));
        // No audio encoder was started, so no audio frame may reach the server.
        assertFalse(printed().contains("audio frame"));
    }

    /**
     * Counts as ended once no live thread's name starts with AacAudioEncoder's class name, so the
     * encoder's threads must carry such names for this to detect them.
     */
    private static boolean audioThreadsEnded() {
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith(AacAudioEncoder.class.getName()));
    }

    /**
     * Two channels at 64000 bps, the audio settings every encoder start in these tests uses.
     */
    private static CaptureSettings stereo() {
        CaptureSettings settings = new CaptureSettings();
        settings.setAudioChannels(2);
        settings.setAudioBitrate(64000);
        return settings;
    }

    @Test
    public void theAudioEncoderRestartsAndStopsCleanlyAndStartsNothingWithoutAnEncoder() {
        // Holds message.what of each message the encoder posts through the handler, in order, and
        // these are compared as whole lists below.
        List<Integer> states = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                states.add(message.what);
            }
        };
        AacAudioEncoder audio = new AacAudioEncoder();
        audio.start(new WowzaPublisher(), stereo(), handler);
        audio.stop();
        // One start and stop must give exactly 36 then 37, and the encoder's threads must all be
        // gone.
        assertTrue(TestDevice.waitFor(() -> audioThreadsEnded() && states.equals(List.of(36, 37))));
        // started again at once, while the threads are still finishing
        audio.start(new WowzaPublisher(), stereo(), handler);
        audio.stop();
        audio.start(new WowzaPublisher(), stereo(), handler);
        audio.stop();
        // Three cycles give three 36, 37 pairs, so an immediate restart neither drops nor repeats
        // messages.
        assertTrue(TestDevice.waitFor(() -> audioThreadsEnded() && states.equals(List.of(36, 37, 36, 37, 36, 37))));

        // a microphone whose reads fail
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Every read reports ERROR_INVALID_OPERATION and delivers no audio.
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        audio.start(new WowzaPublisher(), stereo(), handler);
        audio.stop();
        // Even with failing reads, the cycle must still add exactly two messages, eight in all,
        // and its threads must end.
        assertTrue(TestDevice.waitFor(() -> audioThreadsEnded() && states.size() == 8));

        // a device without an AAC encoder
        ShadowMediaCodecList.reset();
        // A fresh encoder, so nothing left from the earlier runs takes part.
        audio = new AacAudioEncoder();
        audio.start(new WowzaPublisher(), stereo(), handler);
        // With no encoder found, start leaves it not recording, and the last message posted is 49.
        assertFalse(audio.isRecording());
        assertTrue(TestDevice.waitFor(() -> states.get(states.size() - 1) == 49));
    }

    @Test
    public void aVideoStartFailureAfterAudioStartedIsReported() {
        List<String> events = new ArrayList<String>();
        CaptureManager capture = new CaptureManager();
        capture.getSettings().setAudioChannels(2);
        capture.getSettings().setAudioBitrate(64000);
        capture.setAudioRecorder(new AacAudioEncoder());
        // A video recorder whose start always throws. The failure must be reported through the
        // listener, and the audio encoder's threads must stop, as the final wait checks.
        capture.setVideoRecorder(new VideoRecorder() {
            public boolean isEnabled() {
                return true;
            }

            public boolean isRecording() {
                return false;
            }

            public void start(BroadcastSink sink, CaptureSettings settings, Handler handler) {
                throw new IllegalStateException("no camera");
            }

            public void stop() {
            }
        });
        capture.addListener(new CaptureListener() {
            public void onStarted() {
                events.add("started");
            }

            public void onStopped() {
            }

            public void onError(int errorCode, String errorMessage) {
                events.add("error " + errorCode);
            }
        });

        capture.start(new WowzaPublisher());
        // The listener sees only the error with code 48 and no onStarted, and capture is left not
        // capturing.
        assertEquals(List.of("error 48"), events);
        assertFalse(capture.isCapturing());
        assertTrue(TestDevice.waitFor(BroadcastTest::audioThreadsEnded));
    }
}
