/*
 * Implements every ILogger method as a no-op, so code can hold a logger without null checks.
 * Messages, throwables and format arguments are all ignored and never formatted. FCMLog's
 * DeferredLogger sends its calls here while no factory is set.
 */
package com.daldevex.fit.logging;

/**
 * A logger that writes nothing, for objects built without a logger.
 */
public class NullLogger implements ILogger
{
  @Override
  public void FineTrace(String message) { }

  @Override
  public void FineTrace(String message, Throwable t) { }

  @Override
  public void FineTrace(String fmt, Object... args) { }

  @Override
  public void Trace(String message) { }

  @Override
  public void Trace(String message, Throwable t) { }

  @Override
  public void Trace(String fmt, Object... args) { }

  @Override
  public void Debug(String message) { }

  @Override
  public void Debug(String message, Throwable t) { }

  @Override
  public void Debug(String fmt, Object... args) { }

  @Override
  public void Info(String message) { }

  @Override
  public void Info(String message, Throwable t) { }

  @Override
  public void Info(String fmt, Object... args) { }

  @Override
  public void Warn(String message) { }

  @Override
  public void Warn(String message, Throwable t) { }

  @Override
  public void Warn(String fmt, Object... args) { }

  @Override
  public void Error(String message) { }

  @Override
  public void Error(String message, Throwable t) { }

  @Override
  public void Error(String fmt, Object... args) { }

  @Override
  public void Fatal(String message, Exception e) { }

  @Override
  public boolean getIsDebugEnabled()
  {
    // Reporting Debug as disabled lets callers that test this skip building messages that would be
    // dropped anyway.
    return false;
  }
}
