package com.lanteza.gocoder;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: a back camera with a torch and continuous focus and a
 * front camera (ShadowCamera), an AAC encoder (ShadowMediaCodecList, ShadowMediaCodec) and
 * microphone samples (ShadowAudioRecord).
 */
public final class TestDevice {

    /**
     * Only static helpers; never instantiated.
     */
    private TestDevice() {
    }

    /** Adds the back camera, and the front camera when two are asked for. */
    public static void addCameras(int count) {
        // Camera 0 is always the back camera with torch and focus modes. Any count above 1 adds
        // only the front camera, as camera 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        if (count > 1) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        }
    }

    private static void addCamera(int cameraId, int facing, boolean torch) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report the same mounting orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(cameraId, info);

        // ShadowCamera keeps each camera's parameters, so later opens see these
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.setMaxNumFocusAreas(1);
        if (torch) {
            // Supported modes are read from these raw parameter lists. The front camera gets none,
            // so it offers neither torch nor continuous focus.
            parameters.set("flash-mode-values", "off,torch");
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            parameters.set("focus-mode-values", "auto,continuous-video");
        }
        // Released so the app can open the camera itself.
        camera.release();
    }

    /** Adds an AAC encoder that passes its input through, and a microphone playing a tone. */
    public static void addMicrophone() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build())
                .build());
        // The encoder copies as many input bytes as fit in the output buffer.
        ShadowMediaCodec.addEncoder("test.aac.encoder", new ShadowMediaCodec.CodecConfig(65536, 512,
                (in, out) -> {
                    while (in.hasRemaining() && out.hasRemaining()) {
                        out.put(in.get());
                    }
                }));

        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // about as long as a real read of the encoder's block takes
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    // Amplitude 64 with a period of about 50 samples: i = 0 gives 0, and i = 13
                    // gives (byte) 63.9 = 63. Every read restarts at i = 0 and fills the whole
                    // request, so a read never comes back short.
                    buffer[offset + i] = (byte) (64 * Math.sin(i / 8.0));
                }
                return size;
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each pass, so one already true returns at once without
        // idling the looper. An interrupt also ends with false.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
