/*
 * Robolectric tests of the Splash start-up and of the StartActivity hub. runSplash builds Splash
 * and polls until an activity start appears, so network work on other threads has time to finish.
 * One test serves an id list from a local HttpServer bound to the host, port and path of
 * R.string.strurl. Another runs with no server and checks that ids cached in the bdcPref
 * preferences survive. The last test clicks each hub button in turn and checks which activity
 * starts next.
 */
package com.fenbevio.quickvideocallrec.extra;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.MainActivity;
import com.fenbevio.quickvideocallrec.activity.RecordedActivity;
import com.fenbevio.quickvideocallrec.activity.ScreenShotActivity;
import com.fenbevio.quickvideocallrec.activity.SelectApp;
import com.fenbevio.quickvideocallrec.activity.SettingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs Splash until it opens the next screen, and returns that intent. */
    private Intent runSplash() throws InterruptedException {
        Robolectric.buildActivity(Splash.class).setup();
        // Each round pairs a real 20 ms sleep, which lets background threads run, with 200 ms of
        // main-looper time, which idling alone would not give them. 200 rounds cap the real wait
        // at about 4 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("Splash opened nothing");
    }

    @Test
    public void splashFetchesAndCachesTheIdsThenOpensStart() throws Exception {
        Uri url = Uri.parse(app.getString(R.string.strurl));
        // Binding to the host and port of the configured URL lets Splash reach this server without
        // changing the app's string.
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // An entry with no value keeps the cached one.
            byte[] body = "appopen$a1#pubid$p2#video_start_native$".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(StartActivity.class.getName(), runSplash().getComponent().getClassName());
        } finally {
            server.stop(0);
        }
        SharedPreferences cache = app.getSharedPreferences("bdcPref", 0);
        assertEquals("a1", Splash.appopen);
        assertEquals("p2", Splash.pubid);
        assertEquals("a1", cache.getString("appopen", null));
        assertEquals("p2", cache.getString("pubid", null));
        // video_start_native arrived with no value, so its cached entry still holds 11.
        assertEquals("11", cache.getString("video_start_native", null));
    }

    @Test
    public void splashWithNoServerKeepsTheCachedIds() throws Exception {
        // commit writes at once, so the cached id is in place before Splash reads it.
        app.getSharedPreferences("bdcPref", 0).edit().putString("appopen", "c1").commit();
        assertEquals(StartActivity.class.getName(), runSplash().getComponent().getClassName());
        assertEquals("c1", Splash.appopen);
        // pubid had nothing cached and no server answered, so it stays at 11.
        assertEquals("11", Splash.pubid);
    }

    @Test
    public void eachHubButtonOpensItsScreen() {
        StartActivity hub = Robolectric.buildActivity(StartActivity.class).setup().get();
        // buttons and screens are parallel arrays: the i-th button must open the i-th screen, so
        // the two arrays must be changed together.
        int[] buttons = {R.id.start_call, R.id.start_app, R.id.start_screenshot, R.id.start_recorded, R.id.start_setting};
        Class<?>[] screens = {MainActivity.class, SelectApp.class, ScreenShotActivity.class, RecordedActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the start caused by its own button.
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
