/*
 * Lets the user pick apps from the device's launchable apps and saves their package names.
 * onCreate fills installedApp from the package manager, then two adapters show installedApp and
 * selectedApp. A tap in either list moves that entry to the end of the other list and notifies
 * both adapters. The done button merges the chosen package names into the list Util already holds
 * and goes back.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.adapter.AppSelectAdapter;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.utils.BounceEdgeEffect;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class RecordApp extends AppCompatActivity {

    private static final String TAG = "RecordApp";
    /**
     * Starts with one entry per launcher activity found. Entries leave it when tapped and come
     * back at its end when they are removed from the selection.
     */
    private final List<AppModel> installedApp = new ArrayList<>();
    private final List<AppModel> selectedApp = new ArrayList<>();
    private AppSelectAdapter installAdapter;
    private AppSelectAdapter selectAdapter;
    private AdView adView;
    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_app);

        loadAdaptiveBanner();
        RecyclerView selectRecycle = findViewById(R.id.select_app_recycle);
        RecyclerView selectedRecycle = findViewById(R.id.selected_app_recycle);

        HelperResizer.FS(this);

        //installedApps
        getInstalledApps();

        // The entry is added to selectedApp before it is removed here, because removal shifts
        // later positions. The insert is reported at the last index because add appends, e.g. with
        // 3 apps already selected the new one lands at index 3.
        installAdapter = new AppSelectAdapter(installedApp, getPackageManager(), true, position -> {
            selectedApp.add(installedApp.get(position));
            installedApp.remove(position);
            installAdapter.notifyItemRemoved(position);
            selectAdapter.notifyItemInserted(selectedApp.size() - 1);
        });
        selectRecycle.hasFixedSize();
        selectRecycle.setAdapter(installAdapter);
        selectRecycle.setEdgeEffectFactory(new BounceEdgeEffect(true));

        //selectedApps
        selectAdapter = new AppSelectAdapter(selectedApp, getPackageManager(), false, position -> {
            // Mirror of the handler above: the tapped entry goes back to the end of installedApp.
            installedApp.add(selectedApp.get(position));
            selectedApp.remove(position);
            selectAdapter.notifyItemRemoved(position);
            installAdapter.notifyItemInserted(installedApp.size() - 1);
        });
        selectedRecycle.hasFixedSize();
        selectedRecycle.setAdapter(selectAdapter);
        selectedRecycle.setEdgeEffectFactory(new BounceEdgeEffect(false));

        findViewById(R.id.done).setOnClickListener(view -> {
            // Util.getList may give null when nothing has been saved yet, and saveList then starts
            // empty. Packages saved earlier are kept, so moving an app back out of the selection
            // does not remove it from the saved list.
            List<String> list = Util.getList(this);
            List<String> saveList = new ArrayList<>();
            if (list != null) {
                saveList.addAll(list);
            }
            // queryIntentActivities returns one entry per launcher activity, so a package can
            // appear twice. The contains check keeps each package name once.
            for (AppModel model : selectedApp) {
                if (!saveList.contains(model.getPackageName()))
                    saveList.add(model.getPackageName());
            }
            Util.saveList(this, saveList);
            onBackPressed();
        });

        setLayout();
    }

    private void setLayout() {
        // Sizes are written for a 1080 by 1920 layout and scaled by HelperResizer.width and
        // height. Multiplying before the integer division keeps precision, e.g. a width of 720
        // gives 30 * 720 / 1080 = 20.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(30 * HelperResizer.width / 1080, 45 * HelperResizer.height / 1920);
        lp.setMargins(50 * HelperResizer.width / 1080, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.back).setLayoutParams(lp);

        HelperResizer.setSize(findViewById(R.id.done), 396, 150);
        HelperResizer.setMargin(findViewById(R.id.done), 0, 57, 0, 0);

    }

    /**
     * Matches activities that handle MAIN with LAUNCHER, so only apps with a launcher icon are
     * listed. Icon and label are loaded once here.
     */
    private void getInstalledApps() {
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> launchables = packageManager.queryIntentActivities(main, 0);
        for (ResolveInfo resolveInfo : launchables) {
            Drawable icon = resolveInfo.activityInfo.loadIcon(packageManager);
            String name = resolveInfo.activityInfo.loadLabel(packageManager).toString();
            String pckName = resolveInfo.activityInfo.packageName;
            installedApp.add(new AppModel(icon, name, pckName));
        }
    }

    private void loadAdaptiveBanner() {
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.setVisibility(View.VISIBLE);
        adView = new AdView(this);
        adView.setAdUnitId(Splash.video_addapplist__banner);
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

    /**
     * The banner width is the screen width in dp: pixels divided by density, truncated, e.g. 1080
     * / 2.75 = 392.7 gives 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Immutable holder for one launcher entry, filled in getInstalledApps.
     */
    public static final class AppModel {
        private final Drawable icon;
        private final String name;
        private final String packageName;

        public AppModel(Drawable icon, String name, String packageName) {
            this.icon = icon;
            this.name = name;
            this.packageName = packageName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
