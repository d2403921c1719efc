package com.jaltatia.clientservices.media.capture;

import android.content.Context;

/**
 * The caller's entry to video capture: creates the capturer for a Context, holds the capture
 * Params and hands the caller's VideoCaptureSource on to the capturer.
 */
public class VideoCaptureController
{
    /**
     * Capture parameters
     */
    public static class Params
    {
        /** Size wanted of the camera: the largest camera size within it is picked. */
        public int inputWidth;
        public int inputHeight;
        /** Size wanted of the delivered video. */
        public int outputWidth;
        public int outputHeight;
        /** Frame rate wanted of the delivered video. */
        public int framesPerSecond;
        /** Whether the source rotates and scales frames for output. */
        public boolean outputRotate;
        public boolean outputScale;
    }

    /**
     * Told how a startCamera ended, on the capturer's preview thread
     */
    public interface CompletionHandler
    {
        void onSuccess();

        void onError(VideoCaptureException e);
    }

    private final Params m_Params;
    private final CameraCapturer m_Capturer;

    public VideoCaptureController(Context context, Params params, VideoCaptureSource source)
    {
        m_Params = params;
        m_Capturer = new Camera2Capturer(context);
        m_Capturer.setUp(m_Params, source);
    }

    public Params getParams()
    {
        return m_Params;
    }

    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException
    {
        return m_Capturer.hasVideoCamera(cameraType);
    }

    /**
     * Start the camera: the handler is told of success once frames are requested, or of the error
     */
    public void startCamera(VideoCamera cameraType, CompletionHandler handler) throws VideoCaptureException
    {
        m_Capturer.setCompletionHandler(handler);
        m_Capturer.startCamera(cameraType);
    }

    public void stopCamera() throws VideoCaptureException
    {
        m_Capturer.stopCamera();
    }

    public boolean isCameraStarted()
    {
        return m_Capturer.isCameraStarted();
    }

    public void destroy()
    {
        m_Capturer.destroy();
    }
}
