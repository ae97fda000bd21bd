package com.lanteza.gocoder.device;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanteza.gocoder.device.gl.EglCore;
import com.lanteza.gocoder.device.gl.EglWindowSurface;
import com.lanteza.gocoder.device.gl.GlUtil;
import com.lanteza.gocoder.device.gl.TextureDrawer;
import com.lanteza.gocoder.device.gl.TextureTarget;
import com.lanteza.gocoder.device.gl.TextureType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides a distinct camera view buffer thread for capturing a still image from the 
 * camera and generating a corresponding bitmap
 */
public class CameraViewBuffer implements Runnable {
	// logger
	private final String logTag = this.getClass().getName();
	
	// synchronization lock for managing threads
	private Object lock = new Object();
	
    /** The OS 2D drawing context handler */
    private EGLContext eglContext;
    
    /** The OS 2D texture identifier for the associated preview */
    private int textureId;

    /** The thread message handler */
	private volatile BufferHandler bufferHandler;
	/** Indicates if the message handler is be ready for messages */
	private boolean ready;
	/** Indicates if the capture thread has started */
	private boolean started;
	
	// message handler for the parent thread
	private Handler handler;
	
	// geometry of the viewable area
	private int viewWidth;         // the target width of the view associated with this container
	private int viewHeight;        // the target height of the view associated with this container
    
	// geometry of the frame being rendered
	private int frameWidth;        // the target width of the frames being exported
	private int frameHeight;       // the target height of the frames being exported
	private int frameRate;         // the target frame capture rate
    
    // geometry used for managing the rendering surface
	private int renderWidth;       // dimensions of the rendering surface
	private int renderHeight;      // dimensions of the rendering surface
	private int offsetX;           // x offset of the frame in the render buffer
	private int offsetY;           // y offset of the frame in the render buffer
    
    // OS rendering resources
    private EglCore eglCore;                             // OS drawing context
    private EglWindowSurface windowSurface;              // OS buffered rendering surface
    private TextureDrawer textureDrawer;                 // utility used to manage rendering to the surface
    
    private boolean mirrored = false;

	/**
	 * Constructor
     * @param handler The message handler of the parent thread
	 */
	public CameraViewBuffer(final Handler handler) {
	    this.handler = handler;
	    
		// camera state
	    this.renderWidth = 0;
	    this.renderHeight = 0;
	    this.frameWidth = 0;
	    this.frameHeight = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        
        // rendering objects
        this.windowSurface = null;
        this.eglCore = null;
        this.eglContext = null;
        this.textureDrawer = null;
        this.textureId = -1;
        
        // threading objects
	    this.bufferHandler = new BufferHandler(this);
	    this.ready = false;
	    this.started = false;
	    
	    // media settings
	    this.frameRate = 4;
	}
	
	/**
	 * Handler execution loop
	 */
	@Override
	public void run() {
		// prepare the thread to run as a looper 
		Looper.prepare();
		
		// safely update the state of the message handler
		synchronized (this.lock) {
			// update the handler and signal the calling thread
			this.bufferHandler = new BufferHandler(this);
			this.ready = true;
			// Wakes startThread, which waits until the handler bound to this looper exists.
			this.lock.notify();
		}
		
		// begin the looper process
		Looper.loop();
		
		// reset the handler state
		synchronized (this.lock) {
			// Reset after the looper quits so the next request starts a new thread.
			this.started = false;
			this.ready = false;
			this.bufferHandler = null;
		}
	}
	
	/**
	 * Starts the media preview thread
	 */
	private void startThread() {
		// initialize the buffer thread if necessary
		synchronized (this.lock) {
			// At most one buffer thread runs at a time.
			if (!this.started) {
				// prepare the variable used to track the state of thread
				this.started = true;
				// create the thread and start it
				final Thread thread = new Thread(this, "CameraViewBuffer");
				thread.start();
				// wait on the lock
                while (!this.ready) {
                	try {
                		// Interrupts are ignored; the wait repeats until the thread reports ready.
                		this.lock.wait();
                	} catch (final InterruptedException e) {}
                }
			}
		}
	}
	
