// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks): a finished task and waiting on one.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  private Tasks() {}

  public static <TResult> Task<TResult> forResult(TResult result) {
    return new Task<TResult>() {
      @Override public TResult getResult() { return result; }
    };
  }

  /** The stand-in's tasks are finished when made, so there is never anything to wait for. */
  public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    // This stub has no main-thread check, whereas Play services' Tasks.await throws
    // IllegalStateException on the main thread.
    return task.getResult();
  }
}
