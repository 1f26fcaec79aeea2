/*
 * Shares one cached thread pool across the app through static methods. submit hands a task to the
 * pool and returns its Future, and the private constructor prevents instances.
 */
package com.daldevex.fit.fcmobile.application.workflow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPool
{

  /**
    * Singleton with the only instance being the executor service underneath.
    */
  private static ExecutorService _Executor = Executors.newCachedThreadPool();

  private ThreadPool()
  {
  }

  public static Future<?> submit(Runnable task)
  {
    return _Executor.submit(task);
  }

  public static ExecutorService getUnderlyingService()
  {
    return _Executor;
  }
}
