/*
 * Builds MainActivity under Robolectric with shadow cameras from TestDevice and checks what the
 * screen shows and how its controls change the camera. start() adds the cameras, sets the activity
 * up, and then creates the preview texture, which activates the camera; tests that need a
 * different order build the activity themselves. Camera effects are read back through
 * getParameters, touches are down/up MotionEvent pairs, and dialogs, toasts and started intents
 * are read through shadows after idling the main looper. Further tests cover a preview and a meter
 * with no data, Log2's uncaught error handler and the share intent.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanteza.gocoder.device.CameraView;
import com.lanteza.gocoder.device.TestSurface;
import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.widget.AudioMeter;

import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Cameras are added before setup, so the activity finds them when it is created.
     */
    private MainActivity start(int cameras) {
        TestDevice.addCameras(cameras);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the renderer's preview texture, which activates the camera
        TestSurface.createFor((CameraView) activity.findViewById(R.id.cameraView));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Camera.Parameters parameters(MainActivity activity) {
        // Fetched again on each call, so a test always sees what the app last set on the camera.
        return activity.getActiveCamera().getCamera().getParameters();
    }

    /**
     * The up event follows the down by 10 ms at the same point; the focus test sends two of these
     * taps 100 ms apart as a double tap.
     */
    private static void tap(View view, float x, float y, long when) {
        view.dispatchTouchEvent(MotionEvent.obtain(when, when, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(when, when + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void startsWithThePreviewAndItsControls() {
        MainActivity activity = start(2);

        // The application object must be the app's GoCoder class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GoCoder);
        assertTrue(activity.findViewById(R.id.cameraView) instanceof CameraView);
        assertTrue(activity.getActiveCamera().isActive());
        assertEquals("Ready", text(activity, R.id.statusText));
        assertEquals("Start", text(activity, R.id.broadcastButton));
        for (int id : new int[] { R.id.connectSettingsButton, R.id.optionsButton, R.id.shareButton,
                R.id.switchCameraButton, R.id.torchButton }) {
            assertTrue(shown(activity, id));
        }
        assertFalse(shown(activity, R.id.recordingTimer));
        assertFalse(shown(activity, R.id.helpScreen));
    }

    @Test
    public void aPreviewWithNothingToShowAndAMeterStoppedBeforeSamplingDoNotFail() {
        // The preview must draw without failing both with no pixel data and with a three-byte
        // buffer.
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        preview.onDraw(canvas);
        preview.setPixelBuffer(new byte[] { 1, 2, 3 });
        preview.onDraw(canvas);

        AudioMeter meter = (AudioMeter) start(1).findViewById(R.id.audioMeter);
        // Setting states 0 and 17 on a meter that never sampled must not fail, and the meter stays
        // hidden.
        meter.setState(0);
        meter.setState(17);
        assertEquals(View.GONE, meter.getVisibility());
    }

    @Test
    public void anUncaughtErrorReportedRemotelyStillReachesTheDefaultHandler() {
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The test's handler is installed before Log2 is configured for remote logging, and the
        // handler in place afterwards must pass the same error object on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
        try {
            Properties properties = new Properties();
            properties.setProperty("com.lanteza.gocoder.flurry.release", "analytics-key");
            properties.setProperty("com.lanteza.gocoder.log.remote", "true");
            Log2.configure(properties);
            RuntimeException error = new RuntimeException("failed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            assertSame(error, handed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            Log2.configure(new Properties());
        }
    }

    @Test
    public void aPreviewSizeSetBeforeThePreviewTextureIsTakenWhenTheCameraActivates() {
        TestDevice.addCameras(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraView view = (CameraView) activity.findViewById(R.id.cameraView);

        // The size is set while no texture exists, and it must still be applied when the texture
        // arrives and the camera activates.
        view.setPreviewSize(640, 480);
        TestSurface.createFor(view);
        assertEquals("640x480", view.getVideoSize().toString());
    }

    @Test
    public void aDeviceWithoutACameraShowsAMessage() {
        // With no camera info registered, the activity finds no camera at all.
        ShadowCamera.clearCameraInfo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(activity.getActiveCamera());
        assertEquals("No camera is available on this device", text(activity, R.id.statusText));
        assertFalse(shown(activity, R.id.switchCameraButton));
        assertFalse(shown(activity, R.id.torchButton));
    }

    @Test
    public void theHelpButtonsOfBothMenusShowTheHelpScreenAndATapClosesIt() {
        MainActivity activity = start(1);

        // In both menus the help action sits in the positive button; idling the looper after each
        // click lets the dialog and then the help screen appear.
        for (int menu : new int[] { R.id.connectSettingsButton, R.id.optionsButton }) {
            activity.findViewById(menu).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(activity, R.id.helpScreen));

            activity.findViewById(R.id.helpScreen).performClick();
            assertFalse(shown(activity, R.id.helpScreen));
        }
    }

    @Test
    public void aTapFocusesThereAndADoubleTapTurnsContinuousFocusOff() {
        MainActivity activity = start(1);
        View preview = activity.findViewById(R.id.cameraView);
        // Continuous video focus is the mode right after the camera activates.
        assertEquals("continuous-video", parameters(activity).getFocusMode());

        tap(preview, 100, 200, SystemClock.uptimeMillis());
        // Advancing the looper by a second lets the tap's handling finish before the camera
        // parameters are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("auto", parameters(activity).getFocusMode());
        // A single tap sets exactly one focus area and requests an auto focus.
        assertEquals(1, parameters(activity).getFocusAreas().size());
        assertTrue(shadowOf(activity.getActiveCamera().getCamera()).hasRequestedAutoFocus());

        // continuous focus was turned off by the tap, so a double tap turns it on again
        long when = SystemClock.uptimeMillis();
        tap(preview, 100, 200, when);
        // Same point, 100 ms after the first tap.
        tap(preview, 100, 200, when + 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("continuous-video", parameters(activity).getFocusMode());
        assertEquals("Continuous focus on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchOpensTheOtherCameraAndSavesItAndTheTorchFollowsTheCamera() {
        MainActivity activity = start(2);
        assertEquals(0, activity.getActiveCamera().getCameraId());

        // Each click toggles the back camera's flash mode between torch and off.
        activity.findViewById(R.id.torchButton).performClick();
        assertEquals("torch", parameters(activity).getFlashMode());
        activity.findViewById(R.id.torchButton).performClick();
        assertEquals("off", parameters(activity).getFlashMode());

        // Switching opens camera 1 and also saves its id in GoCoderSettings.
        activity.findViewById(R.id.switchCameraButton).performClick();
        assertEquals(1, activity.getActiveCamera().getCameraId());
        assertEquals(1, (int) new GoCoderSettings(activity).getCameraId());
        // the front camera has no torch
        assertFalse(shown(activity, R.id.torchButton));
    }

    @Test
    public void shareSendsTheSharingMessageAndUrlThroughTheShareSheet() {
        MainActivity activity = start(1);
        // Committed before the click, so the share action reads the new message and URL.
        new GoCoderSettings(activity).setSharingMessage("Watch me live")
                .setSharingURL("https://example.com/live").commitPreferences();

        activity.findViewById(R.id.shareButton).performClick();

        // The share sheet is a chooser that wraps the ACTION_SEND intent, which is read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the message, one space, then the URL.
        assertEquals("Watch me live https://example.com/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
