/*
 * Keeps the listeners of audio routing events and declares the routing operations that a subclass
 * implements. A subclass raises an event by calling one of the protected on* methods, which passes
 * it to every added listener synchronously on the caller's thread. Most routing methods are
 * package-private abstract, so only classes in this package implement or call them. The Bluetooth
 * yield methods are public.
 */
package com.jaltatia.clientservices.media;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Audio device routing: the devices, the active one and the user's choice. The events that an
 * implementation raises are handed on to the listeners its caller adds.
 */
public abstract class AudioDeviceManager {
  /**
   * Events of an AudioDeviceManager
   */
  public interface Listener {
    void onAudioDeviceChanged(AudioDevice device);

    void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged);

    void onAudioDeviceError(AudioDeviceError error);
  }

  /**
   * A copy-on-write set ignores a listener added twice and iterates over a snapshot. A listener
   * may therefore add or remove listeners during a dispatch without breaking the loop.
   */
  private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

  public void addListener(Listener listener) {
    mListeners.add(listener);
  }

  public void removeListener(Listener listener) {
    mListeners.remove(listener);
  }

  protected void onAudioDeviceChanged(AudioDevice device) {
    // Listeners are called in insertion order. An exception from one stops the loop, and the
    // listeners after it are not called.
    for (Listener listener : mListeners) {
      listener.onAudioDeviceChanged(device);
    }
  }

  protected void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged) {
    for (Listener listener : mListeners) {
      listener.onAudioDeviceListChanged(devices, activeDeviceChanged);
    }
  }

  protected void onAudioDeviceError(AudioDeviceError error) {
    for (Listener listener : mListeners) {
      listener.onAudioDeviceError(error);
    }
  }

  /**
   * The boolean result of shutdown is left to the implementation; the tests call it after
   * Bluetooth has connected.
   */
  abstract boolean shutdown();

  abstract void setMode(AudioMode mode);

  abstract AudioMode getMode();

  abstract List<AudioDevice> getDevices();

  abstract AudioDevice getActiveDevice();

  abstract AudioDevice getUserRequestedDevice();

  abstract boolean setUserRequestedDevice(AudioDevice device);

  abstract void setRecordingStateOn(boolean state, int sessionId);

  abstract void setPlaybackStateOn(boolean state, int sessionId);

  abstract void onCodecTypeChanged(boolean wideband);

  public abstract boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall);

  public abstract boolean isYieldBluetoothOnPhoneCall();

  public abstract boolean yieldBluetooth();
}
