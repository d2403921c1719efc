package com.jaltatia.clientservices.media.capture;

/**
 * Base of the preview callbacks: whether frames are delivered, and which ones, so that delivery
 * follows the requested deliver rate against the rate the camera captures at.
 */
abstract class CameraPreviewCallback
{
    private volatile boolean m_bStarted = false;
    private int m_nCaptureFrameRate = 30;
    private int m_nDeliverFrameRate = 30;
    private int m_nFrameCredit = 0;

    public synchronized void startPreview()
    {
        m_nFrameCredit = 0;
        m_bStarted = true;
    }

    public void stopPreview()
    {
        m_bStarted = false;
    }

    public boolean isPreviewStarted()
    {
        return m_bStarted;
    }

    /**
     * @param nFrameRate frames per second the camera captures at
     */
    public synchronized void setRequestedCaptureFrameRate(int nFrameRate)
    {
        m_nCaptureFrameRate = nFrameRate;
    }

    /**
     * @param nFrameRate frames per second wanted of delivery
     */
    public synchronized void setRequestedDeliverFrameRate(int nFrameRate)
    {
        m_nDeliverFrameRate = nFrameRate;
    }

    /**
     * Counts a captured frame and answers whether to deliver it: each frame earns the deliver rate,
     * and a delivery costs the capture rate. 30 captured and 15 wanted deliver every other frame.
     */
    protected synchronized boolean shouldDeliverFrame()
    {
        if (m_nDeliverFrameRate >= m_nCaptureFrameRate)
        {
            return true;
        }
        m_nFrameCredit += m_nDeliverFrameRate;
        if (m_nFrameCredit >= m_nCaptureFrameRate)
        {
            m_nFrameCredit -= m_nCaptureFrameRate;
            return true;
        }
        return false;
    }
}
