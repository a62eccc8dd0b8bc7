/*
 * Tests the screenshot flow under Robolectric. Turning on the ScreenShotActivity switch asks for
 * screen capture through Empty. A granted request starts ServiceFloating, whose bubble saves a PNG
 * that then heads the screenshot list. A refused request turns the setting off. ScreenshotPreview
 * shares a file, and deletes files one by one until none are left. setUp resets the app's statics
 * through CaptureFlow and points dir at the Screenshot folder under Downloads, and askCapture
 * clicks the switch and builds the Empty activity it started.
 */
package com.fenbevio.quickvideocallrec.activity;

import static com.fenbevio.quickvideocallrec.CaptureFlow.app;
import static com.fenbevio.quickvideocallrec.CaptureFlow.bubble;
import static com.fenbevio.quickvideocallrec.CaptureFlow.idle;
import static com.fenbevio.quickvideocallrec.CaptureFlow.prefs;
import static com.fenbevio.quickvideocallrec.CaptureFlow.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenbevio.quickvideocallrec.CaptureFlow;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    private File dir;

    @Before
    public void setUp() {
        // The app's statics keep their values across tests, so they are reset before each one.
        CaptureFlow.reset();
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "All Video Recorder/Screenshot");
    }

    private Empty askCapture(ActivityController<ScreenShotActivity> screen) {
        screen.get().findViewById(R.id.screenshot_service_switch).performClick();
        Intent empty = started(Empty.class);
        // The capture request is tagged with a "from" extra of "screenshot".
        assertEquals("screenshot", empty.getStringExtra("from"));
        return Robolectric.buildActivity(Empty.class, empty).setup().get();
    }

    @Test
    public void grantedCaptureStartsBubbleWhoseScreenshotIsListedFirst() throws IOException {
        dir.mkdirs();
        // Enough files that the sort merges runs; times are in no order of the names.
        File[] older = new File[40];
        for (int i = 1; i <= older.length; i++) {
            File old = new File(dir, i + ".png");
            // Modified times are (i * 17 mod 41) seconds. Because 17 and 41 share no factor, i
            // from 1 to 40 gives each time from 1 to 40 exactly once: i 1 gives 17 s, i 2 gives 34
            // s, i 3 gives 10 s.
            assertTrue(old.createNewFile() && old.setLastModified((i * 17 % 41) * 1000L));
            // A file with time t goes to index 40 - t, so older runs newest first. For example,
            // 1.png, at 17 s, lands at index 23.
            older[older.length - i * 17 % 41] = old;
        }
        ActivityController<ScreenShotActivity> screen = Robolectric.buildActivity(ScreenShotActivity.class).setup();
        CaptureFlow.answerCapture(askCapture(screen), Activity.RESULT_OK);
        Intent start = CaptureFlow.startedService(ServiceFloating.class);
        // The default of true means a missing extra fails the check.
        assertFalse(start.getBooleanExtra("from", true));
        assertTrue(prefs().getBoolean("screenshot_service_enable", false));

        // Flags 0 and start id 1 deliver one start command, which shows the bubble.
        Robolectric.buildService(ServiceFloating.class, start).create().startCommand(0, 1);
        bubble().findViewById(R.id.bubble_shot).performClick();
        // One second lets the capture save its file and show its toast.
        idle(1);
        // The saved path is read from the toast, after its fixed prefix.
        File shot = new File(ShadowToast.getTextOfLatestToast().replace("Screenshot saved ", ""));
        assertEquals(dir, shot.getParentFile());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(shot)) {
            assertEquals(4, in.read(head));
        }
        // These are the first four bytes of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);

        // Pausing and resuming makes the screen list its files again, now including the new shot.
        screen.pause().resume();
        RecyclerView list = screen.get().findViewById(R.id.screen_shot_recycle);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        List<Object> newestFirst = new ArrayList<>(Collections.singletonList(shot));
        newestFirst.addAll(Arrays.asList(older));
        // The "list" extra holds the new shot followed by the 40 older files, newest first, so the
        // order follows modified time and not the names.
        assertEquals(newestFirst, started(ScreenshotPreview.class).getSerializableExtra("list"));
    }

    @Test
    public void refusedCaptureTurnsTheSettingOff() {
        ActivityController<ScreenShotActivity> screen = Robolectric.buildActivity(ScreenShotActivity.class).setup();
        Empty empty = askCapture(screen);
        CaptureFlow.answerCapture(empty, Activity.RESULT_CANCELED);
        // The default of true means an absent key fails. A refused request stores false.
        assertFalse(prefs().getBoolean("screenshot_service_enable", true));
        // Empty finishes after the refusal.
        assertTrue(empty.isFinishing());
        screen.pause().resume();
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.screenshot_service_switch)).isChecked());
    }

    @Test
    public void previewShowsNameSharesAndDeletesAfterOk() throws IOException {
        // As on a device, Downloads lies in external storage, the FileProvider's (cached) root.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // dir lies three levels below the root just set: Downloads, then All Video Recorder, then
        // Screenshot.
        dir.mkdirs();
        File shot = new File(dir, "2000.png");
        File next = new File(dir, "1000.png");
        assertTrue(shot.createNewFile() && next.createNewFile());
        Intent intent = new Intent(app(), ScreenshotPreview.class)
                .putExtra("from", 0).putExtra("list", new ArrayList<>(Arrays.asList(shot, next)));
        ScreenshotPreview preview = Robolectric.buildActivity(ScreenshotPreview.class, intent).setup().get();
        TextView title = preview.findViewById(R.id.tittle);
        assertEquals("2000.png", title.getText().toString());

        preview.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(app().getPackageName() + ".provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        preview.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The file is deleted only after OK in the dialog.
        assertFalse(shot.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The next file takes the first page.
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1000.png", title.getText().toString());
        // The preview stays open while files remain.
        assertFalse(preview.isFinishing());

        preview.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(next.exists());
        // Deleting the last file closes the preview.
        assertTrue(preview.isFinishing());
    }
}
