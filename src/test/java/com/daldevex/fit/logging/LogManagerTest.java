/*
 * Checks that LogManager writes only events at or above the level its patterns give a logger. It
 * measures the day's log file under FCMConfig.LogsFolder after each write. The static application
 * field is set by reflection, because QuietApp skips the boot that would set it. Writes are
 * queued, so WaitForQueueEmpty is called before each measurement.
 */
package com.daldevex.fit.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogManagerTest.QuietApp.class)
public class LogManagerTest
{
  /**
   * FCMobileApp without its boot, so no other logger writes to the day's file during the test.
   */
  public static class QuietApp extends FCMobileApp
  {
    @Override
    public void onCreate()
    {
    }

    @Override
    public void onTerminate()
    {
    }
  }

  @Test
  public void writesOnlyEventsAtOrAboveTheLoggersLevel() throws Exception
  {
    // FCMConfig reads its asset through FCMobileApp.getCurrent(), which onCreate would set
    Field current = FCMobileApp.class.getDeclaredField("_Application");
    current.setAccessible(true);
    current.set(null, RuntimeEnvironment.getApplication());

    LogManager manager = new LogManager();
    // Sync.Client matches both patterns. The test expects Info to be dropped, so the later,
    // narrower Warn rule must be the one that applies.
    manager.setLoggerLevel(".*", LevelEnum.Info);
    manager.setLoggerLevel("Sync\\..*", LevelEnum.Warn);
    ILogger logger = manager.CreateLogger("Sync.Client");

    logger.Warn("opens the day''s file {0}", 1);
    manager.WaitForQueueEmpty();
    Calendar now = Calendar.getInstance();
    // The month is 1-based, since Calendar.MONTH counts from 0. Month and day are not zero-padded.
    File dayFile = new File(FCMConfig.LogsFolder, now.get(Calendar.YEAR) + "-"
        + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + ".txt");
    long before = dayFile.length();
    assertTrue(before > 0);

    logger.Info("below the level {0}", 2);
    manager.WaitForQueueEmpty();
    // The file length must not change after the Info event.
    assertEquals(before, dayFile.length());

    logger.Error("at the level", new IllegalStateException("boom"));
    manager.WaitForQueueEmpty();
    assertTrue(dayFile.length() > before);
  }
}
