package com.daldevex.fit.logging;

/**
 * Creates named loggers.
 */
public interface ILoggerFactory
{
  /**
   * A logger named after the owner's class.
   */
  ILogger CreateLogger(Object owner);

  ILogger CreateLogger(String name);
}
