package com.daldevex.fit.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The app's logger factory. It holds the level of each logger name (set by regex) and writes every
 * enabled event, as one rendered line, to the day's log file through its RollingFileAppender.
 */
public class LogManager implements ILoggerFactory
{
  /**
   * Level of a name no regex matches; the bundled config sets ".*" to the same.
   */
  private static final LevelEnum DEFAULT_LEVEL = LevelEnum.Info;

  /**
   * Regex and level pairs in the order set; a later pair wins for the names it matches.
   */
  private final List<LevelRule> _levels = new ArrayList<LevelRule>();

  /**
   * Level found for each logger name so far; cleared when a level is set.
   */
  private final Map<String, LevelEnum> _levelCache = new ConcurrentHashMap<String, LevelEnum>();

  /**
   * Created with the first enabled event: its constructor reads FCMConfig and ExceptionHandler,
   * which are not ready when the LogManager is built.
   */
  private RollingFileAppender _appender;

  @Override
  public ILogger CreateLogger(Object owner)
  {
    return CreateLogger(owner.getClass().getName());
  }

  @Override
  public ILogger CreateLogger(String name)
  {
    return new ManagedLogger(this, name);
  }

  /**
   * Sets the level of every logger whose name matches the regex (the whole name). A null level
   * drops the regex, so those names fall back to earlier regexes or the default.
   */
  public void setLoggerLevel(String regex, LevelEnum level)
  {
    synchronized (_levels)
    {
      for (int i = _levels.size() - 1; i >= 0; i--)
      {
        if (_levels.get(i).Regex.pattern().equals(regex))
          _levels.remove(i);
      }
      if (level != null)
        _levels.add(new LevelRule(Pattern.compile(regex), level));
      _levelCache.clear();
    }
  }

  boolean isEnabled(String name, LevelEnum level)
  {
    LevelEnum loggerLevel = _levelCache.get(name);
    if (loggerLevel == null)
    {
      synchronized (_levels)
      {
        loggerLevel = DEFAULT_LEVEL;
        for (int i = _levels.size() - 1; i >= 0; i--)
        {
          if (_levels.get(i).Regex.matcher(name).matches())
          {
            loggerLevel = _levels.get(i).Level;
            break;
          }
        }
        _levelCache.put(name, loggerLevel);
      }
    }
    return level.compareTo(loggerLevel) >= 0;
  }

  /**
   * Renders the event as one line (time, level, thread, logger, message, stack trace) and hands
   * it to the appender.
   */
  void append(LevelEnum level, String name, String message, Throwable t)
  {
    StringBuilder line = new StringBuilder(String.format(Locale.US,
        "%1$tF %1$tT.%1$tL %2$-9s [%3$s] %4$s - %5$s", new Date(), level,
        Thread.currentThread().getName(), name, message));
    if (t != null)
    {
      StringWriter stack = new StringWriter();
      t.printStackTrace(new PrintWriter(stack));
      line.append('\n').append(stack.toString().trim());
    }
    getAppender().DoAppend(new LoggingEvent(line.toString()));
  }

  private synchronized RollingFileAppender getAppender()
  {
    if (_appender == null)
      _appender = new RollingFileAppender();
    return _appender;
  }

  /**
   * Blocks until every event handed to the appender so far is written and flushed.
   */
  public void WaitForQueueEmpty()
  {
    RollingFileAppender appender;
    synchronized (this)
    {
      appender = _appender;
    }
    if (appender != null)
      appender.WaitForQueueEmpty();
  }

  private static final class LevelRule
  {
    final Pattern Regex;
    final LevelEnum Level;

    LevelRule(Pattern regex, LevelEnum level)
    {
      Regex = regex;
      Level = level;
    }
  }
}
