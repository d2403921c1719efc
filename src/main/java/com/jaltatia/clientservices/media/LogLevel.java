package com.jaltatia.clientservices.media;

import android.util.Log;

/**
 * Log levels of {@link Logger}, each on its android.util.Log priority.
 */
public enum LogLevel {
  DEBUG(Log.DEBUG),
  INFO(Log.INFO),
  WARN(Log.WARN),
  ERROR(Log.ERROR);

  private final int mPriority;

  LogLevel(int priority) {
    mPriority = priority;
  }

  /**
   * @return the android.util.Log priority of this level
   */
  public int priority() {
    return mPriority;
  }
}