	/**
	 * Sets the various render options of the buffer
	 * @param frameWidth The width of the target frame
	 * @param frameHeight The height of the target frame
	 * @param viewWidth The width of the target view
	 * @param viewHeight The height of the target view
	 * @param frameRate The target frame rate for capture
	 * @param mirrored If the preview is being mirrored
	 */
	public synchronized void configure(
	        final int frameWidth, final int frameHeight,
	        final int viewWidth, final int viewHeight,
	        final int frameRate, final boolean mirrored) {
	    
	    // track if the frame dimensions have changed
	    final boolean dimensionsChanged = (frameWidth != this.frameWidth || frameHeight != this.frameHeight || viewWidth != this.viewWidth || viewHeight != this.viewHeight) ? true : false;
	    
	    // save the state of the frame being processed
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frameRate = frameRate;
        this.mirrored = mirrored;
	    
        // save the container view size
	    this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
	    // calculate how much extra surface we need to render the frame to the desired size
		final float wScale = ((float)frameWidth / (float)viewWidth);
		// Example: frame 640x480, view 1080x1920 gives wScale 0.593 and renderHeight 1138.
		this.renderHeight = Math.round(wScale * viewHeight);

		// does the render height need extra height included
		final float hScale = (this.renderHeight < frameHeight) ? ((float)frameHeight / (float)viewHeight) : wScale;
		this.renderWidth = Math.round(hScale * viewWidth);
		this.renderHeight = Math.round(hScale * viewHeight);

		// generate offsets to recenter the render surface as a delta from render size and frame size
		this.offsetX = Math.round((this.renderWidth - frameWidth) / 2f);
		this.offsetY = Math.round((this.renderHeight - frameHeight) / 2f);
		
		// swap to avoid drawing into boarders discarded in final render
		if (this.offsetX > this.offsetY) {
			this.renderHeight = frameHeight;
			this.offsetY = 0;
		} else {
			this.renderWidth = frameWidth;
			this.offsetX = 0;
		}
		
		// as the render surface is effected, release the current surface
        if (dimensionsChanged) {
    	   // The surface is sized from the render dimensions, so a new one is needed; the GL
    	   // context itself is kept. configure, readFrame and releaseResources share this buffer's
    	   // lock, so the surface is never released while the buffer thread reads a frame.
    	   this.releaseResources(false);
        }
	}
	
	/**
	 * Identifies the parent GL Context 
	 * @param context The GL Context providing the associated preview resources
	 * @param textureId The OpenGL texture identifier
	 */
	public void setEglContext(final EGLContext context, final int textureId) {
	    this.eglContext = context;
	    this.textureId = textureId;
	}
	
    /**
     * Requests the texture image from the preview
     * @param frame The frame buffer provided by the camera 
     */
	public void requestFrame(final SurfaceTexture frame) {
		// launch the thread to process any requests
		this.startThread();
		
		// get the transformation matrix
        final float[] tex = new float[16];
        frame.getTransformMatrix(tex);
		
        // skip frames which carry no timestamp
        final long timestamp = frame.getTimestamp();
        // A zero timestamp marks a texture with no image yet, so no message is sent.
        if (timestamp == 0) {
            Log.w(logTag, "got SurfaceTexture with timestamp of zero");
        } else {
        	// generate and dispatch a message to the buffer to capture the frame
        	this.bufferHandler.sendMessage(
        			this.bufferHandler.obtainMessage(BufferHandler.EXPORT_FRAME, this.mirrored ? 1 : 0, 0, tex));
        }

	}

