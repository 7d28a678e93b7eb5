/*
 * Opens the camera when the surface appears, turns on the torch and starts the preview once the
 * surface size is known, and hands every preview frame to the DrawOnTop, then asks it to redraw.
 */
package com.dravezo.heartbeat;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

// The camera preview, lit by the torch; each frame goes to the DrawOnTop.
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	Camera mCamera;
	Camera.Size mSize;
	DrawOnTop mDrawOnTop;

	Preview(Context context, DrawOnTop drawOnTop)
	{
		super(context);
		mDrawOnTop = drawOnTop;
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				// mSize is set in surfaceChanged, which also starts the preview, so frames only
				// arrive once it is known.
				mDrawOnTop.onFrame(data, mSize.width, mSize.height);
				mDrawOnTop.invalidate();
			}
		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(parameters);
		mSize = parameters.getPreviewSize();
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The callback is cleared before the camera is released, so no frame reaches the overlay
		// afterwards.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
