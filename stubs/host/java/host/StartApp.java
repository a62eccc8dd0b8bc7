package host;

// Stand-in for the device's launcher: starts the app under Robolectric (the host here) as Android
// would, from its launcher activity on, and prints the screen that is then open.
// Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaInfo.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        Activity screen = launch(app, new Intent(launch).setClassName(app, launcher.activityInfo.name));
        System.out.println("started: " + screen.getClass().getName());
        // Let the launcher activity run on, as the device would, until it hands over to another
        // screen or a minute has passed.
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError(screen.getClass().getName() + " opened no other screen");
        }
        screen = launch(app, next);
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getName());
        System.out.print(texts);
    }

    private static Activity launch(Application app, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
