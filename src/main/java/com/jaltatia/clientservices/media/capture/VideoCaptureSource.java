package com.jaltatia.clientservices.media.capture;

/**
 * Where captured video goes: handed in by the caller (in the full product, the media engine).
 */
public interface VideoCaptureSource
{
    /**
     * The format and size the camera captures in
     *
     * @param nFormat capture format, -1 if not told
     * @param nWidth  width in pixels
     * @param nHeight height in pixels
     */
    void setVideoInputFormat(int nFormat, int nWidth, int nHeight);

    /**
     * The format and size wanted of the delivered video
     *
     * @param nFormat fourcc of the frames handed to onVideoFrame
     * @param nWidth  output width in pixels
     * @param nHeight output height in pixels
     * @param bRotate whether to rotate frames by the rotation given with each
     * @param bScale  whether to scale frames to the output size
     */
    void setVideoOutputFormat(int nFormat, int nWidth, int nHeight, boolean bRotate, boolean bScale);

    /**
     * A captured frame
     *
     * @param data      the picture, NV12: the Y plane, then interleaved U and V at half size
     * @param nWidth    width in pixels
     * @param nHeight   height in pixels
     * @param nRotation clockwise rotation in degrees that makes the picture upright
     * @param lTimestamp capture time in nanoseconds
     */
    void onVideoFrame(byte[] data, int nWidth, int nHeight, int nRotation, long lTimestamp);
}
