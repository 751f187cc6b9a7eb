/*
 * Opens the first front-facing camera when the surface is created, sets its preview to 640x480 and
 * streams frames into one reusable byte buffer that the camera keeps refilling. The SurfaceHolder
 * callbacks drive the lifecycle: surfaceCreated opens and configures the camera and calls
 * startPreview, and surfaceDestroyed stops and releases it. The buffer mNV21Data is shared between
 * the camera's preview callback and the readers getImageData, readImageData, getImageBitmap and
 * getJpegData, which copy or convert whatever frame it holds at call time. Bitmap conversion goes
 * from NV21 to JPEG to Bitmap, then rotates 270 degrees and mirrors. setViewOrientation must run
 * before surfaceCreated for the preview angle to use it.
 */
package com.ixnotec.vb.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixnotec.vb.VbLog;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a preview of the camera. 
 */
@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, CameraSource {
    static final String TAG = "CameraView";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Index of the opened camera, or -1 when no front-facing camera was found.
     */
    private int mCamId = - 1;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	/**
	 * Single frame buffer handed to the camera and refilled with each new preview frame; null
	 * until surfaceCreated has configured a camera.
	 */
	private byte[] mNV21Data;
    /**
     * Stops startPreview from queuing the buffer and registering the callback twice; reset
     * whenever the preview is stopped or the camera released.
     */
    private boolean bCameraStarted = false;
    private Context mContext;
    /**
     * A Surface.ROTATION_* value read by getCameraDisplayOrientation; stays 0 unless
     * setViewOrientation is called.
     */
    private int mRotation;
    
    /**
     * Each constructor registers this view as the holder callback, so surface lifecycle events
     * open and close the camera, and keeps the screen on while the surface is shown.
     */
    public CameraView(Context context) {
        super(context);
		Log.d(TAG, "CameraPreview");
        this.mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);

        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.setKeepScreenOn(true);
    }
    
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
		Log.d(TAG, "CameraPreview - AttributeSet");
        this.mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);

        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.setKeepScreenOn(true);
    }
    
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		Log.d(TAG, "CameraPreview - AttributeSet - defStyle");
        this.mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);

        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.setKeepScreenOn(true);
    }

    /**
     * The value is only stored; a preview that is already running keeps its angle until the next
     * surfaceCreated.
     */
    public void setViewOrientation(int rotation) {
        Log.d(TAG,"setViewOrientation: " + rotation);
        mRotation = rotation;
    }

    public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"surfaceCreated");

        // The camera is opened before the surface check, so a missing surface leaves the camera
        // open but without a preview.
        mCamera = createCamera();

        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        if (mCamera == null){
           return;
        }

        requestLayout();
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size previewSize = getPreviewSize(mCamera);
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // Also writes the picture rotation into parameters as a side effect, so it must run before
        // setParameters.
        int cameraAngle = getCameraDisplayOrientation(parameters);
        mCamera.setDisplayOrientation(cameraAngle);
        mCamera.setParameters(parameters);
        
        // The buffer size follows the applied format's bits per pixel: for a 12-bit format such as
        // NV21, 640*480*12/8 = 460800 bytes.
        int bpp = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
        mNV21Data = new byte[previewSize.width*previewSize.height * bpp/8];

        startPreview();
    }

  
  /**
   * Releases any camera already held so a recreated surface cannot leave two open. Returns null
   * when there is no front camera or when Camera.open throws, for example because another client
   * holds the camera.
   */
  private Camera createCamera() {
		Log.d(TAG,"createCamera");
		destroyCamera();
		
		//front camera
	    mCamId = getCameraFacingId(Camera.CameraInfo.CAMERA_FACING_FRONT);
	    
	    //no front camera
	    if(mCamId == -1) {
	        Log.e(TAG, "No front camrera found");
	    	return null;
	    }    

	    Camera camera = null;
	    try {
	    	camera = Camera.open(mCamId);
	    } catch (RuntimeException e) {
			//camera failed to open
	        Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
	        camera = null;
	    }

		return camera;
	}
	
	/**
	 * Stops the preview and detaches both callback styles before release, so no frame callback
	 * reaches a released camera; does nothing when no camera is held.
	 */
	private void destroyCamera() {
	    if (mCamera != null) {
			Log.d(TAG,"destroyCamera");
		    mCamera.stopPreview();
		    mCamera.setPreviewCallbackWithBuffer(null); 
		    mCamera.setPreviewCallback(null);
		    bCameraStarted = false;
	        mCamera.release();
	        mCamera = null;
	    }
	}


    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG,"surfaceChanged: width = " + w + "- height = " + h);
    }

    /**
     * Converts mRotation to degrees and derives two angles from the sensor orientation of mCamId:
     * the returned one for the on-screen preview, and the one set on parameters for captured
     * pictures.
     */
    private int getCameraDisplayOrientation(Camera.Parameters parameters) {
  		Camera.CameraInfo info = new Camera.CameraInfo();
  		Camera.getCameraInfo(mCamId, info);

  		int degrees = 0;
  		switch (mRotation) {
  			case Surface.ROTATION_0:
                degrees = 0;
                break;
  			case Surface.ROTATION_90:
                degrees = 90;
                break;
  			case Surface.ROTATION_180:
                degrees = 180;
                break;
  			case Surface.ROTATION_270:
                degrees = 270;
                break;
  		}

  		int camDisplayOrientation = 0;
  		int displayOrientation = 0;
  		// Example: front camera with sensor orientation 270 and ROTATION_0 gives 270, and the
  		// mirrored display angle is (360-270)%360 = 90. Back camera with orientation 90 and
  		// ROTATION_90 gives (90-90+360)%360 = 0. An unrecognized rotation counts as 0 degrees.
  		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
  			camDisplayOrientation = (info.orientation + degrees) % 360;
  			displayOrientation = (360 - camDisplayOrientation) % 360;  // compensate the mirror
  		} else {  // back-facing
  			displayOrientation = (info.orientation - degrees + 360) % 360;
  			camDisplayOrientation = displayOrientation;
  		}

  		Log.d(TAG,"setCameraDisplayOrientation: angle = " + camDisplayOrientation);
  		Log.d(TAG,"setCameraDisplayOrientation: display angle = " + displayOrientation);

        //this only apply to onPictureTaken - displayOrientation apply to the preview
  		parameters.setRotation(camDisplayOrientation);

    	return displayOrientation;
	}
     
    /**
     * Overwrites the width and height of the reported Size with 640x480 when the camera lists that
     * size; otherwise the reported size stays.
     */
    private Camera.Size getPreviewSize(Camera camera) {
    	Camera.Size size = camera.getParameters().getPreviewSize();
		Log.d(TAG,"getPreviewSize: w:h= " + size.width + "/" + size.height);
        //a hack to get different preview size
    	if (camera.getParameters().getSupportedPreviewSizes().contains(camera.new Size(640, 480))) {
    		size.height = 480;
    		size.width = 640;
    	}
    	
    	return size;
    }
    
    /**
     * Among sizes whose width/height ratio is within 0.1 of w/h, picks the one whose width is
     * closest to h; if none match the ratio, takes the closest width over all sizes. Returns null
     * for a null list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
    	Log.d(TAG,"getOptimalPreviewSize: w x h  = " + w + "x" + h);
	    final double ASPECT_TOLERANCE = 0.1;
	    double targetRatio = (double) w / h;
	    if (sizes == null) return null;

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    int targetHeight = h;

	    // Try to find an size match aspect ratio and size
	    for (Camera.Size size : sizes) {
	        double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
	        if (Math.abs(size.width - targetHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.width - targetHeight);
	        }
	    }

	    // Cannot find the one match the aspect ratio, ignore the requirement
	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs(size.width - targetHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.width - targetHeight);
	            }
	        }
	    }
	    return optimalSize;
    }

    /**
     * Releasing here means the camera is opened again on the next surfaceCreated.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
		destroyCamera();
    }
    
    /**
     * Does nothing without a camera or when already started. The single buffer is queued once, and
     * the callback queues each filled buffer again, so the camera keeps overwriting mNV21Data with
     * the newest frame.
     */
    public void startPreview() {
	    if(mCamera != null && !bCameraStarted) {
			VbLog.d(TAG,"startPreview");
		    mCamera.addCallbackBuffer(mNV21Data);
	        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
				    public void onPreviewFrame(byte[] data, Camera cameraIn) {
					    synchronized(cameraIn){
					    	mCamera.addCallbackBuffer(data);
					    }
				    }
			    });
			
	        // Important: Call startPreview() to start updating the preview
	        // surface. Preview must be started before you can take a picture.
	        try {
		        // If setPreviewDisplay or startPreview throws, the error is only logged and
		        // bCameraStarted stays false, so a later call can retry.
		        mCamera.setPreviewDisplay(mHolder);
	    	    mCamera.startPreview();        	  
		    	bCameraStarted = true;
	        } catch (Exception e){
	            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
	        }
	    }
    }
    
    /**
     * Unlike destroyCamera this keeps the camera open; startPreview can restart it and queues the
     * buffer again because the callback was removed here.
     */
    public void stopPreview() {
    	if(mCamera != null) {
			VbLog.d(TAG,"stopPreview");
		    mCamera.stopPreview();     
		    mCamera.setPreviewCallbackWithBuffer(null); 
		    bCameraStarted = false;
	    }  	
    }
    
    /**
     * Returns a snapshot copy that does not change as new frames arrive, or null before any camera
     * was configured.
     */
    public byte[] getImageData() {
    	if(mNV21Data == null) {
    		return null;
    	}

    	byte[] imageData = new byte[mNV21Data.length];
    	System.arraycopy(mNV21Data, 0, imageData, 0, mNV21Data.length);
    	
		return imageData;
    }

    public Bitmap getImageBitmap() {
    	return convertToBitmap(mNV21Data);
    }
    
    /**
     * These are the unrotated preview dimensions; convertToBitmap rotates 270 degrees, so a
     * 640x480 frame yields a 480x640 bitmap.
     */
    public int getImageWidth() {
    	return mPreviewWidth;
    }
    
    public int getImageHeight() {
    	return mPreviewHeight;
    }

    public byte[] getJpegData(){
        return getJpegData(100);
    }

    /**
     * Returns null without a camera. The frame is encoded twice: to JPEG at quality 100 inside
     * convertToBitmap, then again at the given quality after rotating and mirroring.
     */
    public byte[] getJpegData(int quality){
        VbLog.d(TAG, "getJpegData");

        if(mCamera == null) {
            return null;
        }

        Bitmap image = convertToBitmap(mNV21Data);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] jpegData = stream.toByteArray();

        return jpegData;
    }

    /**
     * Converts a caller-supplied NV21 frame the same way, using the current camera's preview size
     * for its dimensions; returns null without a camera.
     */
    public byte[] convertToJpeg(byte[] nv21Data, int quality){
        Bitmap image = convertToBitmap(nv21Data);
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] jpegData = stream.toByteArray();

        return jpegData;
    }

    public Bitmap convertToBitmap(byte[] nv21Data){
        VbLog.d(TAG, "convertToBitmap");

        if(mCamera == null) {
            return null;
        }

    	// The dimensions come from the live camera parameters, so nv21Data must match the current
    	// preview size.
    	int width = mCamera.getParameters().getPreviewSize().width;
    	int height = mCamera.getParameters().getPreviewSize().height;
        YuvImage yuv = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpegData = out.toByteArray();

        Bitmap image = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

        //hack: turn and mirror the image
        image = rotateBitmap(image, 270);
        // After the 270-degree turn, scaling x by -1 flips the image left to right.
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

        return image;
    }

    //rotate the bitmap by the given angle in degrees
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the first camera index whose facing matches, or -1 if none does.
     */
    private int getCameraFacingId(int facing) {
      int numberOfCameras = Camera.getNumberOfCameras();
      for (int i = 0; i < numberOfCameras; i++) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);
        if (info.facing == facing) {
          return i;
        }
      }
      return -1;
    }
   
   
	/*
	 * read latest image data from the camera
	 * 
	 * @param imageData     buffer that will carry the image data
	 * @param bufferSize    size of the buffer, must not be smaller than the frame size
	 * 
	 * @return filled <code>imageData</code> byte array size
	 */
	public int readImageData(final byte[] imageData, int bufferSize) {
		VbLog.d(TAG, "readImageData");
		
		if (imageData == null) {
			throw new  IllegalArgumentException("imageData is null");
		}
		
		// bufferSize is checked against the frame length as the capacity of imageData, and the
		// frame is always copied to index 0. Example: a 460800-byte frame with bufferSize 400000
		// throws IllegalArgumentException. Returns -1 while no frame buffer exists.
		if(mNV21Data != null) {
			if(bufferSize < mNV21Data.length) {
				throw new IllegalArgumentException("buffer size < frame size: " + bufferSize + "<" + mNV21Data.length);
			}
			System.arraycopy(mNV21Data, 0, imageData, 0, mNV21Data.length);
			
			return mNV21Data.length;
		}
		
		return -1;
	}
}
