package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask; DefaultAsyncTaskExecInterface is the standard implementation.
 */
public interface AsyncTaskExecInterface {

  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
