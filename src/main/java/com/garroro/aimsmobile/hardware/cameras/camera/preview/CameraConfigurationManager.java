package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Chooses and applies the camera's preview size, focus mode, torch and flash.
 */
final class CameraConfigurationManager
{
	private Point screenResolution;
	private Point cameraResolution;

	/**
	 * screenRes is the preview surface's size. The chosen preview size is the supported one whose
	 * aspect ratio is nearest the surface's, then whose pixel count is nearest.
	 */
	void initFromCameraParameters(Camera camera, Point screenRes)
	{
		screenResolution = screenRes;
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size current = parameters.getPreviewSize();
		cameraResolution = new Point(current.width, current.height);

		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null || screenRes.x <= 0 || screenRes.y <= 0) return;

		// Preview sizes are landscape, so the surface is compared long side over short side.
		float screenRatio = (float) Math.max(screenRes.x, screenRes.y) / Math.min(screenRes.x, screenRes.y);
		float screenPixels = screenRes.x * screenRes.y;
		float bestScore = Float.MAX_VALUE;
		for (Camera.Size size : sizes)
		{
			float score = 10 * Math.abs((float) size.width / size.height - screenRatio)
					+ Math.abs(size.width * size.height - screenPixels) / screenPixels;
			if (score < bestScore)
			{
				bestScore = score;
				cameraResolution = new Point(size.width, size.height);
			}
		}
	}

	/**
	 * manualAutoFocus picks FOCUS_MODE_AUTO (refocused by AutoFocusManager); otherwise continuous
	 * picture focus is used where the camera has it.
	 */
	void setDesiredCameraParameters(Camera camera, boolean manualAutoFocus)
	{
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null)
		{
			if (!manualAutoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
	}

	Point getCameraPreviewResolution()
	{
		return cameraResolution;
	}

	Point getScreenResolution()
	{
		return screenResolution;
	}

	void setTorch(Camera camera, boolean on)
	{
		setFlashMode(camera, on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Flash for still pictures.
	 */
	void setFlash(Camera camera, boolean on)
	{
		setFlashMode(camera, on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
	}

	private static void setFlashMode(Camera camera, String mode)
	{
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mode))
		{
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}
