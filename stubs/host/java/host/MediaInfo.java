// Stand-in for the device's media player under Robolectric: clips get their real durations.
package host;

import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media player under Robolectric, whose ShadowMediaPlayer knows no media:
 * a file or file uri data source gets the real duration of its MP4 (mvhd duration / timescale),
 * read from the file as Android would. Anything that is no readable MP4 fails setDataSource, so
 * MediaPlayer.create returns null as on a device.
 */
public class MediaInfo {

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            String path = name.startsWith("file:") ? Uri.parse(name).getPath() : name;
            try (IsoFile isoFile = new IsoFile(path)) {
                MovieHeaderBox mvhd = isoFile.getMovieBox().getMovieHeaderBox();
                return new ShadowMediaPlayer.MediaInfo((int) (mvhd.getDuration() * 1000 / mvhd.getTimescale()), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }
}
