package com.brarinex.connectsdk;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads are named "<name>-<pool>-thread-<n>", for example "async-client-1-thread-1". The pool
 * number is shared by all factories in the process.
 */
final class NamedThreadFactory implements ThreadFactory {
  private static final AtomicInteger poolCounter = new AtomicInteger(1);
  private final AtomicInteger threadCounter = new AtomicInteger(1);
  private final String namePrefix;

  private final ThreadGroup group;

  public NamedThreadFactory(String name) {
    SecurityManager s = System.getSecurityManager();
    group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
    namePrefix = name + "-" + poolCounter.getAndIncrement() + "-thread-";
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread t = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0L);

    // New threads inherit daemon status and priority from the creating thread. These are reset to
    // non-daemon and normal priority whatever the caller's settings.
    if (t.isDaemon()) {
      t.setDaemon(false);
    }

    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }

    return t;
  }
}
