/*
 * Checks that CameraRenderer.createVideoFormat turns the capture settings into encoder units. It
 * also checks that drainEncoder passes the encoder's output to a VideoSink, the codec config as
 * NAL units and each frame with its timecode in milliseconds. The sink records each call as one
 * entry in written, which is compared at the end.
 */
package com.lanteza.gocoder.device;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.lanteza.gocoder.broadcast.VideoSink;
import com.lanteza.gocoder.capture.CaptureSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * GL and the encoder's input surface do not run under Robolectric: the encoder here is fed
 * through its input buffers, and what the renderer drains from it is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {
    private final List<String> written = new ArrayList<String>();

    private final VideoSink sink = new VideoSink() {
        public void start(CaptureSettings settings, Handler handler) {
        }

        public void stop() {
        }

        public void writeNalUnits(byte[] frameData, int dataLength) {
            // Byte 4 is the first byte after a 4-byte start code; for the config buffer it is
            // 0x67, printed as 103.
            written.add("nal units " + dataLength + " bytes starting " + frameData[4]);
        }

        public void writeVideoFrame(long timecode, byte[] frameData, int dataLength) {
            written.add("frame " + timecode + " ms " + dataLength + " bytes");
        }
    };

    private static void queue(MediaCodec codec, byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(0);
        ByteBuffer input = codec.getInputBuffer(index);
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
    }

    @Test
    public void theEncoderIsSetUpFromTheCaptureSettingsAndItsOutputReachesTheSink() throws IOException {
        CaptureSettings settings = new CaptureSettings();
        settings.setVideoWidth(640);
        settings.setVideoHeight(360);
        settings.setVideoFrameRate(30);
        settings.setVideoBitrate(1000);
        settings.setVideoKeyFrameInterval(60);
        // A bitrate of 1000 (kbps) becomes 1,000,000 bits per second, and 60 frames at 30 fps
        // become a key frame interval of 2 seconds.
        MediaFormat format = CameraRenderer.createVideoFormat(settings);
        assertEquals(1000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));

        // The AVC encoder registered here copies each input buffer to its output unchanged, so the
        // bytes queued below are exactly what the renderer drains.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // The handler is given no view, and the encoder field is set directly, because the
        // renderer's own encoder setup needs GL.
        CameraRenderer renderer = new CameraRenderer(new CameraViewHandler(null));
        renderer.setVideoSink(sink);
        renderer.encoder = codec;

        // The 11-byte config buffer should reach writeNalUnits. The key frame at 33000
        // microseconds should arrive as a 6-byte frame at 33 ms.
        queue(codec, new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68 }, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(codec, new byte[] { 0, 0, 0, 1, 0x65, 0x11 }, 33000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // With false the renderer drains what is ready so far. The last frame carries the
        // end-of-stream flag and is drained with true.
        renderer.drainEncoder(false);
        queue(codec, new byte[] { 0, 0, 0, 1, 0x41 }, 66000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        renderer.drainEncoder(true);

        // Times in microseconds are divided by 1000, so 33000 becomes 33 and 66000 becomes 66.
        assertEquals("[nal units 11 bytes starting 103, frame 33 ms 6 bytes, frame 66 ms 5 bytes]", written.toString());
    }
}
