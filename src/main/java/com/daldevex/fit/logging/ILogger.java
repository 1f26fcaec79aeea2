package com.daldevex.fit.logging;

/**
 * A named logger. The {@code fmt} forms take java.text.MessageFormat placeholders ({0}, {1}, ...).
 */
public interface ILogger
{
  void FineTrace(String message);

  void FineTrace(String message, Throwable t);

  void FineTrace(String fmt, Object... args);

  void Trace(String message);

  void Trace(String message, Throwable t);

  void Trace(String fmt, Object... args);

  void Debug(String message);

  void Debug(String message, Throwable t);

  void Debug(String fmt, Object... args);

  void Info(String message);

  void Info(String message, Throwable t);

  void Info(String fmt, Object... args);

  void Warn(String message);

  void Warn(String message, Throwable t);

  void Warn(String fmt, Object... args);

  void Error(String message);

  void Error(String message, Throwable t);

  void Error(String fmt, Object... args);

  void Fatal(String message, Exception e);

  /**
   * True when Debug events of this logger are written.
   */
  boolean getIsDebugEnabled();
}
