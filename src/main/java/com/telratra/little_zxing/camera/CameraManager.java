package com.telratra.little_zxing.camera;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, runs its preview on the given surface and hands single preview frames
 * to a handler for decoding. Also gives the framing rectangle that the viewfinder draws.
 */
public final class CameraManager {

	private final Context context;
	private Camera camera;
	private boolean previewing;
	/** Size of the preview frames, as Camera.Parameters reports it after opening. */
	private Point previewSize;
	private Rect framingRect;
	/** Receives the next frame; cleared once it has been handed over. */
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * One-shot callback: the frame goes to previewHandler as message previewMessage, with the
	 * NV21 bytes in obj and the preview width and height in arg1 and arg2.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera theCamera) {
			Handler thePreviewHandler = previewHandler;
			if (thePreviewHandler != null) {
				previewHandler = null;
				thePreviewHandler.obtainMessage(previewMessage, previewSize.x,
						previewSize.y, data).sendToTarget();
			}
		}
	};

	public CameraManager(Application application) {
		this.context = application;
	}

	/**
	 * Opens the camera (once) and shows its preview on the holder's surface.
	 * 
	 * @throws IOException
	 *             when there is no camera or the surface cannot be used
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			Camera theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException("no back-facing camera");
			}
			camera = theCamera;
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// The sensor is landscape; turn the shown preview upright on a portrait screen.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewSize = new Point(size.width, size.height);
		}
		camera.setPreviewDisplay(holder);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			previewHandler = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * Asks for one preview frame; it arrives at handler as message what (see previewCallback).
	 */
	public synchronized void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * The square, in screen pixels, where the user should hold the code: 5/8 of the shorter
	 * screen side, centred.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
			int left = (metrics.widthPixels - side) / 2;
			int top = (metrics.heightPixels - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}
}
