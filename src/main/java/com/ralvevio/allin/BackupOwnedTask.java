/*
 * Ties a task to a single cleanup: clear runs at most once, after execute when run started first,
 * or from close when close came before run, after which run returns without executing.
 */
package com.ralvevio.allin;

abstract class BackupOwnedTask implements Runnable, AutoCloseable {
  private boolean started;
  private boolean closed;

  protected abstract void execute();

  protected abstract void clear();

  @Override
  public final void run() {
    synchronized (this) {
      if (closed) {
        return;
      }
      started = true;
    }
    try {
      execute();
    } finally {
      synchronized (this) {
        if (!closed) {
          closed = true;
          clear();
        }
      }
    }
  }

  @Override
  public final synchronized void close() {
    if (!started && !closed) {
      closed = true;
      clear();
    }
  }
}
