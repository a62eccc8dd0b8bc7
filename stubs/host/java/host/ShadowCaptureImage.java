// Stand-in for the device's screen-capture service under Robolectric: an image that an
// ImageReader acquires has no pixel planes on the host, so this shadow gives it one RGBA plane
// holding the plain white screen that ShadowMediaProjection draws.
package host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCaptureImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Image image;

    // The host's own image shadow keeps answering for the size and format.
    @Override
    @Implementation
    protected int getWidth() {
        return super.getWidth();
    }

    @Override
    @Implementation
    protected int getHeight() {
        return super.getHeight();
    }

    @Override
    @Implementation
    protected int getFormat() {
        return super.getFormat();
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        int width = image.getWidth();
        byte[] pixels = new byte[width * image.getHeight() * 4];
        Arrays.fill(pixels, (byte) 0xFF);
        ByteBuffer buffer = ByteBuffer.wrap(pixels);
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                return width * 4;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }};
    }
}
