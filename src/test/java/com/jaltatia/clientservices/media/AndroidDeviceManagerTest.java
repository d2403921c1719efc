/*
 * Tests AndroidDeviceManager against Robolectric's shadow AudioManager, Bluetooth adapter and
 * headset, and telephony service. Each test builds a manager through createManager, changes
 * platform state or sends broadcasts, and compares the resulting AudioManager state and the event
 * strings collected in mEvents. setUp runs before every test. It makes SCO available off call,
 * grants BLUETOOTH_CONNECT, installs a headset profile proxy and sends a sticky SCO-disconnected
 * broadcast. Broadcasts and delayed work only run once the main looper is idled, so every sender
 * idles it before the test asserts.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceManagerTest {
  /**
   * One ordered log for both listener roles, so tests can check the order of mute, active,
   * changed, list and error events across both.
   */
  private final List<String> mEvents = new ArrayList<>();
  private Application mApp;
  private AudioManager mAudioManager;
  private BluetoothAdapter mAdapter;
  private BluetoothHeadset mHeadset;

  /** Records what the manager tells its caller, the AudioDeviceManagerListener and an added listener alike. */
  private class Recorder implements AudioDeviceManagerListener, AudioDeviceManager.Listener {
    public void onActiveDeviceChanged(AudioDevice device) { mEvents.add("active " + device.getName()); }
    public void setSafeMute(boolean mute) { mEvents.add("mute " + mute); }
    public void onAudioDeviceChanged(AudioDevice device) { mEvents.add("changed " + device.getName()); }
    public void onAudioDeviceListChanged(List<AudioDevice> devices, boolean activeDeviceChanged) {
      mEvents.add("list " + devices.size() + " " + activeDeviceChanged);
    }
    public void onAudioDeviceError(AudioDeviceError error) { mEvents.add("error " + error); }
  }

  @Before
  public void setUp() {
    mApp = RuntimeEnvironment.getApplication();
    mAudioManager = mApp.getSystemService(AudioManager.class);
    // Makes isBluetoothScoAvailableOffCall report true on the shadow AudioManager.
    shadowOf(mAudioManager).setIsBluetoothScoAvailableOffCall(true);
    shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
    shadowOf(mAdapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
    // A sticky broadcast also reaches receivers registered later, so each manager starts with SCO
    // disconnected.
    sendSco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
  }

  private AndroidDeviceManager createManager(boolean withHeadset) {
    if (withHeadset) {
      // The headset is connected, the profile marked connected and the adapter turned on before
      // the manager is built. The tests then list three devices from the start.
      shadowOf(mHeadset).addConnectedDevice(mAdapter.getRemoteDevice("00:11:22:33:AA:BB"));
      shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
      shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
    }
    Recorder recorder = new Recorder();
    AndroidDeviceManager manager = new AndroidDeviceManager(mApp, recorder);
    // The same Recorder serves as the constructor's AudioDeviceManagerListener and as an added
    // Listener.
    manager.addListener(recorder);
    return manager;
  }

  private void send(Intent intent) {
    mApp.sendBroadcast(intent);
    // Receivers run only when the main looper is idled, so this makes delivery happen before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void sendSco(int state) {
    mApp.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void setCallState(int state) {
    shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state);
    send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
  }

  /** Requests Bluetooth and lets SCO connect. */
  private AndroidDeviceManager connectBluetooth() {
    AndroidDeviceManager manager = createManager(true);
    // With a headset the list is Handset, Speaker, Bluetooth, so index 2 is Bluetooth.
    assertTrue(manager.setUserRequestedDevice(manager.getDevices().get(2)));
    sendSco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
    sendSco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    return manager;
  }

  @Test
  public void devicesListHandsetOrWiredThenSpeakerThenBluetooth() {
    assertEquals("[Handset (HANDSET), Speaker (SPEAKER)]", createManager(false).getDevices().toString());
    // A wired headset takes the first slot in place of the handset.
    mAudioManager.setWiredHeadsetOn(true);
    assertEquals("[3.5mm Headset (WIRED_HEADSET), Speaker (SPEAKER), Bluetooth (BLUETOOTH_HEADSET)]",
        createManager(true).getDevices().toString());
  }

  @Test
  public void chromeOSOffersSpeakerAlone() {
    // "eve_cheets" matches the ".+_cheets" pattern of IsChromeOSPlatform. The test expects Speaker
    // alone, and a handset request leaves Speaker as the user's device.
    ShadowBuild.setDevice("eve_cheets");
    AndroidDeviceManager manager = createManager(true);
    assertEquals("[Speaker (SPEAKER)]", manager.getDevices().toString());
    manager.setUserRequestedDevice(AndroidDeviceManager.mHandset);
    assertEquals("Speaker", manager.getUserRequestedDevice().getName());
  }

  @Test
  public void activeDeviceFollowsSpeakerScoAndWiredState() {
    AndroidDeviceManager manager = createManager(true);
    // Each state set below stays on, and the later one wins: speakerphone over SCO, SCO over
    // wired, wired over handset.
    assertEquals("Handset", manager.getActiveDevice().getName());
    mAudioManager.setWiredHeadsetOn(true);
    assertEquals("3.5mm Headset", manager.getActiveDevice().getName());
    mAudioManager.setBluetoothScoOn(true);
    assertEquals("Bluetooth", manager.getActiveDevice().getName());
    mAudioManager.setSpeakerphoneOn(true);
    assertEquals("Speaker", manager.getActiveDevice().getName());
  }

  @Test
  public void userRequestedSpeakerAndHandsetSwitchRouting() {
    AndroidDeviceManager manager = createManager(false);
    assertTrue(manager.setUserRequestedDevice(manager.getDevices().get(1)));
    assertTrue(mAudioManager.isSpeakerphoneOn());
    assertTrue(manager.setUserRequestedDevice(manager.getDevices().get(0)));
    assertFalse(mAudioManager.isSpeakerphoneOn());
    // Each accepted request yields unmute, then active, then changed.
    assertEquals(Arrays.asList("mute false", "active Speaker", "changed Speaker",
        "mute false", "active Handset", "changed Handset"), mEvents);
    // A null request is rejected and leaves the earlier choice in place.
    assertFalse(manager.setUserRequestedDevice(null));
    assertEquals("Handset", manager.getUserRequestedDevice().getName());
  }

  @Test
  public void userRequestedBluetoothIsConfiguredWhenScoConnects() {
    AndroidDeviceManager manager = connectBluetooth();
    assertTrue(mAudioManager.isBluetoothScoOn());
    assertEquals(Arrays.asList("mute false", "active Bluetooth", "changed Bluetooth"), mEvents);
    assertEquals("Bluetooth", manager.getActiveDevice().getName());
  }

  @Test
  public void scoTimeoutMutesAndReportsError() {
    AndroidDeviceManager manager = createManager(true);
    manager.setUserRequestedDevice(manager.getDevices().get(2));
    // 4900 ms yields nothing, and 5100 ms in total yields the failure, so the SCO timeout falls
    // between the two.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
    assertEquals(0, mEvents.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(Arrays.asList("mute true", "error BLUETOOTH_SCO_FAILED"), mEvents);
    assertFalse(mAudioManager.isBluetoothScoOn());
  }

  @Test
  public void scoDroppedWhileConnectingReportsError() {
    AndroidDeviceManager manager = createManager(true);
    manager.setUserRequestedDevice(manager.getDevices().get(2));
    sendSco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
    // A drop from CONNECTING reports the error without the mute that the timeout case produces.
    sendSco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    assertEquals(Arrays.asList("error BLUETOOTH_SCO_FAILED"), mEvents);
  }

  @Test
  public void repeatedScoConnectedNotifiesOnlyAfterNewHeadsetConnects() {
    connectBluetooth();
    mEvents.clear();
    // A second CONNECTED with no change in between produces no events.
    sendSco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals(0, mEvents.size());
    send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    // A headset connection refreshes the list of three without changing the active device. The
    // next CONNECTED then configures Bluetooth again.
    assertEquals(Arrays.asList("list 3 false"), mEvents);
    sendSco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals(Arrays.asList("list 3 false", "mute false", "active Bluetooth", "changed Bluetooth"), mEvents);
  }

  @Test
  public void modeRoundTripsThroughAudioManager() {
    AndroidDeviceManager manager = createManager(false);
    manager.setMode(AudioMode.IN_COMMUNICATION);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
    assertEquals(AudioMode.IN_COMMUNICATION, manager.getMode());
    assertEquals(AudioMode.RINGTONE, AudioMode.fromInt(AudioManager.MODE_RINGTONE));
  }

  @Test
  public void headsetPlugAndUnplugUpdateTheList() {
    createManager(false);
    mAudioManager.setWiredHeadsetOn(true);
    // The "state" extra is 1 for plugged and 0 for unplugged. The list stays at two because the
    // wired headset and the handset share one slot.
    send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
    mAudioManager.setWiredHeadsetOn(false);
    send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertEquals(Arrays.asList("list 2 false", "list 2 false"), mEvents);
  }

  @Test
  public void bluetoothOnBindsHeadsetProfileAndListsIt() {
    AndroidDeviceManager manager = createManager(false);
    shadowOf(mHeadset).addConnectedDevice(mAdapter.getRemoteDevice("00:11:22:33:AA:BB"));
    shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
    // Bluetooth turned on after construction adds the headset: a list of three with no change of
    // active device.
    send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    assertEquals(Arrays.asList("list 3 false"), mEvents);
    assertEquals(3, manager.getDevices().size());
  }

  @Test
  public void bluetoothOffWhileInUseMutesAndChangesActiveDevice() {
    AndroidDeviceManager manager = connectBluetooth();
    mEvents.clear();
    // SCO is off before the adapter-off broadcast, so the tests expect a mute followed by a list
    // update with the active device changed.
    mAudioManager.setBluetoothScoOn(false);
    send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    assertEquals(Arrays.asList("mute true", "list 3 true"), mEvents);
    // The next request reconfigures and unmutes.
    manager.setUserRequestedDevice(manager.getDevices().get(0));
    // Index 2, after the two events of the adapter-off step.
    assertEquals("mute false", mEvents.get(2));
  }

  @Test
  public void phoneCallYieldsBluetoothAndRestoresItAfterTheCall() {
    AndroidDeviceManager manager = connectBluetooth();
    manager.setYieldBluetoothOnPhoneCall(true);
    mEvents.clear();
    setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    assertEquals(Arrays.asList("mute true"), mEvents);
    assertFalse(mAudioManager.isBluetoothScoOn());
    setCallState(TelephonyManager.CALL_STATE_IDLE);
    // The 200 ms idle lets the delayed restore run, which turns SCO back on and finally unmutes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(mAudioManager.isBluetoothScoOn());
    assertEquals("mute false", mEvents.get(mEvents.size() - 1));
  }

  @Test
  public void scoLostWhileRingingCountsAsYield() {
    connectBluetooth();
    mEvents.clear();
    // The ringing state is set without a broadcast, before SCO is lost. The loss is then expected
    // to raise no events and to be restored after the call ends.
    shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    mAudioManager.setBluetoothScoOn(false);
    sendSco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    assertEquals(0, mEvents.size());
    setCallState(TelephonyManager.CALL_STATE_IDLE);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(mAudioManager.isBluetoothScoOn());
    assertEquals(Arrays.asList("mute false"), mEvents);
  }

  @Test
  public void shutdownUnregistersReceiversAndStopsSco() {
    AndroidDeviceManager manager = connectBluetooth();
    manager.shutdown();
    assertFalse(mAudioManager.isBluetoothScoOn());
    // Shutdown leaves no registered receivers, checked through the shadow application.
    assertEquals(0, shadowOf(mApp).getRegisteredReceivers().size());
  }
}
