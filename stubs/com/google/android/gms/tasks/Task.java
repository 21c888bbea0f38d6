// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the result of an operation.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
  /**
   * Only getResult is here; Play services' Task also has listeners and completion checks.
   */
  public abstract TResult getResult();
}
