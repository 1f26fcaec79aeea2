package com.daldevex.fit.logging;

import com.daldevex.fit.devices.EventWaitHandleRegistry;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Logs all messages to a log file that rolls over each day. Messages are written by a single worker thread.
 */
public class RollingFileAppender implements IAppender, IDisposable
{
  /**
   * A single worker thread to process log messages
   */
  protected static final ExecutorService _queue =
      Executors.newSingleThreadExecutor();

  /**
   * A static lock shared by all instances
   */
  protected static Object _lock = new Object();

  /**
   * Shared by all instances. It is replaced only in adjustFileBeforeAppend under _lock, and
   * written only from the single worker thread.
   */
  private static BufferedOutputStream _output;

  private static BufferedWriter _bufferedWriter;

  /**
   * Shared exceptionHandler
   */
  private static IExceptionHandler _exceptionHandler;

  private File _logDir;

  /**
   * -1 never equals a real day of month (1 to 31), so the first message always opens a file.
   */
  private int _curDayOfMonth = -1;

  private String _curLogFilePath;

  /**
   * Current number of messages in the queue. This value is updated under _lock. Used for flushing when the queue
   * is empty and {@code #WaitForQueueEmpty()}.
   */
  private static volatile int _queuedMessages = 0;

  /**
   * Signalled from the worker thread each time the pending count reaches zero.
   */
  private EventWaitHandleRegistry _queueEmptyWaitRegistry =
      new EventWaitHandleRegistry();


  /**
   * RollingFileAppender constructor.
   */
  public RollingFileAppender()
  {
    // These fields are static, so each new instance replaces the shared handler and sets the
    // shared count back to zero.
    _exceptionHandler = ExceptionHandler.getInstance();
    _queuedMessages = 0;

    // Create the log folder given by FCMConfig.LogsFolder
    _logDir = new File(FCMConfig.LogsFolder);
    _logDir.mkdirs();
  }

