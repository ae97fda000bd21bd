package com.lanteza.gocoder.device;

import android.graphics.SurfaceTexture;

/**
 * Hands a CameraView the preview texture that its renderer posts once the GL surface exists,
 * which never happens under Robolectric.
 */
public final class TestSurface {

    private TestSurface() {
    }

    public static void createFor(CameraView view) {
        view.attachSurfaceTexture(new SurfaceTexture(0));
    }
}
