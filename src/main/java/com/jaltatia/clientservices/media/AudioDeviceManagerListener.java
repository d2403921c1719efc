package com.jaltatia.clientservices.media;

/**
 * Handed in by the caller of {@link AndroidDeviceManager}: told of the device that routing
 * settled on, and asked to mute media while routing changes.
 */
public interface AudioDeviceManagerListener {
  /**
   * @param device the device now configured for audio
   */
  void onActiveDeviceChanged(AudioDevice device);

  /**
   * @param mute true to mute media until routing is safe again, false to unmute
   */
  void setSafeMute(boolean mute);
}
