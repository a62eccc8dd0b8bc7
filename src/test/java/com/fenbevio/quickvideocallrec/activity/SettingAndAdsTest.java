/*
 * Robolectric tests of the settings screen and of MainActivity's back path. pick drives a settings
 * row as a user would: it opens the row, clicks the matching entry in the dialog list and checks
 * that the dialog has closed, while text reads a value field. The settings test checks both the
 * stored SharedPreferences values and that a fresh SettingActivity shows them again. The two back
 * tests differ only in the static Splash.video_enableserviceback_intertia, which resetIds restores
 * after each test so one test's value does not reach later tests.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingAndAdsTest {

    @After
    public void resetIds() {
        // The field is static and outlives the test, so it is put back to the value the other
        // tests run with.
        Splash.video_enableserviceback_intertia = "11";
    }

    /** Taps a settings row and picks an entry of its dialog, as the user would. */
    private void pick(SettingActivity screen, int row, String entry) {
        // The main looper is advanced two seconds before each tap, so any delayed work the screen
        // posted has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_view);
        // Each entry is compared with equals, so entry must match the list item text exactly, such
        // as "1080 P" with its space; if no item matches, no click happens.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Pending main-looper work from the click is run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private String text(SettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingRowsSaveWhatIsPickedAndShowItOnReturn() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = controller.get();
        // Before any pick, the screen shows the defaults 720 and 12.0 Mbps.
        assertEquals("720", text(screen, R.id.res_val));
        assertEquals("12.0 Mbps", text(screen, R.id.bit_val));
        pick(screen, R.id.res_lay, "1080 P");
        pick(screen, R.id.fps_lay, "15 Fps");
        pick(screen, R.id.bit_lay, "3.5 Mbps");
        pick(screen, R.id.count_lay, "3 s");

        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("shared_pref", 0);
        assertEquals(1080, pref.getInt("Resolution", 0));
        assertEquals(15, pref.getInt("FPS", 0));
        // 3.5 Mbps is stored as a float in bits per second, 3.5 × 1,000,000 = 3500000; the 0.5
        // tolerance absorbs float rounding.
        assertEquals(3500000f, pref.getFloat("Bitrate", 0), 0.5f);
        assertEquals(3, pref.getInt("Countdown", -1));

        // The first screen is paused and stopped before a second one is built, so the values
        // checked below come from the stored preferences and not from the first screen's views.
        controller.pause().stop();
        screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The resolution and frame-rate fields show bare numbers, 1080 and 15, while the bitrate
        // and countdown fields keep their units.
        assertEquals("1080", text(screen, R.id.res_val));
        assertEquals("15", text(screen, R.id.fps_val));
        assertEquals("3.5 Mbps", text(screen, R.id.bit_val));
        assertEquals("3 s", text(screen, R.id.count_val));
    }

    @Test
    public void mainBackWithAnIdShowsAdsThenClosesAfterTheFailedLoad() {
        Splash.video_enableserviceback_intertia = "ca-id";
        // Clearing the static interstitial means no ad left from an earlier test can be shown, so
        // the test goes through the loading path.
        HelperResizer.interstitialAd = null;
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.back).performClick();

        // Just after back, the progress dialog is showing and the activity has not finished; it
        // finishes only once the main looper runs the failed load.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Showing Ads...", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        // After the failed load, the native ad frame is hidden as well.
        assertEquals(View.GONE, screen.findViewById(R.id.flNativeAds).getVisibility());
    }

    @Test
    public void mainBackWithoutAnIdClosesAtOnce() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no ad id set, the activity finishes within the same call, with no looper idling.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