	/**
	 * Reads the content of the frame buffer
	 * @param mtx The transformation to be applied to the rendered texture
	 */
	synchronized void readFrame(final float[] mtx) {
		// ensure we have valid geometry to process
        if (this.frameWidth > 0 && this.frameHeight > 0) { 
    		// prepare the GL drawing context / resources for rendering
    		this.prepareGl();
    		// render the frame to the buffer as indicated
    		this.textureDrawer.draw(this.textureId, mtx);

            // create a buffer large enough to hold the RGBA pixels of the frame
            final ByteBuffer buffer = ByteBuffer.allocateDirect(this.frameWidth * this.frameHeight * 4);
            // read the pixel data in little endian order
            buffer.order(ByteOrder.LITTLE_ENDIAN);
    		// read the frame from the buffer into the memory ByteBuffer
            GLES20.glReadPixels(this.offsetX, this.offsetY, this.frameWidth, this.frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            // Reads only the frame area, skipping the centring padding.
            GlUtil.checkGlError("glReadPixels");
            // rewind the buffer
            buffer.rewind();
            
            // create an intermediate array of pixels
            final int numPixels = this.frameWidth * this.frameHeight;
            final int pixels[] = new int[numPixels];
            // populate the pixel data into pixels
            buffer.asIntBuffer().get(pixels);
            
            // swap the red and blue channels within each pixel value
            for (int i = 0; i < numPixels; i++) {
                final int pix  = pixels[i];
                // In little-endian order the int is ABGR; swapping red and blue gives the ARGB
                // layout Bitmap expects.
                final int pixA = pix & 0xff000000;
                final int pixR = (pix & 0x00ff0000) >> 16;
                final int pixG = pix & 0x0000ff00;
                final int pixB = (pix & 0x000000ff) << 16;
                pixels[i] = pixA | pixR | pixG | pixB;
            }

            // create a bitmap from the flipped array of ARGB data
            final Bitmap frameBitmap = Bitmap.createBitmap(this.frameWidth, this.frameHeight, Bitmap.Config.ARGB_8888);
            // populate the bitmap with the new pixel data beginning with the last position and stepping back a single line
            frameBitmap.setPixels(pixels, pixels.length - this.frameWidth, -this.frameWidth, 0, 0, this.frameWidth, this.frameHeight);          
            
            // compress the image data as a PNG
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless; the quality value 100 has no effect on it.
            frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            // clean up the bitmap resources now that the buffer has been compressed
            frameBitmap.recycle();
            
            // wrap the compressed ByteBuffer with a CapturedFrame instance
            final CapturedFrame capturedFrame = new CapturedFrame(this.frameWidth, this.frameHeight, this.frameRate, baos.toByteArray());
            
            // send the PNG data to the main preview thread
    		handler.sendMessage(handler.obtainMessage(CameraViewHandler.UPDATE_SNAPSHOT, capturedFrame));
        }
    }

    /**
     * Initializes the GL context
     */
    private void prepareGl() {
        // The EGL context is shared with eglContext so the preview texture can be read here.
        if (this.eglCore == null) {
        	// create a new EGL instance
            this.eglCore = new EglCore(this.eglContext, EglCore.FLAG_RECORDABLE);
        }

        // When the render size is zero or negative, no surface is made and the else branch calls
        // makeCurrent on a null surface.
        if (this.windowSurface == null && this.renderWidth > 0 && this.renderHeight > 0) {
        	// create a window surface, and make it current
            this.windowSurface = new EglWindowSurface(this.eglCore, this.renderWidth, this.renderHeight);
            this.windowSurface.makeCurrent();            

            // adjust the viewport to take into account the extra padding that was added to help with rotation/zooming
            GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);
            // create a primitive texture drawer on the rendering surface
			this.textureDrawer = new TextureDrawer(new TextureTarget(TextureType.TEXTURE_EXT));
        } else {
            // ensure the render surface is active
        	this.windowSurface.makeCurrent();
            // refresh the viewport to take into account the extra padding that was added to help with rotation/zooming
            GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);
        }
    }
    
    /**
     * Release any resources associated with the output surface
     */
    synchronized void releaseResources(final boolean isAppShutdown) {
    	// Mirroring resets to false only with the GL context; configure sets it again.
    	if (isAppShutdown) {
    		this.mirrored = false;
    	}

    	// release the window surface if present
    	if (this.windowSurface != null) {
    		this.windowSurface.release();
    		this.windowSurface = null;
        }
    	// release the texture drawer if present
    	if (this.textureDrawer != null) {
    		this.textureDrawer.release(false);
    		this.textureDrawer = null;
        }
    	// release  the GL context if required
    	if (isAppShutdown && this.eglCore != null) {
    		this.eglCore.release();
    		this.eglCore = null;
        }
    }
}
