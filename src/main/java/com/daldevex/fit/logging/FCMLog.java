package com.daldevex.fit.logging;

/**
 * Static access to the app's logger factory. FCMobileApp sets it (a LogManager) in onCreate.
 */
public final class FCMLog
{
  private static volatile ILoggerFactory _loggerFactory;

  /**
   * Used until a factory is set: static logger fields load before that, so its loggers pass each
   * call on to the factory set by then.
   */
  private static final ILoggerFactory DEFERRED_FACTORY = new ILoggerFactory()
  {
    @Override
    public ILogger CreateLogger(Object owner)
    {
      return CreateLogger(owner.getClass().getName());
    }

    @Override
    public ILogger CreateLogger(String name)
    {
      return new DeferredLogger(name);
    }
  };

  private FCMLog()
  {
  }

  public static ILoggerFactory getLoggerFactory()
  {
    ILoggerFactory factory = _loggerFactory;
    return factory != null ? factory : DEFERRED_FACTORY;
  }

  public static void setLoggerFactory(ILoggerFactory factory)
  {
    _loggerFactory = factory;
  }

  /**
   * A logger named after the owner's class.
   */
  public static ILogger getLogger(Object owner)
  {
    return getLoggerFactory().CreateLogger(owner);
  }

  public static ILogger getLogger(Class<?> type)
  {
    return getLoggerFactory().CreateLogger(type.getName());
  }

  public static ILogger getLogger(String name)
  {
    return getLoggerFactory().CreateLogger(name);
  }

  /**
   * A logger made before any factory was set. Each call goes to a logger of the same name from
   * the factory set at that time; while there is none, the call writes nothing.
   */
  private static final class DeferredLogger implements ILogger
  {
    private static final ILogger NONE = new NullLogger();

    private final String _name;

    private ILoggerFactory _factory;

    private ILogger _target = NONE;

    DeferredLogger(String name)
    {
      _name = name;
    }

    private synchronized ILogger target()
    {
      ILoggerFactory factory = _loggerFactory;
      if (factory != _factory)
      {
        _factory = factory;
        _target = factory != null ? factory.CreateLogger(_name) : NONE;
      }
      return _target;
    }

    @Override
    public void FineTrace(String message)
    {
      target().FineTrace(message);
    }

    @Override
    public void FineTrace(String message, Throwable t)
    {
      target().FineTrace(message, t);
    }

    @Override
    public void FineTrace(String fmt, Object... args)
    {
      target().FineTrace(fmt, args);
    }

    @Override
    public void Trace(String message)
    {
      target().Trace(message);
    }

    @Override
    public void Trace(String message, Throwable t)
    {
      target().Trace(message, t);
    }

    @Override
    public void Trace(String fmt, Object... args)
    {
      target().Trace(fmt, args);
    }

    @Override
    public void Debug(String message)
    {
      target().Debug(message);
    }

    @Override
    public void Debug(String message, Throwable t)
    {
      target().Debug(message, t);
    }

    @Override
    public void Debug(String fmt, Object... args)
    {
      target().Debug(fmt, args);
    }

    @Override
    public void Info(String message)
    {
      target().Info(message);
    }

    @Override
    public void Info(String message, Throwable t)
    {
      target().Info(message, t);
    }

    @Override
    public void Info(String fmt, Object... args)
    {
      target().Info(fmt, args);
    }

    @Override
    public void Warn(String message)
    {
      target().Warn(message);
    }

    @Override
    public void Warn(String message, Throwable t)
    {
      target().Warn(message, t);
    }

    @Override
    public void Warn(String fmt, Object... args)
    {
      target().Warn(fmt, args);
    }

    @Override
    public void Error(String message)
    {
      target().Error(message);
    }

    @Override
    public void Error(String message, Throwable t)
    {
      target().Error(message, t);
    }

    @Override
    public void Error(String fmt, Object... args)
    {
      target().Error(fmt, args);
    }

    @Override
    public void Fatal(String message, Exception e)
    {
      target().Fatal(message, e);
    }

    @Override
    public boolean getIsDebugEnabled()
    {
      return target().getIsDebugEnabled();
    }
  }
}
