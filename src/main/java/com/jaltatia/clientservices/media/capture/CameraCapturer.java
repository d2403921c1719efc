package com.jaltatia.clientservices.media.capture;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Semaphore;

/**
 * Base of the video capturers: the preview and capture threads, the camera open/close lock, the
 * capture params, the source and the preview callback.
 */
abstract class CameraCapturer
{
    /** Held from the start of a camera open until its last callback. */
    protected final Semaphore m_CameraOpenCloseLock = new Semaphore(1);
    /** Camera device and session callbacks run here. */
    protected Handler m_PreviewHandler = null;
    /** Frames arrive here. */
    protected Handler m_CaptureHandler = null;
    protected VideoCaptureSource m_VideoCaptureSource = null;
    protected CameraPreviewCallback m_PreviewCallback = null;

    private VideoCaptureController.Params m_Params = null;
    private VideoCaptureController.CompletionHandler m_CompletionHandler = null;

    void setUp(VideoCaptureController.Params params, VideoCaptureSource source)
    {
        m_Params = params;
        m_VideoCaptureSource = source;
    }

    void setCompletionHandler(VideoCaptureController.CompletionHandler handler)
    {
        m_CompletionHandler = handler;
    }

    /**
     * Ends the preview and capture threads
     */
    public void destroy()
    {
        quitThread(m_PreviewHandler);
        m_PreviewHandler = null;
        quitThread(m_CaptureHandler);
        m_CaptureHandler = null;
    }

    /**
     * Whether a camera of this type exists
     */
    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException
    {
        return false;
    }

    /**
     * Starts the preview and capture threads, if not running yet
     */
    public void startCamera(VideoCamera cameraType) throws VideoCaptureException
    {
        if (null == m_PreviewHandler)
        {
            m_PreviewHandler = startThread("CameraPreview");
        }
        if (null == m_CaptureHandler)
        {
            m_CaptureHandler = startThread("CameraCapture");
        }
    }

    private static Handler startThread(String strName)
    {
        HandlerThread thread = new HandlerThread(strName);
        thread.start();
        return new Handler(thread.getLooper());
    }

    private static void quitThread(Handler handler)
    {
        if (null != handler)
        {
            handler.getLooper().quitSafely();
        }
    }

    public void stopCamera() throws VideoCaptureException
    {
    }

    public abstract boolean isCameraStarted();

    protected VideoCaptureController.Params getParams()
    {
        return m_Params;
    }

    protected void reportSuccess()
    {
        if (null != m_CompletionHandler)
        {
            m_CompletionHandler.onSuccess();
        }
    }

    protected void reportError(VideoCaptureException e)
    {
        if (null != m_CompletionHandler)
        {
            m_CompletionHandler.onError(e);
        }
    }

    /**
     * Name of an android.graphics.ImageFormat value, or the number for others
     */
    protected String getImageFormatString(int nFormat)
    {
        switch (nFormat)
        {
            case ImageFormat.YUV_420_888:
                return "YUV_420_888";
            case ImageFormat.NV21:
                return "NV21";
            case ImageFormat.NV16:
                return "NV16";
            case ImageFormat.YV12:
                return "YV12";
            case ImageFormat.YUY2:
                return "YUY2";
            case ImageFormat.JPEG:
                return "JPEG";
            case ImageFormat.RGB_565:
                return "RGB_565";
            case ImageFormat.PRIVATE:
                return "PRIVATE";
            case ImageFormat.RAW_SENSOR:
                return "RAW_SENSOR";
            default:
                return Integer.toString(nFormat);
        }
    }
}
