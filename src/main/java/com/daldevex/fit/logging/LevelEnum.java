package com.daldevex.fit.logging;

import java.util.Locale;

/**
 * Log levels, least to most severe. A logger writes an event when the event's level is at or
 * above the logger's level.
 */
public enum LevelEnum
{
  FineTrace,
  Trace,
  Debug,
  Info,
  Warn,
  Error,
  Fatal;

  /**
   * The level whose name equals the given one ignoring case, or null for null or an unknown name
   * (config {@code loggers.logger[@level]} may be missing).
   */
  public static LevelEnum fromName(String name)
  {
    if (name != null)
    {
      String trimmed = name.trim();
      for (LevelEnum level : values())
      {
        if (level.name().toLowerCase(Locale.US).equals(trimmed.toLowerCase(Locale.US)))
          return level;
      }
    }
    return null;
  }
}
