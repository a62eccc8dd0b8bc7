/*
 * Shows recorded videos on two swipeable pages, each a RecordedVideoFragment: one for the "All
 * Video Recorder" folder and one for its "Selected App" subfolder. The start page comes from the
 * FROM extra, and the TabLayout is tied to the pager. Each tab gets a custom view whose image
 * switches between the pressed and unpressed drawables from TabRes whenever a page is selected. A
 * banner ad is loaded, and the back arrow finishes the activity.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.adapter.ViewPagerAdapter;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.fragment.RecordedVideoFragment;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Objects;

public class RecordedActivity extends AppCompatActivity {

    private static final String TAG = "RecordedActivity";
    private AdView adView;
    private FrameLayout adContainerView;

    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded);

        loadAdaptiveBanner();

        ViewPager pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        back = findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        HelperResizer.FS(this);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragments(RecordedVideoFragment.
                newInstance("All Video Recorder"));
        adapter.addFragments(RecordedVideoFragment.newInstance("All Video Recorder" + File.separator + "Selected App"));
        pager.setAdapter(adapter);
        // A missing FROM extra opens the first page. Setting the page before setupWithViewPager
        // lets the tab layout start on the matching tab.
        pager.setCurrentItem(getIntent().getIntExtra(Util.Constants.FROM, 0), true);
        tabLayout.setupWithViewPager(pager);
        // Must come after setupWithViewPager, which creates the tabs that get custom views here.
        setUpTabLayout(tabLayout, pager);
        // Each page change redraws every tab, so only the selected one shows its pressed image.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTab(tabLayout, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setLayout();
    }

    private void setLayout() {
        // Scales against a 1080 by 1920 layout, e.g. a height of 1280 gives 45 * 1280 / 1920 = 30
        // px for the back arrow.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(30 * HelperResizer.width / 1080, 45 * HelperResizer.height / 1920);
        p.setMargins(50 * HelperResizer.width / 1080, 0, 0, 0);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.back).setLayoutParams(p);
    }

    /**
     * Tab i takes its images from TabRes.values()[i], so the enum order must match the page order
     * and there must be one constant per tab, or the lookup runs past the array end. It relies on
     * getCustomView, so it only works after setUpTabLayout has set the custom views.
     */
    private void updateTab(TabLayout tabLayout, int position) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            Objects.requireNonNull(tab);
            ((ImageView) tab.getCustomView().findViewById(R.id.tab_img)).setImageResource(i != position ? TabRes.values()[i].getUnpressed() : TabRes.values()[i].getPress());
        }
    }

    private void setUpTabLayout(TabLayout tabLayout, ViewPager pager) {
        // The tab card size is given in 1080-wide design units.
        HelperResizer.setSize(findViewById(R.id.tab_card), 840, 161);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            Objects.requireNonNull(tab);
            tab.setCustomView(R.layout.tab_layout);
        }
        // Sets the first icons by hand, since the page listener only fires on later page changes.
        updateTab(tabLayout, pager.getCurrentItem());
    }

    private void loadAdaptiveBanner() {
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.setVisibility(View.VISIBLE);
        adView = new AdView(this);
        adView.setAdUnitId(Splash.video_alloption_banner);
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

    /**
     * Banner width in dp, e.g. 1440 px at density 3.5 gives 411.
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
     * One pair of drawables per tab, in page order. The constructor takes the unpressed image
     * first, then the pressed one.
     */
    private enum TabRes {
        TAB1(R.drawable.video_call_button, R.drawable.video_call_press_button),
        TAB2(R.drawable.app_record_button, R.drawable.app_record_press_button);

        private final int press;
        private final int unpressed;

        TabRes(int unpressed, int press) {
            this.press = press;
            this.unpressed = unpressed;
        }

        public int getUnpressed() {
            return unpressed;
        }

        public int getPress() {
            return press;
        }
    }
}
