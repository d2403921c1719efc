/*
 * Runs audio routing, camera capture and codec lookup one after another on Robolectric's simulated
 * device and prints what each one reports. The audio part builds an AndroidDeviceManager with a
 * printing listener, reads its devices, requests one and shuts it down. The camera part first
 * registers a simulated back camera with its characteristics. It then starts that camera through a
 * VideoCaptureController and blocks on a latch until either completion callback fires, then stops
 * and destroys it. The codec part registers a shadow H.264 encoder and looks it up through
 * VideoCodecInfo with a profile predicate.
 */
package com.jaltatia.clientservices.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;

import com.jaltatia.clientservices.media.capture.VideoCamera;
import com.jaltatia.clientservices.media.capture.VideoCaptureController;
import com.jaltatia.clientservices.media.capture.VideoCaptureException;
import com.jaltatia.clientservices.media.capture.VideoCaptureSource;
import com.jaltatia.clientservices.media.codec.VideoCodecInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * A caller of the three parts, on Robolectric's simulated device with one back camera and one
 * H.264 encoder: mvn -q test -Dtest=MediaExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();

    // Audio routing
    AndroidDeviceManager audio = new AndroidDeviceManager(app, new AudioDeviceManagerListener() {
      public void onActiveDeviceChanged(AudioDevice device) { System.out.println("audio: now on " + device); }
      public void setSafeMute(boolean mute) { System.out.println("audio: safe mute " + mute); }
    });
    List<AudioDevice> devices = audio.getDevices();
    System.out.println("audio: devices " + devices + ", active " + audio.getActiveDevice());
    // With no wired or Bluetooth headset, the tests show the list as Handset then Speaker, so
    // index 1 requests the speaker. A list shorter than two would throw here.
    audio.setUserRequestedDevice(devices.get(1));
    audio.shutdown();

    // Camera capture
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
        .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
    shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
    // Overwrites the characteristics' private mKeys field with exactly the three keys set above.
    ReflectionHelpers.setField(back, "mKeys", Arrays.asList(CameraCharacteristics.LENS_FACING,
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
    // Registers the characteristics as camera id "0", the only camera on the simulated device.
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);

    VideoCaptureController.Params params = new VideoCaptureController.Params();
    // Input and output are both 1280x720. Params picks the largest camera size within the input
    // size: of 640x480 and 1280x720 both fit, so 1280x720 is chosen.
    params.inputWidth = params.outputWidth = 1280;
    params.inputHeight = params.outputHeight = 720;
    // 30 is the upper end of the single 15 to 30 target range registered above.
    params.framesPerSecond = 30;
    VideoCaptureController camera = new VideoCaptureController(app, params, new VideoCaptureSource() {
      public void setVideoInputFormat(int format, int width, int height) { System.out.println("camera: captures " + width + "x" + height); }
      public void setVideoOutputFormat(int format, int width, int height, boolean rotate, boolean scale) { System.out.println("camera: delivers fourcc " + format); }
      public void onVideoFrame(byte[] data, int width, int height, int rotation, long timestamp) { }
    });
    // Only a back camera was registered, so both answers come from that one entry.
    System.out.println("camera: front " + camera.hasVideoCamera(VideoCamera.Front) + ", back " + camera.hasVideoCamera(VideoCamera.Back));
    // The count is one because exactly one of onSuccess or onError ends a start, and either of
    // them counts down. The callbacks run on the capturer's preview thread, so this thread has to
    // wait for them.
    final CountDownLatch done = new CountDownLatch(1);
    camera.startCamera(VideoCamera.Back, new VideoCaptureController.CompletionHandler() {
      public void onSuccess() { System.out.println("camera: started"); done.countDown(); }
      public void onError(VideoCaptureException e) { System.out.println("camera: " + e.getMessage()); done.countDown(); }
    });
    // The await result is ignored, so after five seconds the run goes on whether or not the camera
    // reported.
    done.await(5, TimeUnit.SECONDS);
    camera.stopCamera();
    // destroy quits the preview and capture handler threads that startCamera began, so it comes
    // after stopCamera.
    camera.destroy();

    // Codec lookup, with the media engine's library loaded first
    System.loadLibrary("mediaengine");
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, "video/avc");
    // The format is handed to the encoder's capabilities below, so the capabilities carry this
    // alignment entry as given.
    format.setString("alignment", "2x2");
    CodecProfileLevel high = new CodecProfileLevel();
    high.profile = CodecProfileLevel.AVCProfileHigh;
    high.level = CodecProfileLevel.AVCLevel41;
    // The encoder offers only High profile at level 4.1, so the predicate below matches it.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("example.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
            .setProfileLevels(new CodecProfileLevel[] {high}).setColorFormats(new int[] {21}).build()).build());
    // The true argument asks for an encoder. The cast picks the predicate interface for the
    // lambda, which keeps codecs that support High profile.
    VideoCodecInfo codec = VideoCodecInfo.findCodecInfoForFormat(true, "video/avc",
        (VideoCodecInfo.PredicateVideoCodecInfo) info -> info.supportsProfile(CodecProfileLevel.AVCProfileHigh));
    System.out.println("codec: " + codec.getName() + ", max level " + VideoCodecInfo.AvcLevelToString(codec.getMaxLevel(high.profile))
        + ", width for 1000: " + codec.getSupportedWidth(1000));
  }
}
