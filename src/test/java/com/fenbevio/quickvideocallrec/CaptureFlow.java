/*
 * Holds the steps shared by the Robolectric capture tests. They reach the application and its
 * "shared_pref" preferences, advance the paused main looper, reset the app's static state between
 * tests, and pull started activities and services from the shadow application's queues. record
 * ties these together: it binds a real RecordService, launches Empty, grants its screen-capture
 * request and idles past the saved countdown. bubble and row reach views the app built: the window
 * manager's most recently added view, and a child of a laid-out RecyclerView.
 */
package com.fenbevio.quickvideocallrec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.quickvideocallrec.activity.Empty;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;
import com.fenbevio.quickvideocallrec.utils.ScreenshotManager;
import com.fenbevio.quickvideocallrec.utils.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Steps shared by the recording and screenshot tests. */
public final class CaptureFlow {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, so this reads the same file the app writes.
        return app().getSharedPreferences("shared_pref", 0);
    }

    public static void idle(int seconds) {
        // Advances the main looper's clock by that many seconds and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The app's statics outlive a test in Robolectric's class loader. */
    public static void reset() {
        Util.isRecording = false;
        Util.shouldIntent = true;
        Util.LAST_APP_PACKAGE = null;
        Empty.recordService = null;
        RecordService.running = false;
        ServiceFloating.fromSelectApp = false;
        // A cancelled result with null data clears any capture grant an earlier test left in the
        // singleton.
        ScreenshotManager.getInstance().setMediaProjectionResult(app(), Activity.RESULT_CANCELED, null);
    }

    /** The next started activity of that class; others before it are skipped. */
    public static Intent started(Class<?> cls) {
        // Every intent read here is taken off the queue, so intents skipped on the way to the
        // match are lost to later calls. Intents with no component are passed over, and null comes
        // back when the queue runs dry.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    public static Intent startedService(Class<?> cls) {
        // Unlike started, this expects every started service intent to name a component.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Answers the screen-capture request that the activity made. */
    public static void answerCapture(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the oldest pending startActivityForResult and delivers the given result code with
        // an empty data Intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, new Intent());
    }

    /** Runs Empty with a real RecordService bound, grants capture and waits out the countdown. */
    public static RecordService record(Intent emptyIntent) {
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        // The binding must be registered before Empty is built, so that Empty's bind reaches this
        // service instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RecordService.class), service.onBind(null));
        Empty empty = Robolectric.buildActivity(Empty.class, emptyIntent).setup().get();
        answerCapture(empty, Activity.RESULT_OK);
        // Idles one second past the countdown. A saved Countdown of 3 gives 4 seconds, and no
        // saved value gives 1.
        idle(prefs().getInt("Countdown", 0) + 1);
        return service;
    }

    /** The bubble that ServiceFloating added to the window manager. */
    public static View bubble() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        // The most recently added view is taken, so the bubble must have been the last view added.
        return views.get(views.size() - 1);
    }

    /** The row of a list of apps that shows that name. */
    public static View row(RecyclerView list, String name) {
        // The list is laid out at 1080 by 1920 so its adapter binds rows. Only rows that fit on
        // that screen are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) return row;
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no row " + name);
        return null;
    }
}
