/*
 * Keeps track of Android audio output routes (handset or wired headset, speaker, and Bluetooth
 * SCO), switches between them, and reports changes to an AudioDeviceManagerListener and to
 * base-class callbacks. The constructor checks Bluetooth permissions and requests the headset
 * profile proxy. It also picks the TelephonyManagers to poll and registers one BroadcastReceiver
 * for headset plug, phone state, adapter state, headset connection and SCO audio updates. Every
 * broadcast passes through onReceiveEvent to a handler, and the handlers update shared state: the
 * requested device, the configured device, the current headset, the SCO state and the yield state.
 * Speaker and handset requests are configured at once, while Bluetooth is configured only once an
 * SCO CONNECTED update arrives or the 5-second SCO timer expires. During off-hook calls SCO can be
 * yielded, and the requested device is restored 200 ms after the call ends.
 */
package com.jaltatia.clientservices.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Android API-14 and above specific implementation of {@link AudioDeviceManager}.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class AndroidDeviceManager extends AudioDeviceManager
                           implements BluetoothProfile.ServiceListener
{
  private static final Logger mLog = Logger.getInstance(AndroidDeviceManager.class);

  /**
   * Used to register the receiver, check permissions and fetch system services; shutdown
   * unregisters the receiver through it.
   */
  protected Context mContext = null;
  /**
   * Receives onActiveDeviceChanged and setSafeMute; shutdown sets it to null, so both call sites
   * test for null first.
   */
  protected AudioDeviceManagerListener mListener = null;
  /**
   * Created by setAudioManager during construction and set to null by shutdown;
   * didBluetoothDeviceChange tests for that null and returns false.
   */
  protected AndroidAudioManager mAudioManager = null;

  //===========================================================================
  // Bluetooth

  protected BluetoothAdapter mBluetoothAdapter = null;
  /**
   * Headset profile proxy delivered to onServiceConnected; it is null until then and after
   * onServiceDisconnected or shutdown, and the device queries treat null as no connected Bluetooth
   * device.
   */
  protected BluetoothHeadset mBluetoothHeadset = null;

  /**
   * One receiver serves every registered filter; shutdown unregisters it and sets it to null, so a
   * second shutdown skips the unregister call.
   */
  protected BroadcastReceiver mBroadcastReceiver = null;
  /**
   * Read by onPhoneStateChanged: when true, an off-hook call releases SCO if SCO is on and the
   * mode is not MODE_IN_CALL.
   */
  protected boolean mYieldBluetoothOnPhoneCall = true;

  //===========================================================================
  // AudioDevice enum types

  protected static final AudioDevice mHandset =
          new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");

  /**
   * These device constants are shared by all instances; checks such as mRequestedDevice ==
   * mBluetoothDevice compare references, so they match only when the stored reference is this
   * exact object.
   */
  protected static final AudioDevice mSpeaker =
          new AudioDevice(AudioDevice.Type.SPEAKER, "", "Speaker");

  protected static final AudioDevice mWiredHeadset =
          new AudioDevice(AudioDevice.Type.WIRED_HEADSET, "", "3.5mm Headset");

  /**
   * Single generic entry for whichever Bluetooth headset is connected; it carries no per-device
   * name or address.
   */
  protected static final AudioDevice mBluetoothDevice =
          new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET, "", "Bluetooth");

  //===========================================================================
  // Configured device state

  protected AudioDevice mRequestedDevice = mHandset;
  /**
   * Device last confirmed and announced to the listener; it starts equal to the handset request
   * and is set to null by handleDeviceDisconnection, which forces the next updateConfiguredDevice
   * to fire callbacks.
   */
  protected AudioDevice mConfiguredDevice = mRequestedDevice;
  /**
   * Device to restore once a phone call ends; set on off-hook or when SCO drops while ringing, and
   * cleared by unyieldBluetooth.
   */
  protected AudioDevice mYieldedDevice = null;
  /**
   * Holds only null or mBluetoothDevice; getActiveDevice returns it while SCO is on.
   */
  protected AudioDevice mCurrentBluetoothHeadset = null;
  /**
   * Last mode passed to setMode; connectBluetoothSCO and unyieldBluetooth apply it again.
   */
  protected AudioMode mAudioMode = AudioMode.NORMAL;
  /**
   * Delay for scoConnectionTimer(START); if no CONNECTED, DISCONNECTED or ERROR update cancels the
   * timer within 5000 ms, scoConnectionTimeout reports BLUETOOTH_SCO_FAILED.
   */
  protected static final int SCO_TIMEOUT = 5000;  // in milliseconds

  //===========================================================================
  // Bluetooth SCO state

  protected boolean mSCOConnectionTimerRunning = false;
  /**
   * A no-argument Handler binds to the looper of the constructing thread, so both the SCO timeout
   * and the yield restore run on that thread, and construction needs a thread with a Looper.
   */
  protected Handler mTimerHandler = new Handler();

  /**
   * One shared instance, so removeCallbacks in scoConnectionTimer(CANCEL) removes every pending
   * post of it.
   */
  protected Runnable mScoConnectionRunnable = new Runnable() {
    @Override
    public void run() {
      scoConnectionTimeout();
    }
  };

  /**
   * Set when connectBluetoothSCO starts SCO from DISCONNECTED; SCO broadcasts are ignored while it
   * is false, and it is cleared on SCO DISCONNECTED, and on ERROR when no headset remains.
   */
  protected boolean mWasBTInitializedOnce = false;

  //===========================================================================
  // Bluetooth SCO connection state

  protected enum ScoState { CONNECTING, CONNECTED, DISCONNECTED };

  /**
   * Mirrors SCO broadcasts; connectBluetoothSCO also sets CONNECTED when the sticky SCO intent
   * already reports connected, and only a broadcast sets CONNECTING.
   */
  protected ScoState mSCOState = ScoState.DISCONNECTED;
  /**
   * True once updateConfiguredDevice has announced a Bluetooth device; a headset STATE_CONNECTED
   * resets it so the next SCO CONNECTED announces again even when the request is already
   * Bluetooth.
   */
  private boolean mActiveBluetoothDeviceConfigured = false;

  //===========================================================================
  // Telephony call state

  protected enum YieldState { INACTIVE, DEACTIVATING, ACTIVE };

  /**
   * Moves INACTIVE to ACTIVE on off-hook (or on SCO loss while ringing), ACTIVE to DEACTIVATING
   * when the call ends, and DEACTIVATING back to INACTIVE in unyieldBluetooth.
   */
  protected YieldState mYieldState = YieldState.INACTIVE;
  /**
   * Filled once in the constructor and iterated by getCallState; when the per-account path finds
   * only this app's accounts, the set stays empty and getCallState reports idle.
   */
  private final Set<TelephonyManager> mTelephonyManagers = new CopyOnWriteArraySet<>();

  //===========================================================================
  // BTMgr - Bluetooth Manager

  private BTMgr mBluetoothMgr;

  /**
   * Extra keys and values of the ACTION_HEADSET_PLUG broadcast read by onAudioManagerHeadsetPlug:
   * state 0 or 1, the device name, and microphone 0 or 1.
   */
  protected static final String HEADSET_PLUG_STATE = "state";
  protected static final int HEADSET_PLUG_STATE_UNPLUGGED = 0;
  protected static final int HEADSET_PLUG_STATE_PLUGGED = 1;
  protected static final String HEADSET_PLUG_NAME = "name";
  protected static final String HEADSET_PLUG_MICROPHONE = "microphone";
  protected static final int HEADSET_PLUG_HAS_MICROPHONE = 1;
  protected static final int HEADSET_PLUG_NO_MICROPHONE = 0;

  //===========================================================================
  // private classes

  private class BTMgr {
    /**
     * Counts startBT calls minus stopBT calls; every call still goes straight to the audio
     * manager, and the count only drives the warnings and disconnectBluetoothSCO's isActive check.
     */
    private int  mScoCounter = 0;
    private AndroidAudioManager mAudioMgr;

    public BTMgr(AndroidAudioManager audioMgr)
    {
      mAudioMgr = audioMgr;
    }

    public void startBT()
    {
      // The count goes up before the platform call, so a start that throws still counts as active.
      mScoCounter++;
      mAudioMgr.startBluetoothSco();

      mLog.logI("startBT", "SCO start/stop counter {0}", mScoCounter);

      // A count above 1 means a second start came without a stop in between, e.g. start, start
      // gives 2.
      if (mScoCounter > 1)
      {
        mLog.logW("startBT", "SCO hasn't been stopped before start, startsCount: {0}", mScoCounter);
      }
    }

    public void stopBT()
    {
      mScoCounter--;
      mAudioMgr.stopBluetoothSco();

      mLog.logI("stopBT", "Bluetooth start/stop counter {0}", mScoCounter);

      // A positive count after a stop means starts outnumber stops, e.g. two starts and one stop
      // leave 1, and isActive stays true.
      if (mScoCounter > 0)
      {
        mLog.logW("stopBT", "SCO has been started more then once, startsCount: {0}", mScoCounter);
      }
    }

    public boolean isActive()
    {
      // Zero or below means no unbalanced start.
      return mScoCounter > 0;
    }
  }


  //===========================================================================
  // constructor methods

  AndroidDeviceManager(Context context, AudioDeviceManagerListener listener) {
    // Setup order matters: the audio manager first, then Bluetooth, which needs it, then
    // telephony, then the receiver registrations, which can deliver broadcasts from then on.
    mLog.logD("AndroidDeviceManager", "");
    mContext = context;
    mListener = listener;

    // Must run before the Bluetooth block, which passes mAudioManager to BTMgr and queries SCO
    // availability; it is protected and called from the constructor, so an override runs before
    // the subclass's own field initializers.
    setAudioManager(context);

    // Set up Bluetooth

    if (!MediaServicesInstance.IsChromeOSPlatform()) {
      // On ChromeOS mBluetoothMgr stays null; disconnectBluetoothSCO checks for it, and
      // connectBluetoothSCO catches the NullPointerException.
      mBluetoothMgr = new BTMgr(mAudioManager);

      // check if we have bt permission in our app (in app's manifest) before instantiating
      // BluetoothAdapter

      boolean hasBluetoothPermission = false;
      // Checks the permissions the manifest requests, not runtime grants; BTUsageAllowed checks
      // the runtime grant from API 31 on.
      PackageManager pm = mContext.getPackageManager();
      try {
        PackageInfo packInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        String[] permissions = packInfo.requestedPermissions;
        // Below API 31 the legacy BLUETOOTH permission is required; from API 31 on,
        // BLUETOOTH_CONNECT is required instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
          hasBluetoothPermission = Arrays.asList(permissions).contains(
              Manifest.permission.BLUETOOTH);
        }
        else {
          hasBluetoothPermission = Arrays.asList(permissions).contains(
              Manifest.permission.BLUETOOTH_CONNECT);
        }

      } catch (PackageManager.NameNotFoundException e) {
        // On lookup failure the flag stays false, so no adapter is fetched and Bluetooth stays
        // unused.
        mLog.logE("AndroidDeviceManager",
            "packageManager.getPackageInfo(): NameNotFoundException: {0}", e);
      }

      if (hasBluetoothPermission) {
        // The adapter is fetched only when SCO is usable off call, so mBluetoothAdapter stays null
        // otherwise.
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
          // instantiate a BluetoothAdapter only when Bt is available
          mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            // getProfileProxy answers asynchronously through onServiceConnected; if the adapter is
            // not on yet, the STATE_ON broadcast requests the proxy later.
            mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
          }
          // Accepts a null adapter and then logs nothing.
          logBluetoothAdapter(mBluetoothAdapter);
        }
        else {
          mLog.logI("AndroidDeviceManager", "Bluetooth Sco not available off call");
        }
      }
      else
      {
        mLog.logW("AndroidDeviceManager", "Insufficient permissions to use Bluetooth");
      }
    }

    // default constructor of BroadcastReceiver must be done explicitly, using anonymous sub-class.
    mBroadcastReceiver = new BroadcastReceiver() {
      // Every intent from every registered filter goes to onReceiveEvent on the receiver's thread.
      @Override
      public void onReceive(Context context, Intent intent) {
        onReceiveEvent(intent);
      }
    };

    // Always fetched: it is the fallback monitor and the source for per-account managers.
    TelephonyManager systemTelephonyManager = (TelephonyManager) mContext.getSystemService(
        Context.TELEPHONY_SERVICE);

    // Initialize telephonyManagers list
    boolean useSystemTelephonyManager = false;

    // Individual TelephonyManagers are created only when READ_PHONE_STATE permission is granted.
    if (mContext.checkSelfPermission(
        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Without READ_PHONE_STATE only the system manager is polled.
      useSystemTelephonyManager = true;
      mLog.logW("AndroidDeviceManager", "Insufficient permissions to monitor individual TelephonyManagers");
    } else {
      // Special case: Samsung devices running in the Knox secure area
      // use the system telephony manager.
      if (forceUseSystemTelephonyManager()) {
        // Returns true only for the uid range and model check in forceUseSystemTelephonyManager.
        useSystemTelephonyManager = true;
        mLog.logW("AndroidDeviceManager", "Force use system TelephonyManagers");
      }
      else
      {
        // Call-capable and self-managed accounts are merged into the list the first call returns
        // before iterating.
        TelecomManager telecomManager =
            (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> phoneAccounts = telecomManager.getCallCapablePhoneAccounts();
        phoneAccounts.addAll(telecomManager.getSelfManagedPhoneAccounts());

        TelephonyManager telephonyManager;
        String packageName = mContext.getPackageName();
        // Accounts owned by this app's own package are not added, so getCallState does not see
        // them; each other account gets its own manager, e.g. two foreign accounts give two
        // managers.
        for (PhoneAccountHandle phoneAccount : phoneAccounts) {
          String phoneAccountPackageName = phoneAccount.getComponentName().getPackageName();
          if (!phoneAccountPackageName.equals(packageName)) {
            telephonyManager =
                systemTelephonyManager.createForPhoneAccountHandle(phoneAccount);
            // A null manager is logged and skipped, so that account is not polled.
            if (telephonyManager != null) {
              mLog.logI("AndroidDeviceManager", " Monitoring TelephonyManager for {0}", phoneAccountPackageName);
              mTelephonyManagers.add(telephonyManager);
            }
            else {
              mLog.logE("AndroidDeviceManager", " Unable to monitor TelephonyManager for {0}", phoneAccountPackageName);
            }
          }
          else {
            mLog.logI("AndroidDeviceManager", " Skipping TelephonyManager for {0}", phoneAccountPackageName);
          }
        }
      }
    }

    // Watch for system TelephonyManager events if defined
    if (useSystemTelephonyManager) {
      // The system manager is added only in the two fallback cases above.
      mLog.logI("AndroidDeviceManager", " Use system TelephonyManager");
      mTelephonyManagers.add(systemTelephonyManager);
    }

    // Attach all listeners

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    {
      // From API 34 the exported flag is passed explicitly; earlier releases use the two-argument
      // overload, and the same pattern repeats for each filter below.
      mContext.registerReceiver(
              mBroadcastReceiver,
              new IntentFilter(AudioManager.ACTION_HEADSET_PLUG), Context.RECEIVER_EXPORTED);
    } else {
      mContext.registerReceiver(
              mBroadcastReceiver,
              new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    // Phone state is watched on every platform so onPhoneStateChanged can yield and restore
    // devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    {
      mContext.registerReceiver(
              mBroadcastReceiver,
              new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
    } else {
      mContext.registerReceiver(
              mBroadcastReceiver,
              new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    // The three Bluetooth filters depend only on the platform and on SCO being usable off call,
    // not on the permission result above.
    if (!MediaServicesInstance.IsChromeOSPlatform() && mAudioManager.isBluetoothScoAvailableOffCall())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
      } else {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
      } else {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), Context.RECEIVER_EXPORTED);
      } else {
        mContext.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
      }
    }
  }

  //===========================================================================
  // Overridden methods from AudioDeviceManager

  @Override
  synchronized boolean shutdown() {
    // Teardown order: cancel both timers, unregister the receiver, close the proxy, release SCO,
    // then drop the audio manager and listener.
    mLog.logD("shutdown", "");

    // Cancelled first so unyieldBluetooth cannot run after mAudioManager is set to null.
    mTimerHandler.removeCallbacks(mYieldRunnable);

    // Clears the flag and removes the pending SCO timeout for the same reason.
    scoConnectionTimer(TimerAction.CANCEL);

    // detach broadcast receiver
    if (mBroadcastReceiver != null) {
      mLog.logD("shutdown", "");
      mContext.unregisterReceiver(mBroadcastReceiver);
      mBroadcastReceiver = null;
    }

    // close Bluetooth headset profile
    if (mBluetoothHeadset != null) {
      // Closes the headset proxy and sets it to null, so onServiceDisconnected and the device
      // queries see no proxy.
      mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      mBluetoothHeadset = null;
    }

    // disconnect Bluetooth SCO audio
    mLog.logD("shutdown", "calling mAudioManager.setBluetoothScoOn(false)");
    // Turning the flag off first means disconnectBluetoothSCO stops SCO only if the BTMgr count is
    // positive, e.g. after one unbalanced start it still calls stopBT once.
    mAudioManager.setBluetoothScoOn(false);

    // stop Bluetooth SCO
    mLog.logD("shutdown", "calling stopBluetooth()");
    stopBluetooth();

    // detach AudioManager
    mAudioManager = null;
    // Always returns true.
    mListener = null;

    return true;
  }

  protected void setAudioManager(Context context) {
    mLog.logI("setAudioManager", "");
    // Protected hook called from the constructor; subclasses can supply another
    // AndroidAudioManager.
    mAudioManager = new AndroidAudioManager(context);
  }

  private static boolean forceUseSystemTelephonyManager() {
    // Outside an incoming binder transaction these return this process's own uid and pid.
    final int myUid = Binder.getCallingUid();
    final int myPid = Binder.getCallingPid();
    mLog.logI("forceUseSystemTelephonyManager", "Calling uid = {0}, calling pid = {1}", myUid, myPid);

    final int FIRST_EL_UID = 1000000;
    final int LAST_EL_UID = 9999999;

    // Inclusive bounds: 1000000 and 9999999 pass, 999999 fails.
    boolean isRunningInKnoxEnvironment =
        ((myUid >= FIRST_EL_UID) &&
         (myUid <= LAST_EL_UID));

    // Manufacturer compared without case; the model is lowercased and must contain the prefix
    // anywhere.
    boolean isRunningOnSamsungA5 =
        (Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
            Build.MODEL.toLowerCase().contains("sm-a5"));

    mLog.logI("forceUseSystemTelephonyManager", "isRunningInKnoxEnvironment = {0}, isRunningOnSamsungA5 = {1}",
        isRunningInKnoxEnvironment, isRunningOnSamsungA5);

    // Both checks must hold.
    return isRunningInKnoxEnvironment && isRunningOnSamsungA5;
  }

  @Override
  void setMode(AudioMode mode) {
    // Stored before being applied, because connectBluetoothSCO and unyieldBluetooth apply
    // mAudioMode again later.
    mAudioMode = mode;
    mAudioManager.setMode(mAudioMode.intValue());

    mLog.logI("setMode", "AndroidDeviceManager.setMode({0})", mAudioMode);
  }

  @Override
  AudioMode getMode() {
    // Reads the system mode, so the result can differ from mAudioMode if something else changed
    // the mode.
    return AudioMode.fromInt(mAudioManager.getMode());
  }

  @Override
  List<AudioDevice> getDevices() {
    // A fresh list on each call: handset or wired headset, then speaker, then Bluetooth if
    // connected; on ChromeOS only the speaker.
    List<AudioDevice> audioDevices = new ArrayList<>();
    if (MediaServicesInstance.IsChromeOSPlatform())
    {
      audioDevices.add(mSpeaker);
    }
    else
    {

      // The wired headset replaces the handset, so the list never holds both.
      if (mAudioManager.isWiredHeadsetOn())
      {
        // report headset in place of handset when wired headset is on.
        audioDevices.add(mWiredHeadset);
      }
      else
      {
        audioDevices.add(mHandset);
      }

      audioDevices.add(mSpeaker);

      // Bluetooth is listed only when a proxy exists and reports at least one connected device.
      if (isBluetoothDeviceAvailable())
      {
        audioDevices.add(mBluetoothDevice);
      }
    }

    mLog.logI("getDevices", "= {0}", TextUtils.join(", ", audioDevices));
    return audioDevices;
  }

  @Override
  AudioDevice getActiveDevice() {
    // Initially use Handset (Speaker on ChromeOS).
    AudioDevice activeDevice = mHandset;
    // Priority: speakerphone, then SCO, then wired headset, then the default; e.g. speakerphone on
    // with a wired headset plugged in gives the speaker.
    if (MediaServicesInstance.IsChromeOSPlatform())
    {
      activeDevice = mSpeaker;
    }

    if (mAudioManager.isSpeakerphoneOn())
    {
      activeDevice = mSpeaker;
    }
    else if (mAudioManager.isBluetoothScoOn())
    {
      // A Bluetooth headset is selected when Bluetooth SCO is on.
      if (mCurrentBluetoothHeadset != null) {
        activeDevice = mCurrentBluetoothHeadset;
      }
      else
      {
        // Fallback when SCO is on without a recorded headset: stores mBluetoothDevice as a side
        // effect if a device is connected, otherwise keeps the default.
        mLog.logE("getActiveDevice", " Bluetooth SCO is on but there is no BluetoothHeadset");

        if  (isBluetoothDeviceAvailable())
        {
          mCurrentBluetoothHeadset = mBluetoothDevice; // best guess as to the actual BT headset.
          activeDevice = mCurrentBluetoothHeadset;
        }
      }
    }
    else if (mAudioManager.isWiredHeadsetOn())
    {
      // A wired headset is selected when no other device is.
      activeDevice = mWiredHeadset;
    }

    // Reads the three flags again just for the log, so they can differ from those used above.
    mLog.logI("getActiveDevice", "[speaker={0} sco={1} wired={2}] selected {3}",
        mAudioManager.isSpeakerphoneOn(), mAudioManager.isBluetoothScoOn(),
        mAudioManager.isWiredHeadsetOn(), activeDevice.getName());

    return activeDevice;
  }

  @Override
  // Returns the last device that was requested by the user.
  AudioDevice getUserRequestedDevice() {
    // Returns the stored request even when the route later changed, e.g. after a disconnection.
    mLog.logD("getUserRequestedDevice", "= {0}", mRequestedDevice);
    return mRequestedDevice;
  }

  @Override
  // Records the current request (Speaker on ChromeOS) and activates the new device.
  synchronized boolean setUserRequestedDevice(AudioDevice newDevice) {
    // Synchronized, so requests are serialized with other synchronized methods; null is rejected
    // before any state changes.
    mLog.logI("setUserRequestedDevice", "from {0} to {1}", mRequestedDevice, newDevice);
    if (newDevice == null)
    {
      mLog.logE("setUserRequestedDevice", "null is not a valid device");
      return false;
    }

    // On ChromeOS the stored request is the speaker, yet newDevice still goes to setActiveDevice.
    mRequestedDevice = MediaServicesInstance.IsChromeOSPlatform() ? mSpeaker : newDevice;

    return setActiveDevice(newDevice);
  }


  protected boolean setActiveDevice(AudioDevice newDevice) {
    // Reads the live route first; when newDevice equals both the configured and active devices
    // nothing changes and false is returned.
    AudioDevice activeDevice = getActiveDevice();

    mLog.logI("setActiveDevice", "active: {0}, configured: {1}, new: {2}",
        activeDevice, mConfiguredDevice, newDevice);

    boolean result = false;

    if (!newDevice.equals(mConfiguredDevice) || !newDevice.equals(activeDevice))
    {
      boolean deviceConfigured = false;

      // Speaker: SCO is stopped before speakerphone turns on, and the change counts as configured
      // at once.
      if (newDevice.getType().equals(AudioDevice.Type.SPEAKER)) {
        stopBluetooth();
        mAudioManager.setSpeakerphoneOn(true);
        deviceConfigured = true;
        result = true;
      }
      else if (newDevice.getType().equals(AudioDevice.Type.BLUETOOTH_HEADSET)) {
        // Bluetooth is not configured here; updateConfiguredDevice runs from the SCO CONNECTED
        // broadcast, or inside connectBluetoothSCO when SCO is already connected.
        result = connectBluetoothSCO();
      }
      else {
        // Select Handset mode.
        mAudioManager.setSpeakerphoneOn(false);
        // Any type other than speaker or Bluetooth, including the wired headset, takes this
        // branch: speakerphone off and SCO stopped.
        stopBluetooth();
        deviceConfigured = true;
        result = true;
      }

      if (deviceConfigured)
      {
        // updateConfiguredDevice announces mRequestedDevice, not newDevice, so on ChromeOS the
        // speaker is what gets reported.
        updateConfiguredDevice();
      }
    }

    return result;
  }

  /*
   * Requested device is configured.
   * Configured device should be used in callbacks and results.
   */
  protected void updateConfiguredDevice() {
    // Callbacks fire when the configured device is null or differs from the request, or when the
    // request is Bluetooth and no Bluetooth device has been configured since the last headset
    // connection, so a repeated SCO CONNECTED does not notify the listener again.
    mLog.logI("updateConfiguredDevice", ": from {0} to {1}. BT devices = [{2}]",
        mConfiguredDevice, mRequestedDevice, getAvailableBTDevices());
    // Update configured device
    if ( (null == mConfiguredDevice || !mConfiguredDevice.equals(mRequestedDevice)) ||
             ( !mActiveBluetoothDeviceConfigured && (mRequestedDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET)) )
    {
      // Order: store, unmute, notify the listener, notify the base class, then set the flag; e.g.
      // configured speaker, requested Bluetooth, flag false fires, and a repeated CONNECTED with
      // flag true does not.
      mConfiguredDevice = mRequestedDevice;
      // Undoes the mute set by handleDeviceConnection, handleDeviceDisconnection, the SCO timeout
      // or an off-hook call.
      setSafeMute(false);
      if(mListener!=null)
      {
        mListener.onActiveDeviceChanged(mConfiguredDevice);
      }
      onAudioDeviceChanged(mConfiguredDevice);
      // Set only for Bluetooth, so switching to speaker or handset rearms Bluetooth announcements.
      if (mConfiguredDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET)
      {
        mActiveBluetoothDeviceConfigured = true;
      }
      else
      {
        mActiveBluetoothDeviceConfigured = false;
      }
    }
  }

  /*
   * Set media mute
   */
  synchronized void setSafeMute(boolean mute) {
    // Only forwards the flag; it does nothing once shutdown has set the listener to null.
    mLog.logI("setSafeMute", "{0}", mute);
    if(mListener!=null)
    {
      mListener.setSafeMute(mute);
    }
  }

  /*
     * Device has been connected.
     * The device is probably already configured.
     * @param bActiveDeviceChanged
     *   the active device has been changed
     */
  protected final void handleDeviceConnection(boolean bActiveDeviceChanged)
  {
    // Mutes only when told the active device changed; each call in this class passes false, so it
    // only sends the list callback.
    mLog.logI("handleDeviceConnection", "activeDeviceChanged: {0}", bActiveDeviceChanged);

    if(bActiveDeviceChanged)
    {
      setSafeMute(true);
    }

    // Reports the current device list rebuilt by getDevices.
    sendCallbackOnAudioDeviceListChanged(bActiveDeviceChanged);

  }

  // Note: Disconnection of a device that was not connected has no effect.
  protected final void handleDeviceDisconnection()
  {
    // Compares the live route with the configured one; e.g. configured wired headset, then unplug:
    // active becomes handset, the output is muted and configured becomes null.
    AudioDevice activeDevice = getActiveDevice();

    mLog.logI("handleDeviceDisconnection", " configured: {0}, active: {1}",
        mConfiguredDevice, activeDevice);

    boolean activeDeviceChanged;
    // getActiveDevice never returns null, so only the equality decides.
    if ((activeDevice != null) && (activeDevice.equals(mConfiguredDevice))) {
      // The disconnection did not result in the active device changing.
      // keep the current device configured.
      activeDeviceChanged = false;
      sendCallbackOnAudioDeviceListChanged(activeDeviceChanged);
    } else  {
      // The disconnection has changed the active device.
      // Install a null value for configured device, to trigger callbacks.
      setSafeMute(true);
      // A null configured device makes the next updateConfiguredDevice fire and unmute even if the
      // request is unchanged.
      mConfiguredDevice = null;
      activeDeviceChanged = true;
      sendCallbackOnAudioDeviceListChanged(activeDeviceChanged);
      }
    }

  protected final void sendCallbackOnAudioDeviceListChanged(boolean activeDeviceChanged) {
    // getDevices runs again, so the list reflects state after the caller's updates.
    mLog.logI("sendCallbackOnAudioDeviceListChanged", "activeDeviceChanged={0}, BT devices=[{1}]",
        activeDeviceChanged, getAvailableBTDevices());

    List<AudioDevice> devList = getDevices();
    onAudioDeviceListChanged(devList, activeDeviceChanged);
  }

  @Override
  void onCodecTypeChanged(boolean wideband)
  {

  }
  /**
   * Returns true if mCurrentBluetoothHeadset has changed due to a change in Bluetooth service state.
   */
  protected boolean didBluetoothDeviceChange()
  {
    // The field is cleared and rebuilt; the result is true only when it goes from null to
    // mBluetoothDevice, e.g. previous null and a connected headset gives true.
    AudioDevice previousBluetoothHeadset = mCurrentBluetoothHeadset;
    mCurrentBluetoothHeadset = null;

    if(mAudioManager == null)
    {
      mLog.logE("didBluetoothDeviceChange", "mAudioManager is null, this is usually an unexpected event. Returning false.");
      return false;
    }
    // All five must hold: SCO usable off call, an adapter, a proxy, the runtime permission, and a
    // connected headset profile.
    if ((mAudioManager.isBluetoothScoAvailableOffCall()) &&
            (mBluetoothAdapter != null) &&
            (mBluetoothHeadset != null) &&
            BTUsageAllowed() &&
            (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED))
    {
      mLog.logD("didBluetoothDeviceChange", "Bluetooth headset connected");

      if (isBluetoothDeviceAvailable()) {
        // Update mCurrentBluetoothHeadset.
        mCurrentBluetoothHeadset = mBluetoothDevice; // Connected device is probably a headset.
      }
    }

    // Return false if no headset was detected.
    if (mCurrentBluetoothHeadset == null) {
      // restore old value if none detected
      mCurrentBluetoothHeadset = previousBluetoothHeadset;
      // When no headset is found the old value comes back, so this method never clears the field.
      return false;
    }

    // Reference comparison; since the field only holds null or mBluetoothDevice, an unchanged
    // headset gives false.
    if (previousBluetoothHeadset != mCurrentBluetoothHeadset)
    {
      return true;
    }

    return false;
  }

  protected boolean connectBluetoothSCO() {
    // Applies MODE_NORMAL then the stored mode and turns the SCO flag on every time; SCO itself
    // starts only from DISCONNECTED.
    boolean result = true;

    mLog.logD("connectBluetoothSCO", "");
    mLog.logD("connectBluetoothSCO", "calling AudioManager.setMode(AudioManager.MODE_NORMAL)");
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
    mLog.logD("connectBluetoothSCO", "calling AudioManager.setMode({0})", mAudioMode);
    mAudioManager.setMode(mAudioMode.intValue());
    mAudioManager.setBluetoothScoOn(true);

    // CONNECTING and CONNECTED skip the start so BTMgr is not started twice.
    if (mSCOState == ScoState.DISCONNECTED)
    {
      mWasBTInitializedOnce = true;

      // A null receiver returns the current sticky SCO intent without registering anything.
      Intent intent = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        intent = mContext.registerReceiver(null,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), Context.RECEIVER_EXPORTED);
      } else {
        intent = mContext.registerReceiver(null,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
      }

      // A missing extra reads as ERROR, which counts as not connected and starts the timer.
      int new_state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.ERROR);
      if (new_state != AudioManager.SCO_AUDIO_STATE_CONNECTED)
      {
        // The outcome then arrives by broadcast, or by scoConnectionTimeout after 5000 ms.
        scoConnectionTimer(TimerAction.START);
      }
      else
      {
        // Already connected: configured now, and the start below still runs.
        mSCOState = ScoState.CONNECTED;
        mCurrentBluetoothHeadset = mBluetoothDevice;
        updateConfiguredDevice();
      }

      mLog.logD("connectBluetoothSCO", "calling AudioManager.startBluetoothSco()");
      try {
        // A null mBluetoothMgr throws here; the result becomes false, and a timer started above
        // keeps running.
        mBluetoothMgr.startBT();
      }catch(NullPointerException e) {
        mLog.logE("connectBluetoothSCO", "AudioManager.startBluetoothSco() NullPointerException: {0}", e);
        result = false;
      }
    }
    else
    {
      mLog.logI("connectBluetoothSCO", "SCO is already in state: {0}", mSCOState);
    }

    return result;
  }

  /*
   * Disconnect Bluetooth SCO.
   * May be called at any time.
   * All iterations of Bluetooth start should be balanced with Bluetooth stop.
   */
  protected boolean disconnectBluetoothSCO() {
    // Acts when the SCO flag is on or the count is positive, and stops once per call, so a count
    // of 2 needs two calls; always returns true.
    mLog.logI("disconnectBluetoothSCO", "");

    if (mAudioManager.isBluetoothScoOn() || ((mBluetoothMgr != null) && mBluetoothMgr.isActive())){
      mLog.logI("disconnectBluetoothSCO", "calling AudioManager.stopBluetoothSco()");
      mAudioManager.setBluetoothScoOn(false);
      mBluetoothMgr.stopBT();
    }
    return true;
  }

  /**
   * Temporarily relinquish Bluetooth SCO to other media.
   */
  @Override
  public boolean yieldBluetooth() {
    // Only turns the SCO flag off: the BTMgr count and mSCOState are unchanged, and the result is
    // true only if the flag was on.
    boolean result = false;
    mLog.logD("yieldBluetooth", "");

    if (mAudioManager.isBluetoothScoOn())
    {
      // relinquish ownership of sco streams to other media
      mLog.logD("yieldBluetooth", "calling AudioManager.setBluetoothScoOn(false)");
      mAudioManager.setBluetoothScoOn(false);
      result = true;
    }

    return result;
  }

  public boolean stopBluetooth() {
    // Always returns disconnectBluetoothSCO's result, which is true.
    mLog.logI("stopBluetooth", "");

    return disconnectBluetoothSCO();
  }

  /**
   * START arms the SCO timeout, CANCEL disarms it.
   */
  protected enum TimerAction {START, CANCEL} ;

  protected synchronized void scoConnectionTimer(TimerAction action) {
    // The flag tells scoConnectionTimeout whether the expiry still counts; CANCEL clears it and
    // removes any pending run.
    if (action == TimerAction.START)
    {
      mSCOConnectionTimerRunning = true;
      mTimerHandler.postDelayed(mScoConnectionRunnable, SCO_TIMEOUT);
    }
    else {
      mSCOConnectionTimerRunning = false;
      mTimerHandler.removeCallbacks(mScoConnectionRunnable);
    }
  }



  /*
   * Timer has expired.
   */
  protected synchronized void scoConnectionTimeout() {
    // If the timer is still running, SCO failed to connect:
    // mute, stop Bluetooth and report the error.
    if (mSCOConnectionTimerRunning) {
      // The flag check ignores a run that comes after a cancel; then mute, stop SCO, and report
      // the error, in that order.
      mSCOConnectionTimerRunning = false;
      mLog.logE("scoConnectionTimeout", "startBluetoothSco() failed - setting SafeState");
      setSafeMute(true);
      stopBluetooth();
      onAudioDeviceError(AudioDeviceError.BLUETOOTH_SCO_FAILED);
    }
  }

  //===================================================
  // BluetoothProfile.ServiceListener

  public void onServiceConnected(int profile,
      BluetoothProfile proxy) {
    // Other profiles are ignored; a repeated connect closes the old proxy before storing the new
    // one.
    if (profile == BluetoothProfile.HEADSET) {
      mLog.logI("onServiceConnected", "");

      if (mBluetoothHeadset != null) {
        mLog.logI("onServiceConnected", "calling mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET)");
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      }

      // After this, isBluetoothDeviceAvailable can report devices, so didBluetoothDeviceChange can
      // detect a headset already connected.
      mBluetoothHeadset = (BluetoothHeadset) proxy;
      if (didBluetoothDeviceChange()) {
        handleDeviceConnection(false);
      }
    }
  }

  public void onServiceDisconnected(int profile) {
    if (profile == BluetoothProfile.HEADSET) {
      // The proxy is closed and set to null, so device queries report none.
      mLog.logI("onServiceDisconnected", "");

      // close BluetoothHeadset profile to release the proxy
      if (mBluetoothHeadset != null) {
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
      }
      mBluetoothHeadset = null;

      // configure or reconfigure Headset Device, if connected: with the proxy gone it is lost
      if (mCurrentBluetoothHeadset != null) {
        // Cleared first so handleDeviceDisconnection's getActiveDevice no longer returns the
        // headset.
        clearActiveBluetoothDevice();
        handleDeviceDisconnection();
      }
    }
  }

  //===========================================================================
  // Call-back handlers for BroadcastReceiver

  protected void onReceiveEvent(Intent intent) {
    // Equality is called on the constants, so a null action falls to the final branch and is
    // logged.
    final String action = intent.getAction();

    mLog.logD("onReceiveEvent", "Action: {0}", action);
    if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
      onAudioManagerHeadsetPlug(intent);
    }
    else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      onBluetoothAdapterStateChanged(intent);
    }
    else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      onBluetoothHeadsetConnectionStateChanged(intent);
    }
    else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
      onAudioManagerScoAudioStateUpdated(intent);
    }
    else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
      onPhoneStateChanged(intent);
    }
    else {
      mLog.logE("onReceiveEvent", "unexpected Action: {0}", action);
    }
  }


  /*
   * Handles Bluetooth adapter state changes:
   * requests the headset profile proxy when turned on,
   * clears the Bluetooth device when turning off.
   */
  protected void onBluetoothAdapterStateChanged(Intent intent) {
    // Missing extras read as -1, which the switch ignores.
    int new_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
    int old_state = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

    mLog.logD("onBluetoothAdapterStateChanged", "from {0} to {1}",
        bluetoothAdapterStateString(old_state), bluetoothAdapterStateString(new_state));

    switch (new_state) {
      case BluetoothAdapter.STATE_TURNING_ON:
        // unsupported
        break;

      case BluetoothAdapter.STATE_ON:
        // Requests the proxy again; it arrives in onServiceConnected.
        mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
        break;

      case BluetoothAdapter.STATE_TURNING_OFF:
      case BluetoothAdapter.STATE_OFF:
        // Both turning off and off clear the headset and run disconnection handling, so the second
        // of the two finds nothing changed.
        clearActiveBluetoothDevice();
        handleDeviceDisconnection();
        break;

      default:
        // unsupported
        break;
    }
  }

  protected void clearActiveBluetoothDevice() {
    mCurrentBluetoothHeadset = null;
  }

  protected boolean isBluetoothDeviceAvailable() {
    // True when the proxy lists any connected device, whether or not its audio is connected.
    boolean isBTAvailable = false;

    if (mBluetoothHeadset != null) {
      List<BluetoothDevice> devices = getBTConnectedDevices(mBluetoothHeadset);
      if (devices.size() > 0) {
        isBTAvailable = true;
      }
    }

    return isBTAvailable;
  }

  protected boolean isAnyBTAudioConnectionActive() {
    // Stops at the first device with connected audio; false when there is no proxy.
    boolean isAudioActive = false;

    if (mBluetoothHeadset != null) {
      List<BluetoothDevice> devices = getBTConnectedDevices(mBluetoothHeadset);

      for (BluetoothDevice device : devices)
      {
        if (mBluetoothHeadset.isAudioConnected(device))
        {
          isAudioActive = true;
          break;
        }
      }
    }
    return isAudioActive;
  }

  /*
   * Track Bluetooth headset connections,
   * using the headset connection state change notification.
   */
  protected void onBluetoothHeadsetConnectionStateChanged(Intent intent) {
    // The device list is taken before the switch and may already include or omit the changed
    // device.
    int new_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
    int prev_state = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    List<BluetoothDevice> devices = null;
    if (mBluetoothHeadset != null) {
      devices = getBTConnectedDevices(mBluetoothHeadset);
    }

    mLog.logI("onBluetoothHeadsetConnectionStateChanged", " Device={0} changed state from {1} to {2}. BT devices=[{3}]",
        ((device!=null) ? device.getName() : "null"),
        bluetoothAdapterConnectionStateString(prev_state), bluetoothAdapterConnectionStateString(new_state),
        getAvailableBTDevices());

    switch (new_state) {
      case BluetoothHeadset.STATE_CONNECTED:
        // The flag is reset so the next SCO CONNECTED announces again; the list callback fires
        // only for the first device, e.g. a second headset gives size 2 and no callback.
        mActiveBluetoothDeviceConfigured = false;
        mCurrentBluetoothHeadset = mBluetoothDevice;
        if ((devices != null) && (devices.size() == 1))
        {
          sendCallbackOnAudioDeviceListChanged(false);
        }
        break;

      case BluetoothHeadset.STATE_DISCONNECTED:
      /*
       * Configure or reconfigure Headset Device, if connected.
       * The callback is sent only when no BT device is left and SCO is disconnected.
       */
        if (mCurrentBluetoothHeadset != null) {
          // If other headsets remain, the generic entry stays current.
          if  (isBluetoothDeviceAvailable())  {
          // Switch to another BT device if one is available.
          mCurrentBluetoothHeadset = mBluetoothDevice;
          }
          else {
            mCurrentBluetoothHeadset = null;
          }
        }
        // Reported only when no device remains and SCO is down; otherwise the SCO DISCONNECTED
        // broadcast handles it, and this case falls through to default, which only breaks.
        if (((devices == null) || (devices.size() == 0)) && (mSCOState == ScoState.DISCONNECTED))
        {
          // inform App about BT removal
          handleDeviceDisconnection();

        }

      default:
        break;
    }
  }

  protected void onAudioManagerHeadsetPlug(Intent intent) {
    // A missing microphone extra reads as -1, which counts as having a microphone.
    int state = intent.getIntExtra(HEADSET_PLUG_STATE, -1);
    String name = intent.getStringExtra(HEADSET_PLUG_NAME);
    int microphone = intent.getIntExtra(HEADSET_PLUG_MICROPHONE, -1);
    boolean hasMicrophone = (HEADSET_PLUG_NO_MICROPHONE != microphone);

    mLog.logD("onAudioManagerHeadsetPlug", ": ''{0}'' plugged: {1} has-microphone: {2}",
        name, state, hasMicrophone);

    // Unplugging may change the active route; plugging in only refreshes the list, and other
    // states are logged.
    if (state == HEADSET_PLUG_STATE_UNPLUGGED) {
      handleDeviceDisconnection();
    }
    else if (state == HEADSET_PLUG_STATE_PLUGGED) {
      handleDeviceConnection(false);
    }
    else {
      mLog.logW("onAudioManagerHeadsetPlug", ": ''{0}'' unknown-state: {1}", name, state);
    }
  }

  protected void onAudioManagerScoAudioStateUpdated(Intent intent) {
    // Missing extras read as -1 and land in the default branch.
    int new_state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
    int old_state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

    mLog.logI("onAudioManagerScoAudioStateUpdated", " Bluetooth SCO switched from {0} to {1}. BT devices=[{2}]",
        audioManagerScoAudioStateString(old_state), audioManagerScoAudioStateString(new_state),
        getAvailableBTDevices());

    // Ignore SCO updates until SCO has been requested by this class.
    if (mWasBTInitializedOnce) {
      switch (new_state) {
        // An error cancels the timer; if a headset is still connected the gate stays open for
        // later updates.
        case AudioManager.SCO_AUDIO_STATE_ERROR:
          mLog.logW("onAudioManagerScoAudioStateUpdated", ": {0}", audioManagerScoAudioStateString(new_state));
          scoConnectionTimer(TimerAction.CANCEL);
          mSCOState = ScoState.DISCONNECTED;
          if (!isBluetoothDeviceAvailable()) {
            mWasBTInitializedOnce = false;
            stopBluetooth();
            handleDeviceDisconnection();
          }
          break;

        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
        {
          // Checks in order: ringing yield, failure while connecting, another device requested,
          // then disconnection.
          scoConnectionTimer(TimerAction.CANCEL);
          boolean isPrevStateConnecting = (mSCOState == ScoState.CONNECTING);
          mSCOState = ScoState.DISCONNECTED;
          mWasBTInitializedOnce = false;
          stopBluetooth();

          // SCO was taken by an incoming call: remember the device to restore it later.
          if (isBluetoothDeviceAvailable() && (TelephonyManager.CALL_STATE_RINGING == getCallState()) &&
              (mRequestedDevice == mBluetoothDevice)) {
            // The break inside the synchronized block leaves the switch, so the later checks are
            // skipped; onPhoneStateChanged moves this ACTIVE state on once the call ends.
            synchronized (this) {
              mYieldedDevice = mRequestedDevice;
              mYieldState = YieldState.ACTIVE;
              break;
            }
          }

          // DISCONNECTED straight after CONNECTING with a Bluetooth request reports a failed SCO
          // connection and skips disconnection handling.
          if ((mRequestedDevice == mBluetoothDevice) && isPrevStateConnecting) {
            onAudioDeviceError(AudioDeviceError.BLUETOOTH_SCO_FAILED);
            break;
          }

          // A headset is still connected but another device is requested, so there is nothing to
          // report.
          if (isBluetoothDeviceAvailable() && (mRequestedDevice != mBluetoothDevice)) {
            break;
          }

          handleDeviceDisconnection();
          break;
        }

        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
          // The timer is cancelled first so it cannot report a failure after success;
          // updateConfiguredDevice then announces if the rules in it allow.
          scoConnectionTimer(TimerAction.CANCEL);
          mSCOState = ScoState.CONNECTED;
          if (isBluetoothDeviceAvailable()) {
            mCurrentBluetoothHeadset = mBluetoothDevice;
          }
          updateConfiguredDevice();
          break;

        case AudioManager.SCO_AUDIO_STATE_CONNECTING:
          // Only the state is recorded; the SCO timer keeps running until a final update.
          mSCOState = ScoState.CONNECTING;
          break;

        default:
          mLog.logW("onAudioManagerScoAudioStateUpdated", ": {0}", audioManagerScoAudioStateString(new_state));
          break;
      }
    }
  }

  //===========================================================================
  // Bluetooth call control

  @Override
  public boolean setYieldBluetoothOnPhoneCall(boolean yieldBluetoothOnPhoneCall) {
    // Always returns true; the value takes effect at the next off-hook.
    mLog.logD("setYieldBluetoothOnPhoneCall", ": {0}", yieldBluetoothOnPhoneCall);
    mYieldBluetoothOnPhoneCall = yieldBluetoothOnPhoneCall;

    return true;
  }

  @Override
  public boolean isYieldBluetoothOnPhoneCall() {
    mLog.logD("isYieldBluetoothOnPhoneCall", "= {0}", mYieldBluetoothOnPhoneCall);
    return mYieldBluetoothOnPhoneCall;
  }

  // Restores the yielded device after a phone call has ended.
  protected Runnable mYieldRunnable = new Runnable() {
    @Override
    public void run() {
      // One shared instance, so removeCallbacks in onPhoneStateChanged and shutdown cancel a
      // pending restore.
      unyieldBluetooth();
    }
  };

  // Note: Running in the TimerHandler thread.
  protected synchronized void unyieldBluetooth() {
    // Acts only in DEACTIVATING; if the phone goes off-hook again within 200 ms,
    // onPhoneStateChanged sets ACTIVE and this run does nothing.
    if (mYieldState.equals(YieldState.DEACTIVATING)) {
      // Applies the stored mode again after the call.
      mAudioManager.setMode(mAudioMode.intValue());

      // Check if the yielded device is the current Bluetooth headset
      if (mYieldedDevice != null &&
          mYieldedDevice.equals(mCurrentBluetoothHeadset))
      {
        // ensure that sco is re-connected
        if (getActiveDevice().equals(mYieldedDevice)) {
          // SCO is reconnected when the headset is already reported active; otherwise
          // setActiveDevice takes the normal route, and a non-Bluetooth yielded device is only
          // unmuted.
          connectBluetoothSCO();
        }
        else {
          setActiveDevice(mYieldedDevice);
        }
      }

      // Unmutes in every DEACTIVATING case, including when nothing was rerouted.
      setSafeMute(false);

      // Clear common state
      mYieldState = YieldState.INACTIVE;
      mYieldedDevice = null;
    }
  }

  /**
   * Obtain complex call state, according to all phone accounts
   * @return {@link TelephonyManager#CALL_STATE_OFFHOOK} if one account telephony manager has call state {@link TelephonyManager#CALL_STATE_OFFHOOK},
   *         {@link TelephonyManager#CALL_STATE_RINGING} if one account telephony manager has call state {@link TelephonyManager#CALL_STATE_RINGING}
   *         and no account has {@link TelephonyManager#CALL_STATE_OFFHOOK}, and
   *         {@link TelephonyManager#CALL_STATE_IDLE} otherwise
   */
  protected int getCallState() {
    // Off-hook beats ringing, which beats idle; e.g. managers in order ringing, idle, off-hook
    // give ringing after the first and off-hook at the third, ending the loop.
    int retState = TelephonyManager.CALL_STATE_IDLE;

    for(TelephonyManager telephonyManager : mTelephonyManagers) {
      int currManagerState = telephonyManager.getCallState();

      if (currManagerState == TelephonyManager.CALL_STATE_OFFHOOK) {
        // Any offhook means that system is offhook
        retState = TelephonyManager.CALL_STATE_OFFHOOK;
        break;
      }
      else if (currManagerState == TelephonyManager.CALL_STATE_RINGING &&
          retState == TelephonyManager.CALL_STATE_IDLE) {
        // Try to find an offhook - set ringing if at least one manager takes ringing state.
        retState = TelephonyManager.CALL_STATE_RINGING;
      }
    }

    return retState;
  }

  protected synchronized void onPhoneStateChanged(Intent intent) {
    // The intent is not read; the state comes from polling every monitored manager.
    if (TelephonyManager.CALL_STATE_OFFHOOK == getCallState()) {
      // An off-hook update seen while already ACTIVE changes nothing, so the first remembered
      // device is kept.
      if (!mYieldState.equals(YieldState.ACTIVE)) {
        setSafeMute(true);
        mYieldedDevice = mRequestedDevice;

        if (mYieldBluetoothOnPhoneCall && mAudioManager.isBluetoothScoOn() &&
            (mAudioManager.getMode() != AudioManager.MODE_IN_CALL)) {
          yieldBluetooth();
        }
        mYieldState = YieldState.ACTIVE;
      }
    }
    else if (mYieldState.equals(YieldState.ACTIVE)) {
      // Restore the yielded device on the timer handler after 200 milliseconds.
      mYieldState = YieldState.DEACTIVATING;
      // Any state other than off-hook, ringing included, ends an ACTIVE yield; earlier posts are
      // removed so only one restore is pending.
      mTimerHandler.removeCallbacks(mYieldRunnable);
      mTimerHandler.postDelayed(mYieldRunnable, 200);
    }
  }


  /**
   * Empty override; recording state changes have no effect here.
   */
  @Override
  void setRecordingStateOn(boolean state, int sessionId) {
  }


  /**
   * Empty override; playback state changes have no effect here.
   */
  @Override
  void setPlaybackStateOn(boolean state, int sessionId) {
  }

  //===================================================
  // Messages

  protected void logBluetoothAdapter(BluetoothAdapter adapter) {
    // Adapter details are logged only below API level 31.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

      if (adapter != null)
      {
        // Scan mode and headset profile state are read only to be logged.
        int scanMode = adapter.getScanMode();
        int headsetConnectionState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);

        mLog.logI("logBluetoothAdapter",
            "name: ''{0}'', address: {1}, headset-connection-state: {2}, scan-mode: {3}, enabled: {4}, discovering: {5}",
            adapter.getName(), adapter.getAddress(),
            bluetoothAdapterConnectionStateString(headsetConnectionState), bluetoothAdapterScanModeString(scanMode),
            adapter.isEnabled(), adapter.isDiscovering());
      }
    }
  }

  protected String logBluetoothProfile(BluetoothProfile profile) {
    // Returns an empty string for a null profile; otherwise it gives the type and the connected
    // devices, e.g. "type: BluetoothHeadset connected-devices: 2" followed by one entry per
    // device.
    String result = "";
    if (profile != null)
    {
      BluetoothHeadset headset = null;
      String type = "<unknown>";

      try
      {
        if (profile instanceof BluetoothA2dp)
        {
          type = "BluetoothA2dp";
        }
        else if (profile instanceof BluetoothHeadset)
        {
          // Only a headset profile is kept, so the device entries get a connection state only for
          // headsets.
          headset = (BluetoothHeadset) profile;
          type = "BluetoothHeadset";
        }
        else if (profile instanceof BluetoothHealth)
        {
          type = "BluetoothHealth";
        }
      }
      catch (Exception e) {
        // ignored, type stays unknown
      }

      result += "type: " + type;

      List<BluetoothDevice> devices = getBTConnectedDevices(profile);

      if (devices != null)
      {
        result += " connected-devices: " + devices.size();

        if ((devices != null) && (devices.size() != 0))
        {
          for (BluetoothDevice device : devices)
          {
            result += " " + logBluetoothDevice(device, headset) + ", ";
          }
        }
      }
      else
      {
        result += " connected-devices: null";
      }
    }
    return result;
  }

  protected String logBluetoothDevice(BluetoothDevice device, BluetoothHeadset headset) {
    // The connection state is added only when a headset is passed in; a null device gives an empty
    // string.
    String result = "";
    if (device != null)
    {
      String extraInfo = "";
      if (headset != null)
      {
        int state = headset.getConnectionState(device);
        extraInfo = " connection-state: " + bluetoothAdapterConnectionStateString(state);
      }
      result += "name: '" + device.getName() + "' address: " + device.getAddress() + " bond-state: "
          + device.getBondState() + extraInfo;
    }
    return result;
  }

  //===========================================================================
  // Stringifiers

  protected static String bluetoothAdapterStateString(int state) {
    // Unknown values keep their number, e.g. 99 gives "unknown BluetoothAdapter State 99".
    switch(state) {
      case BluetoothAdapter.STATE_OFF: return "STATE_OFF";
      case BluetoothAdapter.STATE_TURNING_ON: return "STATE_TURNING_ON";
      case BluetoothAdapter.STATE_ON: return "STATE_ON";
      case BluetoothAdapter.STATE_TURNING_OFF: return "STATE_TURNING_OFF";
    }
    return "unknown BluetoothAdapter State " + state;
  }

  protected static String bluetoothAdapterScanModeString(int state) {
    switch(state) {
      case BluetoothAdapter.SCAN_MODE_NONE: return "SCAN_MODE_NONE";
      case BluetoothAdapter.SCAN_MODE_CONNECTABLE: return "SCAN_MODE_CONNECTABLE";
      case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
        return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
    }
    return "unknown BluetoothAdapter Scan mode " + state;
  }

  protected static String bluetoothAdapterConnectionStateString(int state) {
    // Uses the BluetoothAdapter connection constants and is also applied to headset profile
    // states.
    switch(state) {
      case BluetoothAdapter.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
      case BluetoothAdapter.STATE_CONNECTING: return "STATE_CONNECTING";
      case BluetoothAdapter.STATE_CONNECTED: return "STATE_CONNECTED";
      case BluetoothAdapter.STATE_DISCONNECTING: return "STATE_DISCONNECTING";
    }
    return "unknown BluetoothAdapter Connection state " + state;
  }

  protected static String bluetoothProfileConnectionStateString(int state) {
    switch(state) {
      case BluetoothProfile.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
      case BluetoothProfile.STATE_CONNECTING: return "STATE_CONNECTING";
      case BluetoothProfile.STATE_CONNECTED: return "STATE_CONNECTED";
      case BluetoothProfile.STATE_DISCONNECTING: return "STATE_DISCONNECTING";
    }
    return "unknown BluetoothProfile Connection state " + state;
  }

  protected static String audioManagerScoAudioStateString(int state) {
    switch(state) {
      case AudioManager.SCO_AUDIO_STATE_ERROR: return "SCO_AUDIO_STATE_ERROR";
      case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: return "SCO_AUDIO_STATE_DISCONNECTED";
      case AudioManager.SCO_AUDIO_STATE_CONNECTED: return "SCO_AUDIO_STATE_CONNECTED";
      case AudioManager.SCO_AUDIO_STATE_CONNECTING: return "SCO_AUDIO_STATE_CONNECTING";
    }
    return "unknown AudioManager SCO state " + state;
  }

  protected static String telephonyManagerCallStateString(int state) {
    switch(state) {
      case TelephonyManager.CALL_STATE_IDLE: return "CALL_STATE_IDLE";
      case TelephonyManager.CALL_STATE_RINGING: return "CALL_STATE_RINGING";
      case TelephonyManager.CALL_STATE_OFFHOOK: return "CALL_STATE_OFFHOOK";
    }
    return "unknown TelephonyManager Call state " + state;
  }

  private String getAvailableBTDevices()
  {
    // One entry per connected device, e.g. "#0 name (STATE_CONNECTED, audio_connected: yes); ";
    // empty string when there is no proxy.
    StringBuilder sb = new StringBuilder(100);
    if (mBluetoothHeadset != null) {
      List<BluetoothDevice> devices = getBTConnectedDevices(mBluetoothHeadset);

      for (int i = 0; i < devices.size(); i++) {
        BluetoothDevice device = devices.get(i);
        String deviceInfo = String.format("#%d %s (%s, audio_connected: %s); ", i, device.getName(),
            bluetoothProfileConnectionStateString(mBluetoothHeadset.getConnectionState(device)),
            mBluetoothHeadset.isAudioConnected(device) ? "yes" : "no"
        );
        sb.append(deviceInfo);
      }
    }
    return sb.toString();
  }

  protected List<BluetoothDevice> getBTConnectedDevices(@NonNull BluetoothProfile profile) {
    // Protected hook so all device lists come through one place; the profile must be non-null.
    return profile.getConnectedDevices();
  }

  private boolean BTUsageAllowed()
  {
    // Below API 31 this is always true; from API 31 on it needs the runtime BLUETOOTH_CONNECT
    // grant, checked and logged on each call.
    boolean bAllowed = true; //for below S BT is allowed

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    {
      bAllowed = (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
              PackageManager.PERMISSION_GRANTED);
    }

    mLog.logI("BTUsageAllowed","Android version {0}, allowed to use BT features: {1}", Build.VERSION.SDK_INT, bAllowed);

    return bAllowed;
  }

}
