/*
 * Adapts any Callable into a JavaFX Task so background work reports its state back on the FX
 * thread.
 */
package com.js.usongmanage.midi;

import java.util.concurrent.Callable;

import javafx.concurrent.Task;

class WorkTask<T> extends Task<T> {
  final Callable<T> work;

  WorkTask(final Callable<T> work) {
    this.work = work;
  }

  @Override
  protected T call() throws Exception {
    return work.call();
  }
}
