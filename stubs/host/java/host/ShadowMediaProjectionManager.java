// Stand-in for the device's screen-capture service under Robolectric: the host's
// MediaProjectionManager grants no projection, so this shadow grants a working MediaProjection
// for RESULT_OK (ShadowMediaProjection gives it a virtual display that shows the screen).
package host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    /**
     * A refused capture (any other result code) gives null, as on a device. The projection's
     * system side answers every call with a default value.
     */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), impl);
    }
}
