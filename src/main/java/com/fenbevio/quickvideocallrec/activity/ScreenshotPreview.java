/*
 * Shows a swipeable pager over a list of image files passed in the launching intent, opening at a
 * given index, with an adaptive banner ad. The title follows the selected file's name, and share
 * and delete act on whichever page is current when tapped. Deleting removes the file from storage
 * and from the shared files list, then hands the list back to the adapter and moves the pager.
 * When the list runs out, the activity finishes.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.adapter.PreviewAdapter;
import com.fenbevio.quickvideocallrec.extra.Splash;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class ScreenshotPreview extends AppCompatActivity {
    /**
     * Read at click time by the share and delete handlers to find the file on screen.
     */
    private ViewPager viewPager;
    /**
     * The list the adapter is built from; deletions remove entries from it in place and then pass
     * it to the adapter again through setFiles.
     */
    private List<File> files;

    private FrameLayout adContainerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_preview);
        loadAdaptiveBanner();
        // Null transitions turn off the enter and exit window animations for this screen.
        getWindow().setEnterTransition(null);
        getWindow().setExitTransition(null);
        HelperResizer.FS(this);

        Intent intent = getIntent();
        viewPager = findViewById(R.id.view_pager);
        ImageView back = findViewById(R.id.back);
        ImageView delete = findViewById(R.id.delete);
        ImageView share = findViewById(R.id.share);
        TextView tittle = findViewById(R.id.tittle);

        // The list arrives as a Serializable extra and is cast unchecked. FROM is the starting
        // index, 0 when absent, and it must fall inside the list for the title lookup below.
        files = (List<File>) intent.getSerializableExtra(Util.Constants.LIST);
        int from = intent.getIntExtra(Util.Constants.FROM, 0);

        PreviewAdapter adapter = new PreviewAdapter(files);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(from);
        HelperResizer.FS(this);

        // onPageSelected is not called for the item chosen before the listener is attached, so the
        // first title is set here.
        tittle.setText(files.get(from).getName());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tittle.setText(files.get(position).getName());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Shares the file under the current page at the moment of the tap, declared as any image
        // type.
        share.setOnClickListener(view -> Util.shareIntent(this, files.get(viewPager.getCurrentItem()).getAbsolutePath(), "image/*"));
        delete.setOnClickListener(view -> showDeleteDialog());
        back.setOnClickListener(view -> onBackPressed());
    }

    private void showDeleteDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.recorded_dialog);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Touches outside the dialog do not close it, so only its buttons or the back key end it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.ok).setOnClickListener(view -> {
            int pos = viewPager.getCurrentItem();
            File file = files.get(pos);
            // The entry leaves the list only if the file was actually removed from storage, so the
            // list keeps matching what is on disk.
            if (file.delete()) {
                files.remove(pos);
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            }
            if (files.isEmpty()) {
                finish();
            }
            // Picks the page to show next: on the first page the next file takes the deleted one's
            // place, otherwise the pager steps back one. For example, deleting page 3 of 5 moves to
            // page 2.
            if (pos > 0) {
                pos -= 1;
            } else if (!files.isEmpty()) {
                // The pager stays on the first page and does not report it again, so its title is
                // set here.
                ((TextView) findViewById(R.id.tittle)).setText(files.get(0).getName());
            }
            // The shrunken list is handed to the adapter and the change is notified before the
            // pager moves to pos with a smooth scroll.
            PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
            adapter.setFiles(files);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(pos, true);
            dialog.dismiss();
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }


    private void loadAdaptiveBanner() {
        // Create a new ad view.
        adContainerView = findViewById(R.id.ad_view_container);
        adContainerView.setVisibility(View.VISIBLE);

        adView = new AdView(this);
        // The banner uses the same unit id as SelectApp's banner.
        adView.setAdUnitId(Splash.video_selectapplist_detail);
        adContainerView.addView(adView);

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Dividing pixels by density gives the width in dp. For example, 1080 px at density 2.75
        // gives 392 dp after truncation.
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
