package com.jaltatia.clientservices.media.capture;

import android.hardware.camera2.CameraCharacteristics;

/**
 * The video cameras a caller can ask for, each with its camera2 lens facing.
 */
public enum VideoCamera
{
    Front(CameraCharacteristics.LENS_FACING_FRONT),
    Back(CameraCharacteristics.LENS_FACING_BACK);

    public final int facing;

    VideoCamera(int nFacing)
    {
        facing = nFacing;
    }
}
