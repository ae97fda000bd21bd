package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class URLActivityTest {

    private static URLActivity open(String query) {
        // The query is appended to a fixed scheme and host, so each test lists only its
        // parameters.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gocoder://publish?" + query));
        return Robolectric.buildActivity(URLActivity.class, intent).setup().get();
    }

    @Test
    public void theUrlsPublishParametersBecomeTheSettings() {
        // publishBroadcastType=1 gives video without audio, and publishCamera=FRONT gives camera
        // id 1. Both "YES" and "yes" count as true.
        URLActivity activity = open("publishHost=media.example.com&publishPort=1936&publishApplication=studio"
                + "&publishStream=camera1&publishUser=publisher&publishPassword=secret&publishBroadcastType=1"
                + "&publishCamera=FRONT&publishFPS=25&publishKeyFrameInterval=50&publishFrameSizeIndex=8"
                + "&publishBitrateIndex=3&publishURL=https://example.com/live&publishAutoRestart=YES"
                + "&publishRotationLock=yes");

        GoCoderSettings settings = new GoCoderSettings(activity);
        assertEquals("media.example.com", settings.getHost());
        assertEquals(1936, (int) settings.getPort());
        assertEquals("studio", settings.getApplication());
        assertEquals("camera1", settings.getStreamName());
        assertEquals("publisher", settings.getUserName());
        assertEquals("secret", settings.getPassword());
        assertTrue(settings.getVideoEnable());
        assertFalse(settings.getAudioEnable());
        assertEquals(1, (int) settings.getCameraId());
        assertEquals(25, (int) settings.getVideoFrameRate());
        assertEquals(50, (int) settings.getKeyFrameInterval());
        // Frame size index 8 is stored as it is in the frame parameters.
        assertEquals(8, settings.getFrameParameters());
        assertEquals(3, (int) settings.getVideoBitRateIndex());
        assertEquals("https://example.com/live", settings.getSharingURL());
        assertTrue(settings.getAutoRestart());
        assertTrue(settings.getLockStreamRotation());
    }

    @Test
    public void anUnknownFrameSizeAndATooLargeBitrateIndexFallBack() {
        // Frame size index 42 is unknown and falls back to 5. Bitrate index 9 is out of range and
        // falls back to 1.
        URLActivity activity = open("publishHost=media.example.com&publishFrameSizeIndex=42&publishBitrateIndex=9");

        GoCoderSettings settings = new GoCoderSettings(activity);
        assertEquals(5, settings.getFrameParameters());
        assertEquals(1, (int) settings.getVideoBitRateIndex());
    }

    @Test
    public void aLinkWithoutHostApplicationOrStreamKeepsTheStoredOnes() {
        // Values are committed through the application context before the link is opened, so the
        // activity starts with them already stored.
        new GoCoderSettings(RuntimeEnvironment.getApplication()).setHost("media.example.com")
                .setApplication("studio").setStreamName("camera1").commitPreferences();
        URLActivity activity = open("publishFPS=25");

        GoCoderSettings settings = new GoCoderSettings(activity);
        assertEquals("media.example.com", settings.getHost());
        assertEquals("studio", settings.getApplication());
        assertEquals("camera1", settings.getStreamName());
        assertEquals(25, (int) settings.getVideoFrameRate());
    }

    @Test
    public void cancelFinishes() {
        URLActivity activity = open("publishHost=media.example.com");
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okWithAutoStartOpensTheMainScreenWhichBroadcasts() throws IOException {
        // One camera, and the microphone with its AAC encoder, are registered before any activity
        // starts. The server's port is read back with getPort and put into the link.
        TestDevice.addCameras(1);
        TestDevice.addMicrophone();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(printed, true);
        StreamingServer server = new StreamingServer(0, "live", null, null, null, out);
        server.start();
        ActivityController<MainActivity> main = null;
        try {
            URLActivity activity = open("publishHost=127.0.0.1&publishPort=" + server.getPort()
                    + "&publishStream=fromLink&publishAutoStart=YES");
            activity.findViewById(R.id.okButton).performClick();

            // Robolectric records started activities instead of launching them, so MainActivity is
            // built here from the recorded intent, which must carry the autoStart extra.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("autoStart", false));

            main = Robolectric.buildActivity(MainActivity.class, started).setup();
            // The check locks on out, the lock PrintStream itself takes while writing, so a line
            // being printed is not read halfway. waitFor idles the main looper between checks, for
            // up to ten seconds.
            assertTrue(TestDevice.waitFor(() -> {
                synchronized (out) {
                    return printed.toString().contains("stream fromLink: video");
                }
            }));
        } finally {
            // The activity is paused, stopped and destroyed before the server stops, and this
            // happens even when an assertion failed.
            if (main != null) {
                main.pause().stop().destroy();
            }
            server.stop();
        }
    }
}
