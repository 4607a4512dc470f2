/*
 * Base for camera screens. It defines the message codes that decode handlers and previews
 * exchange, an editable flag and a helper that schedules a preview restart; subclasses must supply
 * reDrawOverlay.
 */
package com.garroro.aimsmobile.hardware.cameras.camera;

import android.os.Handler;

import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;

public abstract class CameraActivity extends AIMSMobileFragmentActivity {
	
	public static final int _restart_preview = -298;
	public static final int _decode_succeeded = -299;
	public static final int _decode_failed = -300;
	public static final int _decode_landscape = -301;
	public static final int _quit = -302;
	public static final int _decode_portrait = -303;
	
	public boolean editable = false;
	
	/**
	 * Does nothing when the handler is null, so no restart is queued.
	 */
	protected void restartPreviewAfterDelay(Handler handler, long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(_restart_preview, delayMS);
		}
	}

	public abstract void reDrawOverlay();
}
