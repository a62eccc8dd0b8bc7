package com.fenbevio.quickvideocallrec.extra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.MainActivity;
import com.fenbevio.quickvideocallrec.activity.RecordedActivity;
import com.fenbevio.quickvideocallrec.activity.ScreenShotActivity;
import com.fenbevio.quickvideocallrec.activity.SelectApp;
import com.fenbevio.quickvideocallrec.activity.SettingActivity;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;

/**
 * The hub that Splash opens: one button for each screen of the app.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        HelperResizer.FS(this);

        open(R.id.start_call, MainActivity.class);
        open(R.id.start_app, SelectApp.class);
        open(R.id.start_screenshot, ScreenShotActivity.class);
        open(R.id.start_recorded, RecordedActivity.class);
        open(R.id.start_setting, SettingActivity.class);

        setLayout();
    }

    private void open(int id, Class<?> screen) {
        findViewById(id).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    private void setLayout() {
        // Each button is 800x160 on the 1080x1920 design, 40 apart.
        int[] ids = {R.id.start_call, R.id.start_app, R.id.start_screenshot, R.id.start_recorded, R.id.start_setting};
        for (int id : ids) {
            View button = findViewById(id);
            HelperResizer.setSize(button, 800, 160);
            HelperResizer.setMargin(button, 0, 40, 0, 0);
        }
    }
}
