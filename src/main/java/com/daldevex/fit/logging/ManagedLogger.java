/*
 * Every call goes through log. It first asks LogManager whether the event's level is enabled for
 * this name, so a disabled event costs only that lookup and is never formatted. Only the varargs
 * forms format their text, as a java.text.MessageFormat pattern in the US locale. The other forms
 * pass their text unchanged, so braces or quotes in plain messages stay as written. The finished
 * text goes to LogManager.append with the level, the name and any throwable, and append renders
 * and writes the line.
 */
package com.daldevex.fit.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The logger LogManager hands out: it checks the event's level against the level LogManager holds
 * for this logger's name, formats the message and passes it on to LogManager.
 */
class ManagedLogger implements ILogger
{
  private final LogManager _manager;

  private final String _name;

  ManagedLogger(LogManager manager, String name)
  {
    _manager = manager;
    _name = name;
  }

  private void log(LevelEnum level, String fmt, Object[] args, Throwable t)
  {
    // The level is checked before any formatting, so dropped events skip the MessageFormat work.
    // LogManager caches the level it finds for each name.
    if (!_manager.isEnabled(_name, level))
      return;

    String message = fmt;
    // Null or empty arguments leave the text untouched. For example, Debug("took {0} ms", 1234)
    // formats in the US locale and gives "took 1,234 ms".
    if (args != null && args.length > 0)
    {
      try
      {
        message = new MessageFormat(fmt, Locale.US).format(args);
      }
      catch (IllegalArgumentException e)
      {
        // not a valid MessageFormat pattern: keep the text and list the arguments after it
        message = fmt + " " + Arrays.toString(args);
      }
    }
    // A null throwable is passed through as well; append adds a stack trace only when one is
    // given.
    _manager.append(level, _name, message, t);
  }

  @Override
  public void FineTrace(String message)
  {
    log(LevelEnum.FineTrace, message, null, null);
  }

  @Override
  public void FineTrace(String message, Throwable t)
  {
    log(LevelEnum.FineTrace, message, null, t);
  }

  @Override
  public void FineTrace(String fmt, Object... args)
  {
    log(LevelEnum.FineTrace, fmt, args, null);
  }

  @Override
  public void Trace(String message)
  {
    log(LevelEnum.Trace, message, null, null);
  }

  @Override
  public void Trace(String message, Throwable t)
  {
    log(LevelEnum.Trace, message, null, t);
  }

  @Override
  public void Trace(String fmt, Object... args)
  {
    log(LevelEnum.Trace, fmt, args, null);
  }

  @Override
  public void Debug(String message)
  {
    log(LevelEnum.Debug, message, null, null);
  }

  @Override
  public void Debug(String message, Throwable t)
  {
    log(LevelEnum.Debug, message, null, t);
  }

  @Override
  public void Debug(String fmt, Object... args)
  {
    log(LevelEnum.Debug, fmt, args, null);
  }

  @Override
  public void Info(String message)
  {
    log(LevelEnum.Info, message, null, null);
  }

  @Override
  public void Info(String message, Throwable t)
  {
    log(LevelEnum.Info, message, null, t);
  }

  @Override
  public void Info(String fmt, Object... args)
  {
    log(LevelEnum.Info, fmt, args, null);
  }

  @Override
  public void Warn(String message)
  {
    log(LevelEnum.Warn, message, null, null);
  }

  @Override
  public void Warn(String message, Throwable t)
  {
    log(LevelEnum.Warn, message, null, t);
  }

  @Override
  public void Warn(String fmt, Object... args)
  {
    log(LevelEnum.Warn, fmt, args, null);
  }

  @Override
  public void Error(String message)
  {
    log(LevelEnum.Error, message, null, null);
  }

  @Override
  public void Error(String message, Throwable t)
  {
    log(LevelEnum.Error, message, null, t);
  }

  @Override
  public void Error(String fmt, Object... args)
  {
    log(LevelEnum.Error, fmt, args, null);
  }

  @Override
  public void Fatal(String message, Exception e)
  {
    // The Exception goes on as the event's throwable, so its stack trace follows the message line.
    log(LevelEnum.Fatal, message, null, e);
  }

  @Override
  public boolean getIsDebugEnabled()
  {
    // This is the same check that log makes for Debug, so callers can test it before building
    // costly Debug messages.
    return _manager.isEnabled(_name, LevelEnum.Debug);
  }
}
