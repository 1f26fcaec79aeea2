package com.daldevex.fit.logging;

/**
 * Receives every log event that passed its logger's level.
 */
public interface IAppender
{
  void DoAppend(LoggingEvent message);
}
