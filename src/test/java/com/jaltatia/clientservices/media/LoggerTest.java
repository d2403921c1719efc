/*
 * Checks that the media Logger writes each line under Logger.TAG as "Class.method: message", with
 * the message built from a MessageFormat-style pattern. An exception argument is printed in the
 * text and its stack trace follows. Debug lines appear only once the tag is loggable at DEBUG, and
 * Robolectric's ShadowLog captures every line for the asserts.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  private final Logger mLog = Logger.getInstance(AndroidDeviceManager.class);

  @Test
  public void linesNameMethodFormatPatternAndCarryStackTrace() {
    // A doubled quote '' in the pattern becomes one literal quote, and {0} and {1} take the
    // arguments in order, giving "mode 'IN_CALL' 3".
    mLog.logI("setMode", "mode ''{0}'' {1}", "IN_CALL", 3);
    mLog.logE("shutdown", "failed: {0}", new IllegalStateException("boom"));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.TAG);
    assertEquals("AndroidDeviceManager.setMode: mode 'IN_CALL' 3", logs.get(0).msg);
    assertEquals(Log.INFO, logs.get(0).type);
    // The exception fills {0} with its toString. Its stack trace then follows after a newline, and
    // its first frame is this test method.
    assertTrue(logs.get(1).msg.startsWith("AndroidDeviceManager.shutdown: failed: java.lang.IllegalStateException: boom\n"
        + "java.lang.IllegalStateException: boom\n\tat com.jaltatia.clientservices.media.LoggerTest."));
    assertEquals(Log.ERROR, logs.get(1).type);
  }

  @Test
  public void debugLinesFollowTheLoggableLevel() {
    // With no level set for the tag, INFO counts as loggable here but DEBUG does not, so the next
    // logD writes nothing.
    assertFalse(Logger.isAtLeastLogLevel(LogLevel.DEBUG));
    assertTrue(Logger.isAtLeastLogLevel(LogLevel.INFO));
    mLog.logD("getDevices", "hidden");
    assertEquals(0, ShadowLog.getLogsForTag(Logger.TAG).size());
    // Raising the tag to DEBUG takes effect on the same Logger instance, so nothing is recreated
    // before the next logD.
    ShadowLog.setLoggable(Logger.TAG, Log.DEBUG);
    assertTrue(Logger.isAtLeastLogLevel(LogLevel.DEBUG));
    mLog.logD("getDevices", "shown");
    assertEquals("AndroidDeviceManager.getDevices: shown", ShadowLog.getLogsForTag(Logger.TAG).get(0).msg);
  }
}
