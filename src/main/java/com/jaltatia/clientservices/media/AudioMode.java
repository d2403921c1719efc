package com.jaltatia.clientservices.media;

import android.media.AudioManager;

/**
 * Audio modes, each on its android.media.AudioManager MODE_* value.
 */
public enum AudioMode {
  NORMAL(AudioManager.MODE_NORMAL),
  RINGTONE(AudioManager.MODE_RINGTONE),
  IN_CALL(AudioManager.MODE_IN_CALL),
  IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION),
  CALL_SCREENING(AudioManager.MODE_CALL_SCREENING),
  CALL_REDIRECT(AudioManager.MODE_CALL_REDIRECT),
  COMMUNICATION_REDIRECT(AudioManager.MODE_COMMUNICATION_REDIRECT);

  private final int mValue;

  AudioMode(int value) {
    mValue = value;
  }

  /**
   * @return the AudioManager MODE_* value
   */
  public int intValue() {
    return mValue;
  }

  /**
   * @param value an AudioManager MODE_* value
   * @return its AudioMode, or null if the value is no AudioManager mode
   */
  public static AudioMode fromInt(int value) {
    for (AudioMode mode : values()) {
      if (mode.mValue == value) {
        return mode;
      }
    }
    return null;
  }
}