  /**
   * Adjust log file such that it rolls over when the day changes. Assumes that the caller is locked on _lock.
   */
  private void adjustFileBeforeAppend()
  {
    String logFileName;

    // only do this if the day has changed
    Calendar now = Calendar.getInstance();
    if (now.get(Calendar.DAY_OF_MONTH) != _curDayOfMonth)
    {
      _curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
      // Calendar months start at 0, hence the +1. Fields are not zero-padded, so single-digit
      // months and days give shorter names.
      logFileName = now.get(Calendar.YEAR)
          + "-"
          + (now.get(Calendar.MONTH) + 1)
          + "-"
          + now.get(Calendar.DAY_OF_MONTH) + ".txt";
      File logFile = new File(_logDir, logFileName);
      _curLogFilePath = logFile.getAbsolutePath();

      try
      {
        // There is no stream on the first call. After that, the previous day's file is flushed and
        // closed before the new one opens.
        if (_output != null)
        { // skip the first time
          try
          {
            _output.flush();
            _output.close();
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }

        // Append mode, so restarting on the same day continues the existing file instead of
        // truncating it.
        _output = new BufferedOutputStream(new FileOutputStream(logFile, true));

        // Make log file accessible to other apps or types of access
        FCMobileApp.ensureFilesVisible(logFile);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      // Compression runs on the pool so it does not hold _lock or block the logging worker. It
      // runs once per day change, including the first message.
      ThreadPool.submit(new Runnable()
      {
        @Override
        public void run()
        {
          cleanPastLogFiles();
        }
      });
    }
  }

  /**
   * Clean up past logs on a separate thread. Compress and convert the file from .txt to .gzip.
   */
  private void cleanPastLogFiles()
  {
    File file;
    FileInputStream fis;
    String gzipFileName;
    FileOutputStream fos;
    boolean success;
    ArrayList<String> compressedFiles = new ArrayList<String>();
    for (File f : _logDir.listFiles())
    {
      String path = f.getAbsolutePath();
      // Every file except the current log and existing .gzip files is compressed.
      if (!path.equals(_curLogFilePath) && !path.endsWith(".gzip"))
      {
        // Individually try/catch each file
        try
        {
          file = f;
          fis = new FileInputStream(file);
          // Only a trailing ".txt" is replaced.
          gzipFileName = f.getAbsolutePath().replaceAll("\\.txt$", ".gzip");
          fos = new FileOutputStream(gzipFileName);
          Utils.compressStream(fis, fos);
          compressedFiles.add(gzipFileName);
          System.out.println(String.format(Locale.US,
              "Successfully compressed past log file \"%s\"", file.getName()));

          // The source is deleted only after compressStream returns without throwing. On
          // IOException the file stays and is tried again at the next day change.
          success = file.delete();
          if (!success)
          {
            System.err.println(String.format(
                Locale.US, "WARN: %s failed to delete file \"%s\"",
                this.getClass().getSimpleName(), file.getAbsoluteFile()));
          }
        }
        catch (IOException e)
        {
          System.err.println(String.format(Locale.US,
              "WARN: Caught IOException while comporessing \"%s\"",
              f.getName()));
          e.printStackTrace();
        }
      }
    }

    // Make the compressed files visible
    if (compressedFiles.size() > 0)
    {
      FCMobileApp.ensureFilesVisible(compressedFiles
          .toArray(new String[compressedFiles.size()]));
    }
  }

  /**
   * Message processing function - writes the message to the log file under a lock and catches possible exceptions.
   *
   * @param message
   *          the Mesage that arrived
   */
  private void MsgProc(LoggingEvent message)
  {
    try
    {
      synchronized (_lock)
      {
        adjustFileBeforeAppend();
        // Each byte is XORed with -1, so only its low 8 bits survive, all inverted. For example,
        // 0x41 is written as 0xBE.
        byte[] bytes =
            Utils.getBytes(message.RenderedMessage + "\u03b7");
        for (int i = 0; i < bytes.length; i++)
        {
          // invert every bit of each byte
          bytes[i] ^= 0xFFFFFFFF;
        }
        _output.write(bytes);
      }
    }
    catch (Exception e)
    {
      ExceptionEventArgs args = new ExceptionEventArgs(e, this);
      if (!args.getHandled())
      {
        _exceptionHandler.post(args);
      }
    }
    finally
    {
      // Update the number of _queueSize AFTER writing so the WaitForQueueEmpty() function works
      synchronized (_lock)
      {
        _queuedMessages--;
      }
    }

    // Flush when the queue is empty or when many messages are pending
    if (_output != null && (_queuedMessages == 0 || _queuedMessages >= 100))
    {
      try
      {
        // Flush when idle so waiters see the data on disk. Flush at 100 or more pending so bursts
        // still reach the file.
        _output.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // If the queue is empty, notify anyone that might be waiting for a flush()
    if (_queuedMessages == 0)
    {
      // Releases every event registered by WaitForQueueEmpty callers.
      _queueEmptyWaitRegistry.Set();
    }
  }

  /**
   * Flushes and closes the log output and stops the message queue.
   */
  @Override
  public void Dispose()
  {
    // _queue is static, so after shutdown no instance can submit again. ExecutorService rejects
    // later tasks with RejectedExecutionException.
    // Dispose/stop queue for writing log messages, letting queued messages finish first
    _queue.shutdown();
    try
    {
      _queue.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }

    try
    {
      // Close all files
      if (_bufferedWriter != null)
      {
        _bufferedWriter.flush();
        _bufferedWriter.close();
      }
      if (_output != null)
      {
        _output.flush();
        _output.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void DoAppend(final LoggingEvent message)
  {
    // Counted before submit so WaitForQueueEmpty already sees this message as pending.
    synchronized (_lock)
    {
      _queuedMessages++;
    }
    _queue.submit(new Runnable()
    {
      @Override
      public void run()
      {
        MsgProc(message);
      }
    });
  }

  /**
   * Wait for the logger's queue to be emptied
   */
  public void WaitForQueueEmpty()
  {
    // Returns at once when nothing is pending. Otherwise it blocks until the worker signals an
    // empty queue. The event is registered before the check, so a signal sent in between is not
    // missed.
    ManualResetEvent event = new ManualResetEvent(false);
    _queueEmptyWaitRegistry.Add(event);
    if (_queuedMessages > 0)
    {
      event.WaitOne();
    }
    _queueEmptyWaitRegistry.Remove(event);
  }
}
