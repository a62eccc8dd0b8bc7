/*
 * Tests the recordings screens under Robolectric. RecordedActivity lists clips in two tabs,
 * PreviewActivity shares and deletes a clip, and VideoTrimmerActivity cuts a real bundled clip.
 * setUp makes the Downloads folder's parent the external storage root so FileProvider can serve
 * files under "All Video Recorder", and creates that folder and its "Selected App" subfolder. file
 * writes files of a chosen size and modified time, and clip copies the bundled MP4. The trimmer
 * tests share openTrimmer, drag and saveAndWait. These drive touches on the bar and the video
 * view's prepared callback, then poll for the background trim's result. durationMs reads a clip's
 * length from its MP4 movie header.
 */
package com.fenbevio.quickvideocallrec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.coremedia.iso.IsoFile;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        MediaInfo.install();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // As on a device, Downloads lies in external storage, the FileProvider's root; its cache
        // of roots is cleared, as it may hold an earlier test's storage.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        dir = new File(downloads, "All Video Recorder");
        // Creating the subfolder also creates dir. Files in "Selected App" fill the second tab.
        new File(dir, "Selected App").mkdirs();
    }

    private File file(String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        // The file holds zero bytes of the given size. Only its size, name and time matter to the
        // lists.
        Files.write(f.toPath(), new byte[size]);
        // Times are milliseconds since the epoch and decide the order of the list.
        f.setLastModified(modified);
        return f;
    }

    private File clip() throws Exception {
        File f = new File(dir, "clip.mp4");
        // The clip is a classpath resource at the root. REPLACE_EXISTING lets a later copy
        // overwrite an earlier one.
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    private static long durationMs(File f) throws Exception {
        try (IsoFile iso = new IsoFile(f.getAbsolutePath())) {
            // The header duration is in timescale units. Duration 9000 at timescale 3000 gives
            // 9000 * 1000 / 3000 = 3000 ms, and multiplying first keeps millisecond precision in
            // integer division.
            return iso.getMovieBox().getMovieHeaderBox().getDuration() * 1000
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private static void idle() {
        // Runs only tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Fragment fragment, int position) {
        RecyclerView list = fragment.requireView().findViewById(R.id.recorded_recycle);
        // The position counts laid-out children, so it is an on-screen index and reaches only rows
        // that were bound.
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListNewestFirstAndTapOpensPreview() throws Exception {
        file("old.mp4", 1000, 1_000_000L);
        File newest = file("new.mp4", 2048, 3_000_000L);
        file("note.txt", 10, 4_000_000L);
        file("Selected App/app.mp4", 4096, 2_000_000L);
        Activity activity = Robolectric.buildActivity(RecordedActivity.class).setup().get();
        idle();

        List<Fragment> pages = ((RecordedActivity) activity).getSupportFragmentManager().getFragments();
        // The first tab counts only the two .mp4 files directly in dir. note.txt is left out
        // though it is newest, and so is the clip in "Selected App".
        assertEquals(2, ((RecyclerView) pages.get(0).requireView().findViewById(R.id.recorded_recycle)).getAdapter().getItemCount());
        // new.mp4, modified at 3,000,000 ms, comes before old.mp4 at 1,000,000 ms.
        assertEquals("new.mp4", text(row(pages.get(0), 0), R.id.video_name));
        // The expected size text comes from the app's own formatter, so the test does not depend
        // on the format.
        assertEquals(Util.bytesToHumanRead(2048), text(row(pages.get(0), 0), R.id.video_size));
        assertEquals("old.mp4", text(row(pages.get(0), 1), R.id.video_name));
        assertEquals("app.mp4", text(row(pages.get(1), 0), R.id.video_name));

        // The adapter ignores taps in the first second of uptime, then animates for 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(pages.get(0), 0).performClick();
        // One second covers the 300 ms animation before the preview starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), started.getStringExtra("path"));
    }

    @Test
    public void previewSharesAndDeletesAfterOk() throws Exception {
        File video = file("share.mp4", 100, 1_000_000L);
        Activity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("path", video.getAbsolutePath())).setup().get();

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI under the package's ".provider" authority shows that the file is shared
        // through FileProvider, not as a file URI.
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertEquals("video/*", share.getType());

        activity.findViewById(R.id.delete).performClick();
        // Cancel in the confirm dialog leaves the file, and only OK deletes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(video.exists());
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(video.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static void drag(View bar, float from, float to) {
        // The down event picks the thumb nearest to from, the move sets that thumb from to, and
        // the up event ends the drag. All three events sit at y 10 with times 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private Activity openTrimmer(File video) {
        Activity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("path", video.getAbsolutePath())).setup().get();
        preview.findViewById(R.id.trim).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoTrimmerActivity.class.getName(), started.getComponent().getClassName());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records every MediaPlayer created while the trimmer is set up. It is
        // cleared afterwards so that later players in the test are not recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, started).setup().get();
        ShadowMediaPlayer.setCreateListener(null);
        // The player that read the clip's length is released.
        assertEquals(1, players.size());
        // Exactly one player was made during setup, and it is already in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        VideoView videoView = trimmer.findViewById(R.id.video_loader);
        // The test calls the VideoView's prepared listener itself with a player made for the same
        // file, then idles so the work it posts runs.
        shadowOf(videoView).getOnPreparedListener().onPrepared(MediaPlayer.create(app, Uri.fromFile(video)));
        idle();
        return trimmer;
    }

    // Waits for the trim thread to report: a started activity, or the activity's error log.
    private Intent saveAndWait(Activity trimmer) throws Exception {
        trimmer.findViewById(R.id.btSave).performClick();
        Intent started = null;
        // Polls at most 100 times at 50 ms, about five seconds. It stops at the first started
        // activity or as soon as the trimmer logs under its tag, and returns null on an error or a
        // timeout.
        for (int i = 0; i < 100 && started == null && ShadowLog.getLogsForTag("VideoTrimmerActivity").isEmpty(); i++) {
            Thread.sleep(50);
            // Idling each round lets work that the trim thread posts back to the main looper run.
            idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void trimWritesShorterClipAndOpensPreview() throws Exception {
        File source = clip();
        // A stale outputPath is set here so the test can check that opening the trimmer replaces
        // it with the source path.
        RecordService.outputPath = "elsewhere.mp4";
        Activity trimmer = openTrimmer(source);
        assertEquals(source.getAbsolutePath(), RecordService.outputPath);
        // The bundled clip is shown as three seconds long.
        assertEquals("00:03", text(trimmer.findViewById(R.id.timeLine), R.id.text_duration));

        View bar = trimmer.findViewById(R.id.timeLineBar);
        // The start thumb moves from the left edge to 40% of the width and the end thumb from the
        // right edge to 80%, so the kept segment is shorter than the clip.
        drag(bar, 0, bar.getWidth() * 0.4f);
        drag(bar, bar.getWidth(), bar.getWidth() * 0.8f);
        Intent started = saveAndWait(trimmer);

        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        File trimmed = new File(started.getStringExtra("path"));
        // The trimmed file is written to the same folder as the source.
        assertEquals(dir, trimmed.getParentFile());
        long length = durationMs(trimmed);
        assertTrue(length > 0 && length < durationMs(source));
        // MediaPlayer.create returns null for a file it cannot open.
        assertNotNull(MediaPlayer.create(app, Uri.fromFile(trimmed)));
        assertTrue(trimmer.isFinishing());
    }

    @Test
    public void unreadableClipReportsErrorAndOpensNothing() throws Exception {
        File broken = file("broken.mp4", 500, 1_000_000L);
        // The trimmer is built with no intent, so the clip it trims here comes from
        // RecordService.outputPath.
        RecordService.outputPath = broken.getAbsolutePath();
        Activity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class).setup().get();

        assertNull(saveAndWait(trimmer));
        assertFalse(ShadowLog.getLogsForTag("VideoTrimmerActivity").isEmpty());
        // Only broken.mp4 is present, so the failed trim left no output file.
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".mp4")).length);
        // On failure the trimmer stays open.
        assertFalse(trimmer.isFinishing());
    }

    @Test
    public void cancelClosesTrimmer() throws Exception {
        Activity trimmer = openTrimmer(clip());
        // Cancel closes the trimmer without saving.
        trimmer.findViewById(R.id.btCancel).performClick();
        assertTrue(trimmer.isFinishing());
    }
}
