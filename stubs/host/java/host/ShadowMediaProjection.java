// Stand-in for the device's screen-capture service under Robolectric: a projection's virtual
// display is a real (host) virtual display, and the current screen, plain white here, is drawn
// into its surface once, so a MediaRecorder or an ImageReader behind it gets a frame.
package host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.WHITE);
        surface.unlockCanvasAndPost(canvas);
        return display;
    }
}
