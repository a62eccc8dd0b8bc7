/*
 * Robolectric tests of the two saved-app screens: SelectApp lists saved packages and starts the
 * recorder bubble, and RecordApp moves apps between an installed list and a selected list before
 * saving. setUp installs two launchable packages in the shadow package manager, one with a plain
 * label and one with a bold styled label, and the tests then find rows by that label text.
 * savedApps writes a package list through Util.saveList before SelectApp is built, so the screen
 * starts with that list. Each test then acts through clicks and checks what Util.getList returns
 * or which activity or service was started.
 */
package com.fenbevio.quickvideocallrec.activity;

import static com.fenbevio.quickvideocallrec.CaptureFlow.app;
import static com.fenbevio.quickvideocallrec.CaptureFlow.idle;
import static com.fenbevio.quickvideocallrec.CaptureFlow.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.quickvideocallrec.CaptureFlow;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.ServiceFloating;
import com.fenbevio.quickvideocallrec.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectAppTest {

    private static final String ONE = "com.example.one";
    private static final String TWO = "com.example.two";

    @Before
    public void setUp() throws PackageManager.NameNotFoundException {
        install(ONE, "One");
        // A styled label, as some apps give.
        SpannableString two = new SpannableString("Two");
        // The span runs from index 0 to 3, which covers all three characters, so the whole label
        // is bold; the RecordApp test still expects to find this row by the plain text Two.
        two.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        install(TWO, two);
    }

    private void install(String pkg, CharSequence label) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installing the package is not enough on its own to launch it, so the Main activity and
        // its MAIN/LAUNCHER filter are added next; this lets a launch intent for the package
        // resolve to pkg.Main.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private RecyclerView savedApps(String... packages) {
        Util.saveList(app(), Arrays.asList(packages));
        // Util.saveList must run before buildActivity, because setup() takes the activity through
        // create and resume, and the saved list has to be in place when the screen reads it.
        return Robolectric.buildActivity(SelectApp.class).setup().get().findViewById(R.id.rec_app_recycle);
    }

    @Test
    public void addAppOpensRecordApp() {
        SelectApp activity = Robolectric.buildActivity(SelectApp.class).setup().get();
        idle(1);
        activity.findViewById(R.id.add_app).performClick();
        assertNotNull(CaptureFlow.started(RecordApp.class));
    }

    /** Each app moved into the list is reported where it lands, at the end. */
    private static void expectAppends(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // With one item appended, positionStart must equal the new count minus one; for
                // example, 2 items after the insert gives position 1. An insert at the top or in
                // the middle fails the test as soon as it is reported.
                assertEquals(adapter.getItemCount() - 1, positionStart);
            }
        });
    }

    @Test
    public void doneSavesTheAppsLeftInTheSelectedList() {
        RecordApp activity = Robolectric.buildActivity(RecordApp.class).setup().get();
        RecyclerView installed = activity.findViewById(R.id.select_app_recycle);
        RecyclerView selected = activity.findViewById(R.id.selected_app_recycle);
        expectAppends(installed);
        expectAppends(selected);
        // Tapping One and Two in the installed list moves both into the selected list, and tapping
        // One there moves it back, so Done must save only TWO.
        row(installed, "One").performClick();
        row(installed, "Two").performClick();
        row(selected, "One").performClick();
        activity.findViewById(R.id.done).performClick();
        assertEquals(Collections.singletonList(TWO), Util.getList(app()));
    }

    @Test
    public void listsInstalledSavedAppsAndLongPressYesDropsOne() {
        // com.example.gone is saved but not installed, so only the two installed apps appear as
        // rows.
        RecyclerView list = savedApps(ONE, "com.example.gone", TWO);
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, "One").performLongClick();
        // The latest dialog is the confirmation opened by the long press, and its yes button
        // removes One from the saved list.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_dialog).performClick();
        assertEquals(Collections.singletonList(TWO), Util.getList(app()));
    }

    @Test
    public void tapStartsBubbleFromSelectAppAndLaunchesTheApp() {
        row(savedApps(ONE), "One").performClick();
        idle(1);
        // The from extra set to true marks a start from SelectApp, and the next started activity
        // must belong to ONE, the app that was tapped.
        assertTrue(CaptureFlow.startedService(ServiceFloating.class).getBooleanExtra("from", false));
        assertEquals(ONE, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
    }
}
