/*
 * Drives VideoCaptureController against Robolectric's camera manager using cameras registered by
 * addCamera. Every source and completion callback is recorded into one blocking queue, so a test
 * reads the events in the order they arrived. startAndWait starts a camera and drains events until
 * the start outcome. The capturer's private fields are reached by reflection to inspect the
 * capture request, image reader, handler and device. ShadowPlanesSurfaceImage gives reader images
 * known planes, and ShadowFailingCameraDevice makes session creation fail on demand.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlanesSurfaceImage.class, VideoCaptureControllerTest.ShadowFailingCameraDevice.class})
public class VideoCaptureControllerTest
{
    /** The host's camera device, which fails to create a capture session while s_bSessionFails is set. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ShadowFailingCameraDevice extends ShadowCameraDeviceImpl
    {
        /**
         * Static, so the flag is seen by every camera device in the sandbox; tearDown clears it so
         * a failing test does not leak it into the next one.
         */
        static boolean s_bSessionFails = false;

        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException
        {
            // Throwing before delegating means no session callback ever runs. The controller
            // reports this as an error that comes after the two format events.
            if (s_bSessionFails)
            {
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            }
            super.createCaptureSession(outputs, callback, handler);
        }
    }

    // Callbacks may arrive on the controller's own threads. The blocking queue lets a test wait
    // for each event with a timeout instead of sleeping.
    private final BlockingQueue<Object> m_Events = new LinkedBlockingQueue<>();
    private CameraManager m_CameraManager;
    private VideoCaptureController.Params m_Params;
    private VideoCaptureController m_Controller;

    /** The caller's source and completion handler: each call becomes an event. */
    private class Recorder implements VideoCaptureSource, VideoCaptureController.CompletionHandler
    {
        public void setVideoInputFormat(int nFormat, int nWidth, int nHeight)
        {
            m_Events.add("input " + nFormat + " " + nWidth + "x" + nHeight);
        }

        public void setVideoOutputFormat(int nFormat, int nWidth, int nHeight, boolean bRotate, boolean bScale)
        {
            m_Events.add("output " + nFormat + " " + nWidth + "x" + nHeight + " " + bRotate + " " + bScale);
        }

        public void onVideoFrame(byte[] data, int nWidth, int nHeight, int nRotation, long lTimestamp)
        {
            // A frame event is a two-item list: the bytes, then a "WxH rotation timestamp" string,
            // so one queue entry carries both.
            m_Events.add(Arrays.asList(data, nWidth + "x" + nHeight + " " + nRotation + " " + lTimestamp));
        }

        public void onSuccess()
        {
            m_Events.add("success");
        }

        public void onError(VideoCaptureException e)
        {
            m_Events.add(e);
        }
    }

    private final Recorder m_Recorder = new Recorder();

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        m_CameraManager = app.getSystemService(CameraManager.class);
        m_Params = new VideoCaptureController.Params();
        // 1280x720 in and 640x360 out at 15 fps with rotation on. Some tests change these fields
        // on the same object before starting again.
        m_Params.inputWidth = 1280;
        m_Params.inputHeight = 720;
        m_Params.outputWidth = 640;
        m_Params.outputHeight = 360;
        m_Params.framesPerSecond = 15;
        m_Params.outputRotate = true;
        m_Controller = new VideoCaptureController(app, m_Params, m_Recorder);
    }

    @After
    public void tearDown()
    {
        // The flag is cleared first, then destroy runs after every test, including a failed one,
        // so a started camera does not carry over.
        ShadowFailingCameraDevice.s_bSessionFails = false;
        m_Controller.destroy();
    }

    // Registers a camera that offers only YUV_420_888 at the given sizes, with a sensor
    // orientation of 90 and the given AE fps ranges. Taking Range<?> varargs avoids a
    // generic-array warning at each call. The cast below erases to Range[], so it holds at run
    // time.
    private void addCamera(String strId, int nFacing, Size[] sizes, Range<?>... fpsRanges)
    {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes)
        {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, nFacing);
        // This orientation comes back as rotation 90 in every frame event.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[])fpsRanges);
        // Host defect: getKeys() fails on built characteristics unless the key list is set.
        ReflectionHelpers.setField(characteristics, "mKeys", Arrays.asList(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.SENSOR_ORIENTATION, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
        shadowOf(m_CameraManager).addCamera(strId, characteristics);
    }

    private void addBackCamera(Range<?>... fpsRanges)
    {
        // Camera id "0", whose sizes include exactly the default requested 1280x720 as well as one
        // smaller and one larger size.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK,
                new Size[] {new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)}, fpsRanges);
    }

    // Stops on "success", on the first event that is not a String (an exception or a frame), or on
    // a null after 5 s of silence. That null is added to the list too, so a timeout shows up as a
    // trailing null.
    private List<Object> startAndWait(VideoCamera camera) throws Exception
    {
        m_Controller.startCamera(camera, m_Recorder);
        List<Object> events = new ArrayList<>();
        Object event;
        do
        {
            event = m_Events.poll(5, TimeUnit.SECONDS);
            events.add(event);
        }
        while (event instanceof String && !"success".equals(event));
        return events;
    }

    private Object capturer(String strField)
    {
        // Reads a private field of the controller's m_Capturer. A renamed field fails only at run
        // time, in these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(m_Controller, "m_Capturer"), strField);
    }

    @Test
    public void hasVideoCameraOnlyForAFacingThatExists() throws Exception
    {
        assertFalse(m_Controller.hasVideoCamera(VideoCamera.Back));
        addBackCamera(new Range<>(15, 30));
        assertTrue(m_Controller.hasVideoCamera(VideoCamera.Back));
        assertFalse(m_Controller.hasVideoCamera(VideoCamera.Front));
        // An external lens is accepted as the Front camera.
        addCamera("1", CameraCharacteristics.LENS_FACING_EXTERNAL, new Size[] {new Size(640, 480)}, new Range<>(15, 30));
        assertTrue(m_Controller.hasVideoCamera(VideoCamera.Front));
    }

    @Test
    public void startCameraTellsSourceTheFormatsAndReportsSuccess() throws Exception
    {
        addBackCamera(new Range<>(15, 30));
        // The input format, the output format (rotate true from the params, scale false) and
        // success arrive in this order.
        assertEquals(Arrays.asList("input -1 1280x720", "output 842094158 640x360 true false", "success"),
                startAndWait(VideoCamera.Back));
        assertTrue(m_Controller.isCameraStarted());
    }

    @Test
    public void picksLargestFittingSizeAndFirstMatchingFpsRange() throws Exception
    {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK,
                new Size[] {new Size(800, 600), new Size(1024, 576), new Size(1920, 1080)},
                new Range<>(5, 10), new Range<>(10000, 30000), new Range<>(15, 30));
        // With 1280x720 wanted and no exact match, the controller settles on 800x600 over both
        // 1024x576 and 1920x1080.
        assertEquals("input -1 800x600", startAndWait(VideoCamera.Back).get(0));
        CaptureRequest.Builder request = (CaptureRequest.Builder)capturer("m_CaptureRequest");
        // (10000, 30000) wins over the later (15, 30), so the first range the controller accepts
        // in list order is used, and (5, 10) is passed over.
        assertEquals(new Range<>(10000, 30000), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void framesReachSourceAsNV12ThrottledToTheWantedRate() throws Exception
    {
        // No range holds 15 fps, so the camera is taken to run at 30 and every other frame goes.
        addBackCamera(new Range<>(30, 30));
        startAndWait(VideoCamera.Back);
        Surface surface = ((ImageReader)capturer("m_ImageReader")).getSurface();
        Handler captureHandler = (Handler)capturer("m_CaptureHandler");
        for (int i = 0; i < 4; ++i)
        {
            // Posting an empty canvas queues one image in the reader, and ShadowPlanesSurfaceImage
            // supplies its planes.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            // Each frame is taken before the next is drawn, as a camera's pace allows.
            CountDownLatch taken = new CountDownLatch(1);
            // The latch's runnable runs only after the work already queued on that handler, so the
            // previous frame has been handled before the next one is drawn.
            captureHandler.post(taken::countDown);
            taken.await(5, TimeUnit.SECONDS);
        }
        // NV12 holds 1280*720 luma bytes followed by 360 rows of 640 interleaved U,V pairs,
        // 1382400 bytes in all. It has no row padding, unlike the source planes.
        byte[] expected = new byte[1280 * 720 * 3 / 2];
        for (int y = 0; y < 720; ++y)
        {
            for (int x = 0; x < 1280; ++x)
            {
                expected[y * 1280 + x] = ShadowPlanesSurfaceImage.y(x, y);
            }
        }
        for (int y = 0; y < 360; ++y)
        {
            for (int x = 0; x < 640; ++x)
            {
                // Chroma row y starts at 921600 + y*1280, and pair x sits at 2x (U) and 2x+1 (V).
                // For example, sample (3, 1) lands at 922886 and 922887.
                expected[1280 * 720 + y * 1280 + 2 * x] = ShadowPlanesSurfaceImage.u(x, y);
                expected[1280 * 720 + y * 1280 + 2 * x + 1] = ShadowPlanesSurfaceImage.v(x, y);
            }
        }
        List<?> frame = (List<?>)m_Events.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(expected, (byte[])frame.get(0));
        // Of the four frames drawn, only the second and fourth are delivered, each at full input
        // size with rotation 90.
        assertEquals("1280x720 90 2", frame.get(1));
        assertEquals("1280x720 90 4", ((List<?>)m_Events.poll(5, TimeUnit.SECONDS)).get(1));
        // No third frame arrives, which confirms that the other two were dropped.
        assertNull(m_Events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopCameraClosesAndCameraStartsAgain() throws Exception
    {
        addBackCamera(new Range<>(15, 30));
        startAndWait(VideoCamera.Back);
        m_Controller.stopCamera();
        assertFalse(m_Controller.isCameraStarted());
        // stopCamera clears the capturer's reader reference.
        assertNull(capturer("m_ImageReader"));
        // The event at index 2 follows the two format events.
        assertEquals("success", startAndWait(VideoCamera.Back).get(2));
        assertTrue(m_Controller.isCameraStarted());
    }

    @Test
    public void disconnectAndNoFittingSizeReachTheErrorHandler() throws Exception
    {
        addBackCamera(new Range<>(15, 30));
        startAndWait(VideoCamera.Back);
        // Robolectric sends a disconnect to every open camera device.
        shadowOf(m_CameraManager).triggerDisconnect();
        assertEquals("Camera is disconnected", ((Exception)m_Events.poll(5, TimeUnit.SECONDS)).getMessage());
        // Reads the shadow device's private "closed" flag to show that the controller closed the
        // device on disconnect.
        assertTrue((Boolean)ReflectionHelpers.getField(Shadow.extract(capturer("m_CameraDevice")), "closed"));
        m_Controller.stopCamera();

        // 320x240 is below every size offered, so no size fits and the error arrives as the first
        // event, before any format event.
        m_Params.inputWidth = 320;
        m_Params.inputHeight = 240;
        Object error = startAndWait(VideoCamera.Back).get(0);
        assertTrue(((Exception)error).getMessage().startsWith("Failed to configure camera session"));
        assertFalse(m_Controller.isCameraStarted());
    }

    @Test
    public void sessionCreationErrorReachesTheErrorHandlerAndCameraStartsAgain() throws Exception
    {
        addBackCamera(new Range<>(15, 30));
        ShadowFailingCameraDevice.s_bSessionFails = true;
        // Here both format events come first, and the session error follows at index 2.
        Object error = startAndWait(VideoCamera.Back).get(2);
        assertTrue(((Exception)error).getMessage().startsWith("Failed to configure camera session"));
        m_Controller.stopCamera();

        ShadowFailingCameraDevice.s_bSessionFails = false;
        // After a failed session and stopCamera, the same controller starts the camera normally.
        assertEquals("success", startAndWait(VideoCamera.Back).get(2));
    }

    @Test
    public void deliveryFollowsDeliverRateAgainstCaptureRate()
    {
        // An empty anonymous subclass exercises the frame-pacing logic with no camera at all.
        CameraPreviewCallback callback = new CameraPreviewCallback()
        {
        };
        callback.setRequestedCaptureFrameRate(30);
        callback.setRequestedDeliverFrameRate(20);
        callback.startPreview();
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < 6; ++i)
        {
            pattern.append(callback.shouldDeliverFrame() ? 'x' : '.');
        }
        // With 30 captured and 20 wanted, two of every three frames are delivered, so ".xx"
        // repeats.
        assertEquals(".xx.xx", pattern.toString());
        callback.setRequestedDeliverFrameRate(30);
        // Once the rates are equal every frame is delivered, and the new rate applies without
        // calling startPreview again.
        assertTrue(callback.shouldDeliverFrame() && callback.shouldDeliverFrame());
    }
}
