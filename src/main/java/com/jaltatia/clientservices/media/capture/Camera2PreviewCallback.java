package com.jaltatia.clientservices.media.capture;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

/**
 * Takes the YUV_420_888 images of a camera2 ImageReader and hands them to the source as NV12
 * frames, with the rotation that makes them upright.
 */
class Camera2PreviewCallback extends CameraPreviewCallback implements ImageReader.OnImageAvailableListener
{
    private final VideoCaptureSource m_VideoCaptureSource;
    private final int m_nRotation;

    Camera2PreviewCallback(VideoCaptureSource source, boolean bBackCamera, int nSensorOrientation)
    {
        m_VideoCaptureSource = source;
        // A front camera's picture is mirrored, so its sensor turns the other way.
        m_nRotation = bBackCamera ? nSensorOrientation % 360 : (360 - nSensorOrientation % 360) % 360;
    }

    @Override
    public void onImageAvailable(ImageReader reader)
    {
        Image image = reader.acquireNextImage();
        if (null == image)
        {
            return;
        }
        try
        {
            if (isPreviewStarted() && shouldDeliverFrame() && null != m_VideoCaptureSource)
            {
                m_VideoCaptureSource.onVideoFrame(toNV12(image), image.getWidth(), image.getHeight(), m_nRotation, image.getTimestamp());
            }
        }
        finally
        {
            image.close();
        }
    }

    /**
     * Packs the three planes of a YUV_420_888 image, with their row and pixel strides, into NV12
     */
    private static byte[] toNV12(Image image)
    {
        int nWidth = image.getWidth();
        int nHeight = image.getHeight();
        int nChromaWidth = (nWidth + 1) / 2;
        int nChromaHeight = (nHeight + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[nWidth * nHeight + 2 * nChromaWidth * nChromaHeight];

        copyPlane(planes[0], nWidth, nHeight, data, 0, 1);
        copyPlane(planes[1], nChromaWidth, nChromaHeight, data, nWidth * nHeight, 2);
        copyPlane(planes[2], nChromaWidth, nChromaHeight, data, nWidth * nHeight + 1, 2);
        return data;
    }

    private static void copyPlane(Image.Plane plane, int nWidth, int nHeight, byte[] data, int nOffset, int nStep)
    {
        ByteBuffer buffer = plane.getBuffer();
        int nRowStride = plane.getRowStride();
        int nPixelStride = plane.getPixelStride();
        for (int y = 0; y < nHeight; ++y)
        {
            for (int x = 0; x < nWidth; ++x)
            {
                data[nOffset + (y * nWidth + x) * nStep] = buffer.get(y * nRowStride + x * nPixelStride);
            }
        }
    }
}
