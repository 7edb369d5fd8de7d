/*
 * Builds an executor for async-client work with up to 50 named threads and an unbounded queue.
 */
package com.brarinex.connectsdk;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AsyncExecutorFactory {

  public static Executor createExecutor() {
    ThreadPoolExecutor executor =
        new ThreadPoolExecutor(
            50,
            50,
            3,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory("async-client"));

    // Lets even the core threads end after 3 idle seconds, so an idle pool holds no threads.
    executor.allowCoreThreadTimeOut(true);

    return executor;
  }
}
