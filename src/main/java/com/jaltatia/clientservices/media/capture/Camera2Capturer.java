/*
 * Captures video frames from a front- or back-facing camera through the Android camera2 API and
 * passes them to a preview callback. startCamera takes the inherited open/close lock, picks the
 * first camera whose lens facing matches the request, and opens it asynchronously on the preview
 * handler. onOpened then calls configureCameraSession, which sizes an ImageReader, sets the source
 * formats and frame rates, and creates a capture session whose repeating request streams YUV
 * images to the callback on the capture handler. The lock stays held across these asynchronous
 * steps and is released by whichever path ends the start sequence, on success or failure.
 * stopCamera tears down the session, callback, reader and device, and isCameraStarted reports
 * whether a preview callback is present.
 */
package com.jaltatia.clientservices.media.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.jaltatia.clientservices.media.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of a video capture using the new android.hardware.camera2 APIs.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Capturer extends CameraCapturer
{
    private static final Logger mLog = Logger.getInstance(Camera2Capturer.class);

    /**
     * Obtained from the camera system service in the constructor; every camera lookup and open
     * goes through it, and findCameraOfType and startCamera check it for null before use.
     */
    private CameraManager m_CameraManager = null;
    /**
     * Set only when onOpened hands the device to configureCameraSession, and cleared in
     * stopCamera; the device callbacks compare against it to decide whether they must release the
     * open/close lock.
     */
    private CameraDevice m_CameraDevice = null;
    /**
     * Assigned in onConfigured once the session is ready; stopCamera closes it before the reader
     * and the device.
     */
    private CameraCaptureSession m_CaptureSession = null;
    /**
     * Preview-template request that configureCameraSession fills with the reader surface, the
     * frame-rate range and the control mode; onConfigured builds the final request from it.
     */
    private CaptureRequest.Builder m_CaptureRequest = null;
    /**
     * Receives YUV frames at the selected camera size and hands them to the preview callback; its
     * surface is the only output of the capture session.
     */
    private ImageReader m_ImageReader = null;

    /**
     * Create new Camera2 Capturer
     */
    Camera2Capturer(Context context)
    {
        mLog.logI("Camera2Capturer","Using Camera2Capturer");
        // The manager is the only state set here; the handlers, the lock and the capture source
        // are inherited from the base class.
        m_CameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        mLog.logI("destroy","");
        super.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException
    {
        // Starts from the base class answer and only changes it to true when a camera with the
        // requested facing exists; a CameraAccessException while listing cameras is rethrown as a
        // VideoCaptureException.
        boolean bResult = super.hasVideoCamera(cameraType);
        try
        {
            if(null != findCameraOfType(cameraType))
            {
                bResult = true;
            }
        }
        catch (CameraAccessException e)
        {
            mLog.logE("hasVideoCamera", "Failed to get camera info", e);
            throw new VideoCaptureException("Failed to get camera info", e);
        }
        return bResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startCamera(VideoCamera cameraType)  throws VideoCaptureException
    {
        mLog.logI("startCamera","");
        boolean bCameraOpened = false;
        try
        {
            // Orderly handover between the open, configure, and start of the camera:
            // wait for the previous close to finish before starting a new session
            m_CameraOpenCloseLock.acquire();

            // The base class start runs while the lock is already held and before any camera
            // lookup; an exception from it is wrapped below, and finally releases the lock.
            super.startCamera(cameraType);

            // If the manager, the camera type or the preview handler is null, nothing is opened
            // and the method returns normally; bCameraOpened stays false, so finally releases the
            // lock.
            if(null != m_CameraManager && null!= cameraType && null != m_PreviewHandler)
            {
                String cameraId = findCameraOfType(cameraType);
                // With no camera of the matching facing, the method also returns quietly and the
                // lock is released in finally.
                if(null != cameraId)
                {
                    // Open the camera.
                    m_CameraManager.openCamera(cameraId, new CameraDevice.StateCallback()
                    {
                        @Override
                        public void onOpened(CameraDevice cameraDevice)
                        {
                            // From here configureCameraSession is responsible for releasing the
                            // lock; it stores the device first, so later disconnect or error
                            // callbacks for this device leave the lock alone.
                            mLog.logI("startCamera callback.onOpened", ": camera={0}", cameraDevice.getId());
                            configureCameraSession(cameraDevice);
                        }

                        @Override
                        public void onDisconnected(CameraDevice cameraDevice)
                        {
                            mLog.logW("startCamera callback.onDisconnected", ": camera={0}", cameraDevice.getId());
                            // The device is closed and the failure goes through reportError rather
                            // than a throw, because this runs on the preview handler after
                            // startCamera has already returned.
                            cameraDevice.close();
                            reportError(new VideoCaptureException("Camera is disconnected"));
                            // Once onOpened has stored the device, configureCameraSession or its
                            // session callbacks release the lock instead.
                            if(m_CameraDevice != cameraDevice)
                            {
                                m_CameraOpenCloseLock.release();
                            }
                        }

                        @Override
                        public void onError(CameraDevice cameraDevice, int error)
                        {
                            mLog.logE("startCamera callback.onError", ": camera={0} error={1}", cameraDevice.getId(), error);
                            cameraDevice.close();
                            reportError(new VideoCaptureException("Camera error " + error));
                            if(m_CameraDevice != cameraDevice)
                            {
                                m_CameraOpenCloseLock.release();
                            }
                        }
                    }, m_PreviewHandler);
                    // Set only once openCamera has returned without throwing. From here the lock
                    // is no longer released in the finally block below; the device callbacks release
                    // it before onOpened, configureCameraSession or its session callbacks after.
                    bCameraOpened = true;
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including runtime errors from the base class or from openCamera, is
            // logged and rethrown wrapped; bCameraOpened is still false on every such path, so
            // finally releases the lock.
            mLog.logE("startCamera", "Failed to start camera", e);
            throw new VideoCaptureException("Failed to start camera", e);
        }
        finally
        {
            if(!bCameraOpened)
            {
                m_CameraOpenCloseLock.release();
            }
        }
    }

    /**
     * Once camera is opened, configure camera session for our video capture processing
     */
    private void configureCameraSession(CameraDevice cameraDevice)
    {
        try
        {
            // We got the camera - let's configure it for our video size and see what we can do:
            m_CameraDevice = cameraDevice;
            // Characteristics are read for the opened device id; they drive the size, facing,
            // orientation and frame-rate choices below.
            CameraCharacteristics characteristics = m_CameraManager.getCameraCharacteristics(m_CameraDevice.getId());
            logCameraHardwareLevel(characteristics);

            VideoCaptureController.Params params = getParams();

            // Configure capture format: the ImageReader delivers YUV images
            int nCaptureFormat = ImageFormat.YUV_420_888;
            // Picks the largest supported YUV size that fits within the requested input width and
            // height; see getBestCameraSize for how array order affects the choice.
            Size selectedSize = getBestCameraSize(characteristics, nCaptureFormat, new Size(params.inputWidth, params.inputHeight));
            // TODO: Figure out how to deliver other output formats, like RGB.

            int nDeliverFormat = 842094158;
            // The source gets the actual camera size as its input and the requested output size,
            // rotation and scale as its output, so input and output sizes can differ.
            if(null != m_VideoCaptureSource)
            {
                m_VideoCaptureSource.setVideoInputFormat(-1, selectedSize.getWidth(), selectedSize.getHeight());
                m_VideoCaptureSource.setVideoOutputFormat(nDeliverFormat, params.outputWidth, params.outputHeight, params.outputRotate, params.outputScale);
            }

            // Create capture request for preview
            m_CaptureRequest = m_CameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            // Create callback and start thread for processing camera callbacks
            boolean bBackCamera = isBackCamera(characteristics);
            // The callback is built from the capture source, the facing flag and the sensor
            // orientation read above.
            Camera2PreviewCallback pPreviewCallback = new Camera2PreviewCallback(m_VideoCaptureSource, bBackCamera, getSensorOrientation(characteristics));
            // Storing it here makes isCameraStarted return true from this point on, before the
            // capture session exists.
            m_PreviewCallback = pPreviewCallback;
            m_PreviewCallback.startPreview();

            // Add callback to process each frame
            int maxImagesInBuffer = 10;
            // maxImages caps how many images can be acquired from the reader at the same time,
            // here 10.
            m_ImageReader = ImageReader.newInstance(selectedSize.getWidth(), selectedSize.getHeight(), nCaptureFormat, maxImagesInBuffer);
            // Image-available events run on the capture handler, separate from the preview handler
            // that receives device and session state callbacks.
            m_ImageReader.setOnImageAvailableListener(pPreviewCallback, m_CaptureHandler);
            // The reader surface is the request's only target and also the only surface passed to
            // createCaptureSession; a request target must be one of the session's outputs.
            m_CaptureRequest.addTarget(m_ImageReader.getSurface());

            // Select FPS range for camera capture - note we don't actually verify that 'choose' is successful
            Range<Integer> fpsRange = getPreferredFPS(characteristics);
            // When no supported range contains the target rate, the request keeps the template's
            // default frame-rate behaviour.
            if(null != fpsRange)
            {
                m_CaptureRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                // Tell the callback what we really GOT so we will drop frames as necessary
                m_PreviewCallback.setRequestedCaptureFrameRate(params.framesPerSecond);
            }
            else
            {
                // Tell the callback what this camera IS producing so we will check for deliver throttling
                m_PreviewCallback.setRequestedCaptureFrameRate(30);
            }

            // Tell the callback what the customer REALLY wants so we'll drop frames while delivering to app
            m_PreviewCallback.setRequestedDeliverFrameRate(params.framesPerSecond);

            // Hands exposure, focus and white balance to the camera's individual automatic
            // routines.
            m_CaptureRequest.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            List<Surface> surfaceList = null;
            try
            {
                surfaceList = Collections.singletonList(m_ImageReader.getSurface());
                // Session creation is asynchronous: success or failure arrives on the preview
                // handler, and each of those callbacks releases the lock that startCamera
                // acquired.
                m_CameraDevice.createCaptureSession(surfaceList,
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(CameraCaptureSession session)
                        {
                            mLog.logI("configureCameraSession callback.onConfigured","");
                            try
                            {
                                // Capturer is now ready, remember session and kick off repeating preview
                                m_CaptureSession = session;
                                // Built here, after the session exists, so the request takes in
                                // every setting made earlier in configureCameraSession.
                                CaptureRequest pRequest = m_CaptureRequest.build();
                                // With a null capture listener, per-frame capture results are not
                                // observed; frames reach the app only through the ImageReader.
                                m_CaptureSession.setRepeatingRequest(pRequest, null, m_CaptureHandler);
                                // Success is reported only after the repeating request is
                                // accepted; an access failure reports an error instead, and
                                // finally releases the lock in both cases.
                                reportSuccess();
                            }
                            catch (CameraAccessException e)
                            {
                                reportError(new VideoCaptureException("Failed to configure capture session" + e.getMessage(), e));
                                mLog.logE("configureCameraSession", "createCaptureSession: Failed to update preview", e);
                            }
                            finally
                            {
                                m_CameraOpenCloseLock.release();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session)
                        {
                            mLog.logE("configureCameraSession"," Failed to configure capture session");
                            reportError(new VideoCaptureException("Failed to configure capture session"));
                            m_CameraOpenCloseLock.release();
                        }
                    }, m_PreviewHandler);
            }
            catch(Exception ex)
            {
                // Creating the capture session failed; release the surfaces, then report it and
                // release the lock below
                if(null != surfaceList)
                {
                    for (Surface s : surfaceList)
                    {
                        if(null!=s)
                            s.release();
                    }
                }
                // Rethrown to the outer catch, which logs, reports the error and releases the
                // lock.
                throw ex;
            }
        }
        catch (Exception e)
        {
            mLog.logE("configureCameraSession", "Failed to configure camera session", e);
            reportError(new VideoCaptureException("Failed to configure camera session. " + e.getMessage(),e));
            // A failure before or in createCaptureSession means no session callback will run, so
            // this path must release the lock that startCamera left held.
            m_CameraOpenCloseLock.release();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopCamera() throws VideoCaptureException
    {
        mLog.logI("stopCamera", "");
        // The base class stop runs first; the steps below then close the session before the reader
        // whose surface it streams to, and close the device last.
        super.stopCamera();

        if(null != m_CaptureSession)
        {
            m_CaptureSession.close();
            m_CaptureSession=null;
        }
        if(null != m_PreviewCallback)
        {
            // Clearing this field is what makes isCameraStarted return false.
            m_PreviewCallback.stopPreview();
            m_PreviewCallback = null;
        }
        if(null != m_ImageReader)
        {
            m_ImageReader.close();
            m_ImageReader = null;
        }
        if(null!= m_CameraDevice)
        {
            m_CameraDevice.close();
            m_CameraDevice=null;
        }
    }

    /**
     * Returns true if we have still have preview callback.
     */
    @Override
    public boolean isCameraStarted()
    {
        // True from the point configureCameraSession creates the callback until stopCamera clears
        // it, so it does not show whether the session was configured.
        return null != m_PreviewCallback;
    }

    /**
     * Find camera id (null if none) of type
     */
    private String findCameraOfType(VideoCamera cameraType) throws CameraAccessException
    {
        // Returns the first id, in the manager's list order, whose facing matches; any camera not
        // reported as back-facing counts as front-facing, and isBackCamera treats a missing facing
        // key as back.
        String result = null;
        if(null != m_CameraManager)
        {
            for (String cameraId : m_CameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = m_CameraManager.getCameraCharacteristics(cameraId);
                if (characteristics != null)
                {
                    boolean bBackCamera = isBackCamera(characteristics);
                    // Example: asking for Front with ids 0 (back) and 1 (front) skips 0 and
                    // returns 1; when no id matches, the result stays null.
                    if ((cameraType.facing == VideoCamera.Front.facing && !bBackCamera) ||
                            (cameraType.facing == VideoCamera.Back.facing && bBackCamera))
                    {
                        result = cameraId;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Logs whether we have a full or limited camera2 client
     */
    private void logCameraHardwareLevel(CameraCharacteristics characteristics)
    {
        // Only logs; unboxing the value inside the try means a null or unreadable value is logged
        // as a missing key rather than thrown.
        if(characteristics.getKeys().contains(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
        {
            try {
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                switch (deviceLevel) {
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        mLog.logI("logCameraHardwareLevel", "Device hardware level: LIMITED");
                        break;
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        mLog.logI("logCameraHardwareLevel", "Device hardware level: FULL");
                        break;
                    case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        mLog.logI("logCameraHardwareLevel", "Device hardware level: LEGACY");
                        break;
                    default:
                        mLog.logI("logCameraHardwareLevel", "Unknown device level {0}", deviceLevel);
                        break;
                }
            }
            catch( Exception e)
            {
                mLog.logE("logCameraHardwareLevel", "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key");
            }
        }
        else
        {
            mLog.logE("logCameraHardwareLevel", "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key");
        }
    }

    /**
     * Logs a list of the available camera resolutions.
     */
    private void logCameraResolutions(Size[] sizes)
    {
        // Logs each supported size with its index, in the order the stream configuration map
        // returned them.
        for(int i=0; i<sizes.length;i++)
        {
            Size pCameraSize = sizes[i];
            mLog.logI("logCameraResolutions","Camera supported resolution: {0}. {1}",  i,  pCameraSize);
        }
    }

    /**
     * Finds the best camera size matching the requested size (max resolution).
     *
     * @param characteristics Camera characteristics.
     * @param nFormat Must be a non-RGB format, ImageFormat.YUV_420_888 or ImageFormat.JPEG are the obvious choices.
     * @param targetSize Ideal frame size.
     * @return best camera size matching the requested size (max resolution), or null if failed to find any.
     */
    private Size getBestCameraSize(CameraCharacteristics characteristics, int nFormat, Size targetSize)
    {
        Size cameraSize = null;
        if(characteristics.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
        {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes are looked up for the requested format only; a null array means the camera has
            // no output sizes for it.
            Size[] sizes = map.getOutputSizes(nFormat);

            if (null != sizes)
            {
                logCameraResolutions(sizes);

                int bestWidth = 0;
                int bestHeight = 0;
                for (Size aSize : sizes)
                {
                    final int currentWidth = aSize.getWidth();
                    final int currentHeight = aSize.getHeight();
                    // A size replaces the current best only if it fits the target and neither
                    // dimension shrinks, so the result depends on array order. Example with target
                    // 640x480 and sizes 1920x1080, 640x480, 320x240: the first is too large, the
                    // second becomes best, and the third is rejected because 640 <= 320 is false.
                    if ( bestWidth <= currentWidth && currentWidth <= targetSize.getWidth()
                         && bestHeight <= currentHeight && currentHeight <= targetSize.getHeight() )
                    {
                        bestWidth = currentWidth;
                        bestHeight = currentHeight;
                    }
                }

                // A zero dimension means no size fitted, and null is returned to the caller.
                if (0 != bestWidth && 0 != bestHeight)
                {
                    cameraSize = new Size(bestWidth, bestHeight);
                    mLog.logI("getBestCameraSize", "Selected camera resolution: {0} for target size:{1} format:{2}", cameraSize, targetSize, getImageFormatString(nFormat));
                }
                else
                {
                    mLog.logE("getBestCameraSize", "Failed to find suitable resolution for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
                }
            }
            else
            {
                mLog.logE("getBestCameraSize", "Failed to find any resolutions for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
            }
        }
        else
        {
            mLog.logE("getBestCameraSize", "Failed to find CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP key for target size:{0} format:{1}", targetSize, getImageFormatString(nFormat));
        }
        return cameraSize;
    }

    /**
     * Returns true if back camera
     */
    private boolean isBackCamera(CameraCharacteristics characteristics)
    {
        // Defaults to back-facing when the facing key is missing or cannot be read.
        boolean bBackCamera=true;

        if(characteristics.getKeys().contains(CameraCharacteristics.LENS_FACING))
        {
            try {
                // Unboxing the facing value inside the try makes a null value fall into the catch;
                // a front or external lens gives false.
                bBackCamera = CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING);
            }
            catch( Exception e)
            {
                mLog.logE("isBackCamera", "Failed to find CameraCharacteristics.LENS_FACING key");
            }
        }
        else
        {
            mLog.logE("isBackCamera", "Failed to find CameraCharacteristics.LENS_FACING key");
        }
        return bBackCamera;
    }

    /**
     * Return the sensor rotation to orient the image for viewing
     */
    private int getSensorOrientation(CameraCharacteristics characteristics)
    {
        // Defaults to 0 degrees when the orientation key is missing or unreadable.
        int nOrientation = 0;

        if(characteristics.getKeys().contains(CameraCharacteristics.SENSOR_ORIENTATION))
        {
            try
            {
                nOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
            catch( Exception e)
            {
                mLog.logE("getSensorOrientation", "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key");
            }
        }
        else
        {
            mLog.logE("getSensorOrientation", "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key");
        }
        return nOrientation;
    }

    /**
     * Returns the first supported fps range containing the target frame rate, or null if none.
     */
    private Range<Integer> getPreferredFPS(CameraCharacteristics characteristics)
    {
        Range<Integer> preferedRange = null;
        if(characteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES))
        {
            Range<Integer>[] fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // The target comes from the same params that configureCameraSession uses for the
            // deliver frame rate.
            int targetFrameRate = getParams().framesPerSecond;
            Integer nFPS = targetFrameRate;
            // Each range is tested for both the rate and the rate times 1000. Example: a target of
            // 30 tests 30 and 30000, so either [15, 30] or [15000, 30000] would match.
            Integer nFPMS = targetFrameRate*1000;
            mLog.logI("getPreferredFPS","{0}",nFPS);

            try
            {
                // Ranges are checked in the order the camera lists them, and the first one
                // containing either value wins even if a narrower range also contains it; a null
                // array or other failure in the loop is caught and leaves the result null.
                for(Range<Integer> range : fpsRange)
                {
                    mLog.logI("getPreferredFPS","Supported fps range: {0}", range);
                    if(range.contains(nFPS) || range.contains(nFPMS))
                    {
                        mLog.logI("getPreferredFPS", "Selecting fps range: {0} for {1}", range, nFPS);
                        preferedRange = range;
                        break;
                    }
                }
            }
            catch( Exception e)
            {
                mLog.logE("getPreferredFPS", "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key");
            }

            if(null == preferedRange)
            {
                mLog.logE("getPreferredFPS","Failed to find preferred fps range for target: {0}", targetFrameRate);
            }
        }
        else
        {
            mLog.logE("getPreferredFPS", "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key");
        }
        return preferedRange;
    }
}
