/*
 * Tests MainActivity's switches under Robolectric. The master switch saves service_enable and
 * starts or stops VideoService. A per-app switch refuses to turn on while the master switch is
 * off. Switch states come back from preferences when the activity is set up. The
 * notification-listener settings screen opens until NotificationService is listed as an enabled
 * listener. Each test reads the outcome from shared preferences, from the shadow queues of started
 * activities and services, and from toasts.
 */
package com.fenbevio.quickvideocallrec.activity;

import static com.fenbevio.quickvideocallrec.CaptureFlow.prefs;
import static com.fenbevio.quickvideocallrec.CaptureFlow.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.fenbevio.quickvideocallrec.CaptureFlow;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.NotificationService;
import com.fenbevio.quickvideocallrec.service.VideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySwitchesTest {

    /**
     * Same action string as Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
     */
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private Intent settingsOpened() {
        // Drains started activities until one carries the settings action, and returns null if
        // none does.
        for (Intent i; (i = shadowOf(CaptureFlow.app()).getNextStartedActivity()) != null; ) {
            if (LISTENER_SETTINGS.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void masterSwitchSavesAndStartsAndStopsVideoService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat master = activity.findViewById(R.id.service_switch);
        master.performClick();
        assertTrue(prefs().getBoolean("service_enable", false));
        assertNotNull(startedService(VideoService.class));
        master.performClick();
        assertFalse(prefs().getBoolean("service_enable", true));
        // The stop is read from the activity's shadow, while the start was read from the
        // application's.
        assertEquals(VideoService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void appSwitchTurnsBackOffWhileMasterIsOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat whatsapp = activity.findViewById(R.id.whatsapp_switch);
        whatsapp.performClick();
        // The switch flips back, and nothing at all is stored under include_whatsapp, not even
        // false.
        assertFalse(whatsapp.isChecked());
        assertEquals("Enable Service", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("include_whatsapp"));
        ((SwitchCompat) activity.findViewById(R.id.service_switch)).performClick();
        whatsapp.performClick();
        assertTrue(prefs().getBoolean("include_whatsapp", false));
    }

    @Test
    public void switchesComeBackOnResume() {
        // commit writes at once, so the values are in place before setup reads them.
        prefs().edit().putBoolean("service_enable", true).putBoolean("include_viber", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.service_switch)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.viber_switch)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.duo_switch)).isChecked());
        // A restored master switch starts VideoService without any click.
        assertNotNull(startedService(VideoService.class));
    }

    @Test
    public void listenerSettingsOpenUntilTheListenerIsEnabled() {
        // Notification-policy access is not the access the listener needs.
        shadowOf(CaptureFlow.app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The listener is not yet enabled, so launching opens the listener settings.
        assertNotNull(settingsOpened());
        // Listing the component in enabled_notification_listeners enables the listener, and the
        // next launch opens nothing.
        Settings.Secure.putString(CaptureFlow.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(CaptureFlow.app(), NotificationService.class).flattenToString());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(settingsOpened());
    }
}
