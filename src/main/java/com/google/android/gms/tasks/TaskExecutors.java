package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
  // Runs each command directly on the calling thread.
  static final Executor a = new Executor() {
    @Override
    public void execute(Runnable command) {
      // Exceptions thrown by the command propagate straight to the caller of execute.
      command.run();
    }
  };
  public static final Executor MAIN_THREAD = new a();

  /**
   * Never instantiated; only the static executors are used.
   */
  private TaskExecutors() {
  }
}
