package com.jaltatia.clientservices.media;

/**
 * Errors that an {@link AudioDeviceManager} reports to its listeners.
 */
public enum AudioDeviceError {
  /** Bluetooth SCO audio did not connect. */
  BLUETOOTH_SCO_FAILED
}
