package com.jaltatia.clientservices.media;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logger of the media library on android.util.Log.
 * Each line is "Class.method: message", the message built from a java.text.MessageFormat pattern.
 * A trailing Throwable argument is logged with its stack trace. A level is logged when
 * Log.isLoggable answers so for the library's tag.
 */
public class Logger {
  static final String TAG = "JaltatiaMedia";

  private final String mClassName;

  private Logger(Class<?> cls) {
    mClassName = cls.getSimpleName();
  }

  /**
   * Get the logger of a class
   *
   * @param cls class whose name starts each line
   * @return Logger
   */
  public static Logger getInstance(Class<?> cls) {
    return new Logger(cls);
  }

  /**
   * Whether a level is logged
   *
   * @param level log level
   * @return true if lines of that level are logged
   */
  public static boolean isAtLeastLogLevel(LogLevel level) {
    return Log.isLoggable(TAG, level.priority());
  }

  public void logD(String method, String pattern, Object... args) {
    log(LogLevel.DEBUG, method, pattern, args);
  }

  public void logI(String method, String pattern, Object... args) {
    log(LogLevel.INFO, method, pattern, args);
  }

  public void logW(String method, String pattern, Object... args) {
    log(LogLevel.WARN, method, pattern, args);
  }

  public void logE(String method, String pattern, Object... args) {
    log(LogLevel.ERROR, method, pattern, args);
  }

  private void log(LogLevel level, String method, String pattern, Object[] args) {
    if (isAtLeastLogLevel(level)) {
      String message = mClassName + "." + method + ": " + MessageFormat.format(pattern, args);
      Throwable throwable = null;
      if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
        throwable = (Throwable)args[args.length - 1];
      }
      Log.println(level.priority(), TAG, (null != throwable) ? message + "\n" + Log.getStackTraceString(throwable) : message);
    }
  }
}
