package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.os.AsyncTask;

/**
 * The default implementation of {@code AsyncTaskExecInterface}, simply calling the standard
 * {@code execute(T...)} method on an {@link android.os.AsyncTask}.
 *
 * @see AsyncTaskExecInterface
 */
public final class DefaultAsyncTaskExecInterface implements AsyncTaskExecInterface {

  /**
   * An AsyncTask can run only once, so a second execute on the same task throws.
   */
  @Override
  public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
    task.execute(args);
  }
}
