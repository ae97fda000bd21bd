/*
 * Drives MainActivity's settings dialogs under Robolectric and checks what GoCoderSettings reads
 * back afterwards. Each test clicks buttons and list rows, types into fields and presses dialog
 * buttons. After each click the main looper is idled, and the dialog to act on is looked up again
 * as the latest alert dialog, since a menu row opens a new one. Besides the dialogs, the tests
 * check row reuse in the options list adapter, BitrateSettingsDialog shown on its own, and how
 * HostConfig saves and looks up hosts.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lanteza.gocoder.broadcast.ConnectionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    /**
     * The main-screen buttons that open the connection menu and the options menu; open takes one
     * of them as its first argument.
     */
    private static final int CONNECT = R.id.connectSettingsButton;
    private static final int OPTIONS = R.id.optionsButton;

    private MainActivity activity;

    @Before
    public void setUp() {
        // The back camera is registered before the activity is built, so MainActivity finds a
        // camera when it sets up. The video size test depends on the preview sizes this camera
        // reports.
        TestDevice.addCameras(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so a dialog that posted work shows or
        // dismisses is in place before the next lookup or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        // Robolectric keeps the most recently shown alert dialog, so after a row or button opens
        // another dialog this returns the new one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a menu from the main screen, then each given row in turn. */
    private AlertDialog open(int menu, int... rows) {
        // The click is idled before the rows are walked, so the first menu exists. Each row is
        // then clicked in whatever dialog is latest at that moment. For example, open(CONNECT, 1,
        // 0) clicks the connection button, then row 1 (the menu titled Engine), then row 0 of that
        // menu (the host dialog).
        activity.findViewById(menu).performClick();
        idle();
        for (int row : rows) {
            ((ListView) latest().findViewById(R.id.configListView)).performItemClick(null, row, row);
            idle();
        }
        return latest();
    }

    /**
     * Sets the text directly. The field checks react to this change without any button press, as
     * the invalid input test shows.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static CharSequence error(AlertDialog dialog, int id) {
        // TextView.getError gives null when no error is set, which the tests use to assert that a
        // field was accepted.
        return ((TextView) dialog.findViewById(id)).getError();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click lets the dialog's save, toast, dismissal or return to its parent
        // menu run before the test reads anything.
        dialog.getButton(button).performClick();
        idle();
    }

    private GoCoderSettings saved() {
        // A new GoCoderSettings is built on each call instead of being kept in a field, so each
        // assertion reads the settings as loaded after the dialog acted.
        return new GoCoderSettings(activity);
    }

    /**
     * In the Engine dialogs the neutral button saves, and the negative button saves and goes back.
     * The positive button discards the edit, unlike the video size, media and bitrate dialogs,
     * where it saves.
     */
    @Test
    public void engineRowsSaveHostApplicationAndLoginAndShowThemAgain() {
        AlertDialog host = open(CONNECT, 1, 0);
        // The host dialog shows 1935 as the port before anything has been saved.
        assertEquals("1935", text(host, R.id.port));
        type(host, R.id.host, "127.0.0.1");
        type(host, R.id.port, "1936");
        press(host, DialogInterface.BUTTON_NEUTRAL);
        // A save through the neutral button shows this toast.
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", saved().getHost());
        assertEquals(1936, (int) saved().getPort());

        // Back saves too, and returns to the Engine menu
        AlertDialog application = open(CONNECT, 1, 1);
        type(application, R.id.application, "studio");
        type(application, R.id.stream_name, "camera1");
        press(application, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Engine", shadowOf(latest()).getTitle().toString());

        ((ListView) latest().findViewById(R.id.configListView)).performItemClick(null, 2, 2);
        idle();
        AlertDialog login = latest();
        type(login, R.id.user_name, "publisher");
        type(login, R.id.password, "secret");
        press(login, DialogInterface.BUTTON_NEUTRAL);

        GoCoderSettings settings = saved();
        assertEquals("studio", settings.getApplication());
        assertEquals("camera1", settings.getStreamName());
        assertEquals("publisher", settings.getUserName());
        assertEquals("secret", settings.getPassword());

        // Reopening each Engine dialog from the main screen fills its fields from the stored
        // values.
        assertEquals("127.0.0.1", text(open(CONNECT, 1, 0), R.id.host));
        assertEquals("studio", text(open(CONNECT, 1, 1), R.id.application));
        assertEquals("secret", text(open(CONNECT, 1, 2), R.id.password));

        // Cancel leaves the saved host as it was
        AlertDialog cancelled = open(CONNECT, 1, 0);
        type(cancelled, R.id.host, "10.0.0.1");
        press(cancelled, DialogInterface.BUTTON_POSITIVE);
        assertEquals("127.0.0.1", saved().getHost());
    }

    /**
     * The About entry is row 2 of the connection menu. Only the end of the device line is checked,
     * the SDK level the test runs under, 35 here.
     */
    @Test
    public void aboutShowsTheVersionAndTheDevice() {
        AlertDialog about = open(CONNECT, 2);
        assertEquals("1.0", text(about, R.id.versionField));
        assertTrue(text(about, R.id.tvDeviceDetails).endsWith(" API 35"));
    }

    @Test
    public void optionRowsSaveVideoSettingsVideoSizeAndSharing() {
        // Video settings are row 1 of the options menu, and the frame rate starts at 30.
        AlertDialog video = open(OPTIONS, 1);
        assertEquals("30", text(video, R.id.frame_rate));
        type(video, R.id.frame_rate, "25");
        type(video, R.id.key_rate_interval, "50");
        ((Switch) video.findViewById(R.id.sw_lock_stream_rotation)).setChecked(true);
        // One neutral press saves the frame rate, the key frame interval and the rotation lock
        // switch together.
        press(video, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(25, (int) saved().getVideoFrameRate());
        assertEquals(50, (int) saved().getKeyFrameInterval());
        assertTrue(saved().getLockStreamRotation());

        // the camera offers 640x480 and 320x240, listed largest first
        AlertDialog size = open(OPTIONS, 2);
        // A max value of 1 means the wheel holds two sizes, indexes 0 and 1. Since the largest
        // comes first, index 1 is 320x240, which the positive button then stores as text.
        NumberPicker picker = (NumberPicker) size.findViewById(R.id.video_size_wheel);
        assertEquals(1, picker.getMaxValue());
        picker.setValue(1);
        press(size, DialogInterface.BUTTON_POSITIVE);
        assertEquals("320x240", saved().getVideoSize());

        // Sharing is row 3; a saved URL shows again when the dialog is reopened.
        AlertDialog sharing = open(OPTIONS, 3);
        type(sharing, R.id.sharing_message, "Watch me live");
        type(sharing, R.id.sharing_url, "https://example.com/live");
        press(sharing, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Watch me live", saved().getSharingMessage());
        assertEquals("https://example.com/live", saved().getSharingURL());
        assertEquals("https://example.com/live", text(open(OPTIONS, 3), R.id.sharing_url));
    }

    /**
     * Video is turned off and committed before the menu is built, so the Video size row is drawn
     * as unusable.
     */
    @Test
    public void aRowReusedForAnotherEntryShowsThatEntry() {
        saved().setVideoEnable(false).commitPreferences();
        ListView list = (ListView) open(OPTIONS).findViewById(R.id.configListView);
        ListAdapter adapter = list.getAdapter();

        // Stream (row 0) is usable, Video size (row 2) is not while video is off; both rows are of one kind
        View row = adapter.getView(2, adapter.getView(0, null, list), list);
        TextView title = (TextView) row.findViewById(R.id.textViewItem);
        assertEquals(activity.getString(R.string.optionsSettingsVideoSize), title.getText().toString());
        // The greyed title uses the disabled preference colour from the resources, compared as an
        // ARGB int.
        assertEquals(activity.getResources().getColor(R.color.disabled_pref_text), title.getCurrentTextColor());
        // The info line of the size row shows the stored video size.
        assertEquals(saved().getVideoSize(), ((TextView) row.findViewById(R.id.infoTextViewItem)).getText().toString());
    }

    @Test
    public void mediaOffersVideoAndAudioVideoOnlyAndAudioOnly() {
        // Each choice pairs with the expected video and audio flags at the same index. For
        // example, index 1, R.id.audio, stores video off and audio on.
        int[] choices = { R.id.video, R.id.audio, R.id.videoAudio };
        boolean[][] enabled = { { true, false }, { false, true }, { true, true } };

        for (int i = 0; i < choices.length; i++) {
            AlertDialog media = open(OPTIONS, 0);
            ((RadioGroup) media.findViewById(R.id.streamingMedia)).check(choices[i]);
            press(media, DialogInterface.BUTTON_POSITIVE);

            assertEquals(enabled[i][0], saved().getVideoEnable());
            assertEquals(enabled[i][1], saved().getAudioEnable());
            // Reopening the media dialog checks the button of the stored combination, so each
            // choice makes the round trip.
            assertEquals(choices[i], ((RadioGroup) open(OPTIONS, 0).findViewById(R.id.streamingMedia)).getCheckedRadioButtonId());
        }
    }

    @Test
    public void invalidInputsAreMarkedAndNotSaved() {
        AlertDialog host = open(CONNECT, 1, 0);
        // A host of only a space counts as unset. The error appears on typing, and the neutral
        // save button stays disabled while either field is invalid.
        type(host, R.id.host, " ");
        assertEquals("Host must be set", error(host, R.id.host));
        assertFalse(host.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        type(host, R.id.host, "127.0.0.1");
        type(host, R.id.port, "port");
        assertEquals("Port must be a number", error(host, R.id.port));
        assertFalse(host.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        type(host, R.id.port, "1936");
        // Once host and port are both valid again, the save button is enabled.
        assertTrue(host.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        AlertDialog application = open(CONNECT, 1, 1);
        type(application, R.id.application, "");
        assertEquals("Application must be set", error(application, R.id.application));
        assertFalse(application.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        AlertDialog video = open(OPTIONS, 1);
        // A frame rate beyond the int range gets the same message as zero. Spaces around the key
        // frame interval are accepted, so that field shows no error.
        type(video, R.id.frame_rate, "99999999999");
        type(video, R.id.key_rate_interval, " 50 ");
        // In the video dialog the checks run on the button press.
        press(video, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Framerate must be > 0", error(video, R.id.frame_rate));
        assertNull(error(video, R.id.key_rate_interval));
        type(video, R.id.frame_rate, "0");
        type(video, R.id.key_rate_interval, "");
        // Pressing save with errors leaves the dialog shown and the stored frame rate at its
        // earlier 30.
        press(video, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(video.isShowing());
        assertEquals("Framerate must be > 0", error(video, R.id.frame_rate));
        assertEquals("Keyframe interval is required", error(video, R.id.key_rate_interval));
        assertEquals(30, (int) saved().getVideoFrameRate());

        AlertDialog sharing = open(OPTIONS, 3);
        // A URL without a scheme is refused and nothing is stored, so the sharing URL stays empty.
        type(sharing, R.id.sharing_url, "example.com/live");
        press(sharing, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(sharing.isShowing());
        assertEquals("Invalid URL", error(sharing, R.id.sharing_url));
        assertEquals("", saved().getSharingURL());
    }

    @Test
    public void bitrateListsTheFrameSizesBitratesAndSavesTheChoice() {
        // The bitrate dialog is shown directly through the fragment manager rather than from a
        // menu.
        new BitrateSettingsDialog().show(activity.getSupportFragmentManager(), "bitrate_settings");
        idle();
        AlertDialog bitrates = latest();
        RadioGroup group = (RadioGroup) bitrates.findViewById(R.id.bitrates_group);

        // 640x360 offers 700 to 2500 kbps; the default is the second
        assertEquals(4, group.getChildCount());
        // Four bitrates are offered for the frame size, lowest first, so the last is 2500 kbps.
        assertEquals("2500 kbps", ((TextView) group.getChildAt(3)).getText().toString());
        // The buttons' ids match their positions. Id 1, the second entry, is the checked default,
        // and check(3) picks the fourth.
        assertEquals(1, group.getCheckedRadioButtonId());
        group.check(3);
        press(bitrates, DialogInterface.BUTTON_POSITIVE);
        // The choice is stored as its kbps number.
        assertEquals(2500, (int) saved().getVideoBitRate());
    }

    /**
     * saveConfig stores the host trimmed but keeps its case. Lookup ignores case, so
     * "MEDIA.example.com" finds "Media.Example.com".
     */
    @Test
    public void hostConfigSavesFindsAndListsHosts() {
        ConnectionSettings connection = new ConnectionSettings();
        connection.setHost(" Media.Example.com ");
        connection.setPort(1936);
        connection.setAppName("studio");
        connection.setStreamName("camera1");
        connection.setUsername("publisher");
        connection.setPassword("secret");
        HostConfig.saveConfig(activity, connection);

        HostConfig found = HostConfig.getHostConfig(activity, "MEDIA.example.com");
        assertEquals("Media.Example.com", found.getHostAddress());
        assertEquals(1936, found.getPortNumber());
        assertEquals("studio", found.getApplicationName());
        assertEquals("camera1", found.getStreamName());
        assertEquals("publisher", found.getUsername());
        assertEquals("secret", found.getPassword());
        // Only checks that a save time was recorded, without assuming any particular value.
        assertTrue(found.getSaved() > 0);

        connection.setHost(" ");
        // Saving with a blank host adds no entry, so the list still holds one host. A host that
        // was never saved gives null.
        HostConfig.saveConfig(activity, connection);
        assertEquals(1, HostConfig.getHostConfigs(activity).size());
        assertNull(HostConfig.getHostConfig(activity, "other.example.com"));
    }
}
