/*
 * An immutable audio device value: type, id and name are set once, and equality and hashing use
 * all three, so equal devices match in lists and hash sets.
 */
package com.jaltatia.clientservices.media;

/**
 * An audio output device: its type, id and display name. Devices are equal when all three are.
 */
public class AudioDevice {
  public enum Type { HANDSET, SPEAKER, WIRED_HEADSET, BLUETOOTH_HEADSET }

  private final Type mType;
  private final String mId;
  private final String mName;

  public AudioDevice(Type type, String id, String name) {
    mType = type;
    mId = id;
    mName = name;
  }

  public Type getType() {
    return mType;
  }

  public String getName() {
    return mName;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AudioDevice)) {
      return false;
    }
    AudioDevice device = (AudioDevice)other;
    // A null argument fails the instanceof test and returns false. mId and mName must be non-null
    // here, or equals throws.
    return mType == device.mType && mId.equals(device.mId) && mName.equals(device.mName);
  }

  @Override
  public int hashCode() {
    // Mixes the three hashes with factor 31, in line with equals.
    return (mType.hashCode() * 31 + mId.hashCode()) * 31 + mName.hashCode();
  }

  @Override
  public String toString() {
    // For example, "Handset (HANDSET)", the form the tests compare against.
    return mName + " (" + mType + ")";
  }
}
