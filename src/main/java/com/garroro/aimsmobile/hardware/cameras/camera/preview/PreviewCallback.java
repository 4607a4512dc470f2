package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame to the handler set by setHandler: obj is the NV21 data, arg1 the width
 * and arg2 the height. The handler is dropped after each frame, so every frame is requested anew.
 */
final class PreviewCallback implements Camera.PreviewCallback
{
	private final CameraConfigurationManager configManager;
	private Handler previewHandler;
	private int previewMessage;

	PreviewCallback(CameraConfigurationManager configManager)
	{
		this.configManager = configManager;
	}

	void setHandler(Handler previewHandler, int previewMessage)
	{
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Point cameraResolution = configManager.getCameraPreviewResolution();
		Handler handler = previewHandler;
		if (cameraResolution != null && handler != null)
		{
			handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
			previewHandler = null;
		}
	}
}
