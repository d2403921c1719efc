/*
 * Holds the AudioManager system service and forwards each routing call to it unchanged, so routing
 * code reaches the platform through this one object.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * The calls of android.media.AudioManager that audio routing makes, each forwarded as it is.
 */
class AndroidAudioManager {
  private final AudioManager mAudioManager;

  AndroidAudioManager(Context context) {
    // The service is fetched once at construction, so every later call goes to the same
    // AudioManager instance.
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  void startBluetoothSco() {
    mAudioManager.startBluetoothSco();
  }

  void stopBluetoothSco() {
    mAudioManager.stopBluetoothSco();
  }

  boolean isBluetoothScoAvailableOffCall() {
    return mAudioManager.isBluetoothScoAvailableOffCall();
  }

  void setBluetoothScoOn(boolean on) {
    mAudioManager.setBluetoothScoOn(on);
  }

  boolean isBluetoothScoOn() {
    return mAudioManager.isBluetoothScoOn();
  }

  /**
   * The mode is a raw AudioManager MODE_* int; AudioMode.intValue supplies it.
   */
  void setMode(int mode) {
    mAudioManager.setMode(mode);
  }

  int getMode() {
    return mAudioManager.getMode();
  }

  boolean isWiredHeadsetOn() {
    return mAudioManager.isWiredHeadsetOn();
  }

  boolean isSpeakerphoneOn() {
    return mAudioManager.isSpeakerphoneOn();
  }

  void setSpeakerphoneOn(boolean on) {
    mAudioManager.setSpeakerphoneOn(on);
  }
}
