/*
 * Keeps a camera in auto or macro focus refocusing. start() requests a focus pass; onAutoFocus
 * then queues an AutoFocusTask that sleeps two seconds and calls start() again while active.
 * stop() clears the flag and cancels both the waiting task and the camera's focus. Shared state is
 * guarded by this object's monitor.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;

/**
 * Re-triggers auto focus every AUTO_FOCUS_INTERVAL_MS while the camera is in auto or macro focus
 * mode (continuous modes focus by themselves). Starts on creation.
 */
final class AutoFocusManager implements Camera.AutoFocusCallback
{
	private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

	private final Camera camera;
	private final boolean useAutoFocus;
	private boolean active;
	private AsyncTask<Object, Object, Object> outstandingTask;

	AutoFocusManager(Context context, Camera camera)
	{
		this.camera = camera;
		String focusMode = camera.getParameters().getFocusMode();
		// Read once here; in other focus modes start() and stop() never touch the camera's focus.
		useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		start();
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera theCamera)
	{
		if (active)
		{
			outstandingTask = new AutoFocusTask();
			new DefaultAsyncTaskExecInterface().execute(outstandingTask);
		}
	}

	synchronized void start()
	{
		if (useAutoFocus)
		{
			active = true;
			try
			{
				camera.autoFocus(this);
			}
			catch (RuntimeException re)
			{
				// A failed focus request is not fatal; the preview keeps running unfocused.
			}
		}
	}

	synchronized void stop()
	{
		active = false;
		if (outstandingTask != null)
		{
			// cancel(true) interrupts the sleeping task, which then finds active false and does
			// not refocus.
			outstandingTask.cancel(true);
			outstandingTask = null;
		}
		if (useAutoFocus)
		{
			try
			{
				camera.cancelAutoFocus();
			}
			catch (RuntimeException re) {}
		}
	}

	private final class AutoFocusTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... voids)
		{
			try
			{
				Thread.sleep(AUTO_FOCUS_INTERVAL_MS);
			}
			catch (InterruptedException e) {}
			// Same monitor as stop(), so the check and the restart cannot interleave with a stop.
			synchronized (AutoFocusManager.this)
			{
				if (active) start();
			}
			return null;
		}
	}
}
