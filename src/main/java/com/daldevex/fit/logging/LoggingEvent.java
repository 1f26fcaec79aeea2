package com.daldevex.fit.logging;

/**
 * One log event as handed to an appender.
 */
public class LoggingEvent
{
  /**
   * The whole rendered line: time, level, thread, logger, message and any stack trace.
   */
  public final String RenderedMessage;

  public LoggingEvent(String renderedMessage)
  {
    RenderedMessage = renderedMessage;
  }
}
