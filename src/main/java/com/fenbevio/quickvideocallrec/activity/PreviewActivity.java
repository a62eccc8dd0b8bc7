package com.fenbevio.quickvideocallrec.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;

import java.io.File;

/**
 * Plays the video at the extra "path", with back, share, delete and trim.
 */
public class PreviewActivity extends AppCompatActivity {

    private VideoView videoView;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        HelperResizer.FS(this);

        path = getIntent().getStringExtra(Util.Constants.PATH);
        videoView = findViewById(R.id.preview_video);
        TextView tittle = findViewById(R.id.tittle);
        tittle.setText(new File(path).getName());

        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(mp -> videoView.start());
        // A tap on the video pauses or resumes it.
        videoView.setOnClickListener(view -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });

        findViewById(R.id.share).setOnClickListener(view -> Util.shareIntent(this, path, "video/*"));
        findViewById(R.id.delete).setOnClickListener(view -> showDeleteDialog());
        findViewById(R.id.trim).setOnClickListener(view -> {
            // VideoTrimmerActivity trims RecordService.outputPath, so the clip goes there first.
            videoView.pause();
            RecordService.outputPath = path;
            startActivity(new Intent(this, VideoTrimmerActivity.class));
        });
        findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
    }

    /**
     * Asks for confirmation, then deletes the file and closes the screen.
     */
    private void showDeleteDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.recorded_dialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.ok).setOnClickListener(view -> {
            videoView.stopPlayback();
            if (new File(path).delete()) {
                Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            finish();
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(view -> dialog.dismiss());
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
