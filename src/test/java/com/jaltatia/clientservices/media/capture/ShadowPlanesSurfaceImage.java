/*
 * Fills one luma buffer and one shared chroma buffer from the y, u and v functions, then returns
 * three planes over them. Any image read through the host's reader therefore carries known bytes,
 * and a test can rebuild the expected output from the same functions.
 */
package com.jaltatia.clientservices.media.capture;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Gives the host's reader images the planes it lacks, laid out as cameras do: rows padded by
 * PADDING bytes, U and V interleaved in one buffer with a pixel stride of 2.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowPlanesSurfaceImage extends ShadowImageReader.ShadowSurfaceImage
{
    /**
     * Rows are longer than the image width by this much, so a reader that ignores the row stride
     * picks up the wrong bytes.
     */
    static final int PADDING = 16;

    static byte y(int x, int y)
    {
        // The byte cast wraps values past 127, and tests call the same function to build their
        // expectations, so the wrapping cancels out. For example, (1, 2) gives 15.
        return (byte)(x + 7 * y);
    }

    static byte u(int x, int y)
    {
        return (byte)(100 + x + y);
    }

    static byte v(int x, int y)
    {
        return (byte)(200 - x - y);
    }

    @Implementation
    protected Image.Plane[] getPlanes()
    {
        int nStride = getWidth() + PADDING;
        ByteBuffer luma = ByteBuffer.allocateDirect(nStride * getHeight());
        // Chroma has half as many rows as luma, and each row holds width/2 U,V pairs at the same
        // nStride.
        ByteBuffer chroma = ByteBuffer.allocateDirect(nStride * getHeight() / 2);
        for (int row = 0; row < getHeight(); ++row)
        {
            for (int col = 0; col < getWidth(); ++col)
            {
                luma.put(row * nStride + col, y(col, row));
                if (row % 2 == 0 && col % 2 == 0)
                {
                    // Only even rows and columns write chroma. Pixel (4, 2) writes U at index
                    // nStride + 4 and V at nStride + 5, both for chroma sample (2, 1).
                    chroma.put(row / 2 * nStride + col, u(col / 2, row / 2));
                    chroma.put(row / 2 * nStride + col + 1, v(col / 2, row / 2));
                }
            }
        }
        // Position 1 makes slice() start at the first V byte, so the V plane reads the same memory
        // one byte past U. The U plane is a duplicate reset to 0, and both planes step by a pixel
        // stride of 2.
        chroma.position(1);
        return new Image.Plane[] {plane(luma, nStride, 1), plane(chroma.duplicate().position(0), nStride, 2), plane(chroma.slice(), nStride, 2)};
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int nRowStride, final int nPixelStride)
    {
        return new Image.Plane()
        {
            public int getRowStride()
            {
                return nRowStride;
            }

            public int getPixelStride()
            {
                return nPixelStride;
            }

            public ByteBuffer getBuffer()
            {
                return buffer;
            }
        };
    }
}
