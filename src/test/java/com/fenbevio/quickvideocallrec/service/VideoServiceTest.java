/*
 * Robolectric tests of call detection in VideoService and of the recording that follows. Each test
 * posts a notification from a messaging package through NotificationService, then puts the shadow
 * AudioManager into MODE_IN_COMMUNICATION and checks whether Empty is started with from set to
 * video_service. setUp starts VideoService and sets include_whatsapp, so a WhatsApp call counts
 * while a Viber call starts nothing. The last test carries the call through RecordService, checks
 * the MediaRecorder settings taken from the preferences, and follows the call's end through the
 * Recording Complete dialog to PreviewActivity.
 */
package com.fenbevio.quickvideocallrec.service;

import static com.fenbevio.quickvideocallrec.CaptureFlow.idle;
import static com.fenbevio.quickvideocallrec.CaptureFlow.prefs;
import static com.fenbevio.quickvideocallrec.CaptureFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.fenbevio.quickvideocallrec.CaptureFlow;
import com.fenbevio.quickvideocallrec.activity.Empty;
import com.fenbevio.quickvideocallrec.activity.PreviewActivity;
import com.fenbevio.quickvideocallrec.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {

    private AudioManager audio;
    private ServiceController<VideoService> service;

    @Before
    public void setUp() {
        CaptureFlow.reset();
        audio = CaptureFlow.app().getSystemService(AudioManager.class);
        // The service is started before include_whatsapp is written, so the preference has to be
        // read when a call is seen rather than when the service starts.
        service = Robolectric.buildService(VideoService.class).create().startCommand(0, 1);
        prefs().edit().putBoolean("include_whatsapp", true).commit();
    }

    private void notifyFrom(String pkg) {
        // Calling onNotificationPosted directly stands for the system delivering a notification
        // from pkg; the remaining arguments are fixed fillers with the current user.
        Robolectric.buildService(NotificationService.class).create().get().onNotificationPosted(new StatusBarNotification(
                pkg, pkg, 1, null, 0, 0, 0, new Notification(), Process.myUserHandle(), 0));
    }

    @Test
    public void callOfIncludedAppOpensEmptyOnce() {
        notifyFrom(Util.Constants.WHATSAPP);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        idle(1);
        Intent empty = started(Empty.class);
        assertEquals("video_service", empty.getStringExtra("from"));
        // The start comes from a service context, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from outside an activity.
        assertNotEquals(0, empty.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        idle(3);
        // Further idling with the call still active must not start a second Empty, so one call
        // opens Empty only once.
        assertNull(started(Empty.class));
    }

    @Test
    public void callOfSwitchedOffAppStartsNothing() {
        notifyFrom(Util.Constants.VIBER);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        idle(2);
        assertNull(started(Empty.class));
    }

    @Test
    public void stoppedServiceLooksNoMore() {
        // Destroying the service first checks that it stops reacting to notifications and audio
        // mode changes once it has ended.
        service.destroy();
        notifyFrom(Util.Constants.WHATSAPP);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        idle(2);
        assertNull(started(Empty.class));
    }

    @Test
    public void videoCallIsRecordedWithSettingsAndEndsInRecordingComplete() {
        prefs().edit().putInt("Resolution", 480).putInt("FPS", 24).putFloat("Bitrate", 4e6f).putInt("Countdown", 1).commit();
        notifyFrom(Util.Constants.WHATSAPP);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        idle(1);
        RecordService record = CaptureFlow.record(started(Empty.class));

        File file = new File(RecordService.outputPath);
        assertTrue(file.exists() && file.getName().endsWith(".mp4"));
        assertEquals("All Video Recorder", file.getParentFile().getName());
        // mediaRecorder is a private field of RecordService, so it is read by reflection to reach
        // its shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(file.getPath(), recorder.getOutputPath());
        assertEquals(480, recorder.getVideoWidth());
        // Resolution sets the width, 480; no height is stored in the preferences, so 846 is the
        // height the service works out on its own.
        assertEquals(846, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        // The float preference 4e6f reaches the recorder as the int 4000000.
        assertEquals(4000000, recorder.getVideoEncodingBitRate());

        // Going back to MODE_NORMAL marks the call as over, which must stop the recording.
        audio.setMode(AudioManager.MODE_NORMAL);
        idle(1);
        assertFalse(record.isRunning());
        Intent dialog = started(Empty.class);
        assertEquals("dialog", dialog.getStringExtra("from"));
        // The dialog intent is built into a real Empty here, because the started intent on its own
        // shows nothing.
        Robolectric.buildActivity(Empty.class, dialog).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording Complete", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        // The positive button opens PreviewActivity with the path of the recorded file.
        assertEquals(file.getPath(), started(PreviewActivity.class).getStringExtra("path"));
    }
}
