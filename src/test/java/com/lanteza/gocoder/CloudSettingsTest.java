/*
 * Exercises the cloud code dialog against two local servers. A CloudApiServer listens at the port
 * and path of the app's configured API base URL, and it knows one code, ab12cd, which points to a
 * StreamingServer on a free port. connect() opens the Connect settings dialog, picks the Cloud
 * entry and presses the positive button. The lookup finishes later, so results are polled. A good
 * code stores host, port, application, stream name and login through GoCoderSettings, and a
 * broadcast then reaches that streaming server; an unknown, malformed or unanswered code leaves an
 * error on the code field.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.CloudApiServer;
import stubs.server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {
    private MainActivity activity;
    private CloudApiServer server;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(printed, true);
    private StreamingServer streamingServer;

    @Before
    public void setUp() throws IOException {
        TestDevice.addCameras(1);
        TestDevice.addMicrophone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the stand-in listens where the app's properties point
        Properties properties = new AppProperties(activity).getProperties();
        // The port and path come from the app's own properties, so the app calls this server
        // without any change to its configuration; the configured key is handed to the server too.
        URL baseUrl = new URL(properties.getProperty("com.lanteza.gocoder.cloud.api.base_url"));
        server = new CloudApiServer(baseUrl.getPort(), baseUrl.getPath(), properties.getProperty("com.lanteza.gocoder.cloud.api.key"));
        // This server takes application studio only with user publisher and password secret, the
        // same values the transcoder entry below gives out.
        streamingServer = new StreamingServer(0, "studio", "publisher", "secret", null, out);
        streamingServer.start();
        // The code is registered before start, so the entry exists before the first request can
        // arrive.
        server.addTranscoder("ab12cd", "127.0.0.1", streamingServer.getPort(), "studio", "camera1", "publisher", "secret");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        streamingServer.stop();
    }

    /** Opens Connect settings, then Cloud, types the code and presses Connect. */
    private AlertDialog connect(String code) {
        activity.findViewById(R.id.connectSettingsButton).performClick();
        // Idling the main looper lets the dialog show before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.configListView)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog is now the one opened by clicking the first list entry.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.cloud_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String codeError(AlertDialog dialog) {
        CharSequence error = ((EditText) dialog.findViewById(R.id.cloud_code)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /**
     * The field and the button must both be enabled; during a lookup the dialog turns them off.
     */
    private static boolean inputsEnabled(AlertDialog dialog) {
        return dialog.findViewById(R.id.cloud_code).isEnabled()
                && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void aGoodCodeSavesTheTranscodersSettingsAndTheBroadcastGoesThere() {
        AlertDialog dialog = connect("ab12cd");
        // On success the dialog closes by itself, and this is the signal that the settings have
        // been stored.
        assertTrue(TestDevice.waitFor(() -> !dialog.isShowing()));

        GoCoderSettings settings = new GoCoderSettings(activity);
        assertEquals("127.0.0.1", settings.getHost());
        assertEquals(streamingServer.getPort(), (int) settings.getPort());
        assertEquals("studio", settings.getApplication());
        assertEquals("camera1", settings.getStreamName());
        assertEquals("publisher", settings.getUserName());
        assertEquals("secret", settings.getPassword());
        // A cloud access token is stored, and the saved settings are marked as matching the cloud
        // configuration.
        assertTrue(settings.getCloudAccessToken() != null);
        assertTrue(settings.matchesCloudConfig());

        // Start streams to the transcoder's server under stream name camera1; the second click
        // stops the broadcast.
        activity.findViewById(R.id.broadcastButton).performClick();
        assertTrue(TestDevice.waitFor(() -> {
            synchronized (out) {
                return printed.toString().contains("stream camera1: audio");
            }
        }));
        activity.findViewById(R.id.broadcastButton).performClick();
    }

    @Test
    public void anUnknownCodeShowsTheErrorAndEnablesTheInputsAgain() {
        AlertDialog dialog = connect("zz99");
        // Right after the click the inputs are off while the lookup runs, and they come back on
        // when it fails.
        assertFalse(inputsEnabled(dialog));
        assertTrue(TestDevice.waitFor(() -> inputsEnabled(dialog)));
        assertEquals("The code could not be connected. Check it and try again.", codeError(dialog));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aCodeWithADashIsNotSent() {
        AlertDialog dialog = connect("ab-12");
        // The dash is caught before any request is sent, so the inputs are never turned off.
        assertEquals("Enter a code of letters and digits only", codeError(dialog));
        assertTrue(inputsEnabled(dialog));
    }

    @Test
    public void aStoppedServerShowsTheError() {
        // With the API server stopped, the request fails, and the host stays empty because nothing
        // was saved.
        server.stop();
        AlertDialog dialog = connect("ab12cd");
        assertTrue(TestDevice.waitFor(() -> inputsEnabled(dialog)));
        assertEquals("The code could not be connected. Check it and try again.", codeError(dialog));
        assertEquals("", new GoCoderSettings(activity).getHost());
    }
}
