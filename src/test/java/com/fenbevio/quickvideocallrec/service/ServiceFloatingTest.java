/*
 * Robolectric tests of the floating bubble run by ServiceFloating. start builds the service with
 * an intent whose from extra says whether it came from SelectApp, and the tests then work through
 * the bubble view. The first test follows the record button through Empty and RecordService to a
 * file in the Selected App folder, then checks the running time, the recorded count on SelectApp
 * and the stop. The second test checks that closing the bubble stops the service and turns the
 * screenshot setting off in both the switch and the preferences.
 */
package com.fenbevio.quickvideocallrec.service;

import static com.fenbevio.quickvideocallrec.CaptureFlow.app;
import static com.fenbevio.quickvideocallrec.CaptureFlow.bubble;
import static com.fenbevio.quickvideocallrec.CaptureFlow.idle;
import static com.fenbevio.quickvideocallrec.CaptureFlow.prefs;
import static com.fenbevio.quickvideocallrec.CaptureFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fenbevio.quickvideocallrec.CaptureFlow;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.Empty;
import com.fenbevio.quickvideocallrec.activity.ScreenShotActivity;
import com.fenbevio.quickvideocallrec.activity.SelectApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceFloatingTest {

    @Before
    public void setUp() {
        CaptureFlow.reset();
    }

    private ServiceController<ServiceFloating> start(boolean fromSelectApp) {
        Intent intent = new Intent(app(), ServiceFloating.class).putExtra("from", fromSelectApp);
        // startCommand(0, 1) passes flags 0 and start id 1, which is what a first start would
        // receive.
        return Robolectric.buildService(ServiceFloating.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void bubbleRecordsIntoSelectedAppShowsTimeAndStops() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "All Video Recorder/Selected App");
        // The folder's file count is taken first, so the later check can expect exactly one more;
        // for example, 3 files before means the text must show 4.
        int before = dir.exists() ? dir.list().length : 0;
        ActivityController<SelectApp> select = Robolectric.buildActivity(SelectApp.class).setup();
        start(true);
        View bubble = bubble();
        bubble.findViewById(R.id.bubble_rec).performClick();
        // The record button goes through Empty with from set to service_float, and
        // CaptureFlow.record carries that intent on to RecordService.
        Intent empty = started(Empty.class);
        assertEquals("service_float", empty.getStringExtra("from"));
        CaptureFlow.record(empty);
        // Because the bubble was started from SelectApp, the output file lands in the Selected App
        // subfolder.
        assertEquals(dir, new File(RecordService.outputPath).getParentFile());
        idle(2);
        TextView time = bubble.findViewById(R.id.bubble_time);
        // After idle(2), the bubble timer must read 00:02 in minutes and seconds.
        assertEquals("00:02", time.getText().toString());

        // Pausing and resuming SelectApp brings its recorded count up to date, and the count must
        // show one more file than before.
        select.pause().resume();
        TextView count = select.get().findViewById(R.id.recorded_text);
        assertEquals(app().getString(R.string.recorded_video, before + 1), count.getText().toString());

        bubble.findViewById(R.id.bubble_stop).performClick();
        assertFalse(RecordService.running);
        // Stopping ends RecordService and opens Empty again, this time with from set to dialog.
        assertEquals("dialog", started(Empty.class).getStringExtra("from"));
        idle(1);
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    public void closingTheBubbleTurnsTheScreenshotSwitchOff() {
        prefs().edit().putBoolean("screenshot_service_enable", true).commit();
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.screenshot_service_switch);
        assertTrue(serviceSwitch.isChecked());
        ServiceController<ServiceFloating> service = start(false);
        // Started without the SelectApp flag, the bubble hides its record button.
        assertEquals(View.GONE, bubble().findViewById(R.id.bubble_rec).getVisibility());
        bubble().findViewById(R.id.bubble_close).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // isStoppedBySelf only shows that stopSelf was called, so destroy is run here to trigger
        // onDestroy; the switch and the preference are checked only after that.
        service.destroy();
        idle(1);
        assertFalse(serviceSwitch.isChecked());
        assertFalse(prefs().getBoolean("screenshot_service_enable", true));
    }
}
