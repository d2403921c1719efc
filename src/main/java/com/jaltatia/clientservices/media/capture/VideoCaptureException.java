/*
 * A checked exception for video capture failures, carrying a message and optionally the underlying
 * cause.
 */
package com.jaltatia.clientservices.media.capture;

/**
 * A video capture failure
 */
public class VideoCaptureException extends Exception
{
    public VideoCaptureException(String strMessage)
    {
        super(strMessage);
    }

    public VideoCaptureException(String strMessage, Throwable cause)
    {
        super(strMessage, cause);
    }
}
