/*
 * Forwards camera preview frames and their format, size and rotation to native code.
 * setCameraParams stores all three and sends them natively, setCameraRotation resends them only
 * when the rotation changes, and onPreviewFrame hands each frame's bytes straight through.
 * setCameraRotation reads the stored size, so setCameraParams must have run first.
 */
package com.cysadex.pjsip;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.cysadex.log.Logger;

/**
 * Class to forward camera frames to native code.
 */
class NativePreviewCallback implements Camera.PreviewCallback {
	private static final Logger sLog = new Logger(NativePreviewCallback.class);

	// Update the camera parameters of the preview, and pass the camera
	// orientation to native code.
	public void setCameraParams(Camera.Parameters params,
			int screenRotationDegrees) {
		// With no parameters, the format falls back to NV21 and the size to -1 by -1, and these
		// values still reach native code.
		if (params == null) {
			mImageFormat = ImageFormat.NV21;
			mImageSize.width = -1;
			mImageSize.height = -1;
		} else {
			mImageFormat = params.getPreviewFormat();
			mImageSize = params.getPreviewSize();
		}
		mImageRotation = screenRotationDegrees;

		sLog.i("Set parameters for native preview: format=", mImageFormat,
				" size=", mImageSize.width, "x", mImageSize.height,
				" rotated ", mImageRotation, " degrees");
		nativeSetFrameInfo(mImageFormat, mImageSize.width, mImageSize.height,
				mImageRotation);
	}

	public void setCameraRotation(int screenRotationDegrees) {
		// Unchanged rotation sends nothing, so 90 followed by 90 makes one native call.
		if (screenRotationDegrees != mImageRotation) {
			sLog.i("Changing rotation from ", mImageRotation, " to ",
					screenRotationDegrees);
			mImageRotation = screenRotationDegrees;
			nativeSetFrameInfo(mImageFormat, mImageSize.width,
					mImageSize.height, mImageRotation);
		}
	}

	// Implement Camera.PreviewCallback
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		nativePreviewFrame(data);
	}

	private static native void nativeSetFrameInfo(int format, int width,
			int height, int screenRotation);

	private static native void nativePreviewFrame(byte[] javaData);

	int mImageFormat;
	Camera.Size mImageSize;
	int mImageRotation;
}
