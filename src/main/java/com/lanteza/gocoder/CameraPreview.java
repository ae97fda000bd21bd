package com.lanteza.gocoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

/**
 * A simple implementation of a camera preview surface which shows the content of a buffer.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private byte[] pixelBuffer;
    private Bitmap background;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        getHolder().addCallback(this);

        pixelBuffer = null;

        // SurfaceView skips onDraw by default; this enables it so invalidate() repaints the buffer
        // or background.
        setWillNotDraw(false);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Canvas c = null;
        try {
            c = holder.lockCanvas(null);

            synchronized (holder) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_preview);

                int screenHeight = this.getHeight();

                // Scale the background so that its height matches the view's height
                float scale = (float) bitmap.getHeight() / (float) screenHeight;
                // Dividing by the height ratio keeps the aspect ratio, e.g. a 400x800 bitmap in a
                // 400 px tall view gives scale 2 and 200x400.
                int width = Math.round(bitmap.getWidth() / scale);
                int height = Math.round(bitmap.getHeight() / scale);

                background = Bitmap.createScaledBitmap(bitmap, width, height, true);

                draw(c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                // Posting only a locked canvas; lockCanvas can return null when the surface is not
                // ready.
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void clearPixelBuffer() {
        pixelBuffer = null;

        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The buffer must hold encoded image data; if decoding fails the bitmap is null, and so is
        // the background before surfaceCreated runs. Without a bitmap nothing is drawn.
        final Bitmap bmp = pixelBuffer != null ? BitmapFactory.decodeByteArray(pixelBuffer, 0, pixelBuffer.length) : background;

        if (bmp != null)
            canvas.drawBitmap(bmp, 0, 0, new Paint());
    }

    public void setPixelBuffer(byte[] buffer) {
        // Copying keeps later writes by the caller from changing the frame being drawn; a null
        // buffer throws here.
        pixelBuffer = Arrays.copyOf(buffer, buffer.length);

        invalidate();
    }
}
