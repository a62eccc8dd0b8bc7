/*
 * Trims the file at RecordService.outputPath using the K4LVideoTrimmer view. The selectable length
 * is capped at the file's measured duration, and this activity receives the trimmer's callbacks. A
 * finished trim opens PreviewActivity with the output path and closes this screen, while cancel or
 * back destroys the trimmer before finishing.
 */
package com.fenbevio.quickvideocallrec.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.interfaces.OnK4LVideoListener;
import com.fenbevio.quickvideocallrec.interfaces.OnTrimVideoListener;
import com.fenbevio.quickvideocallrec.service.RecordService;
import com.fenbevio.quickvideocallrec.utils.HelperResizer;
import com.fenbevio.quickvideocallrec.utils.Util;
import com.fenbevio.quickvideocallrec.view.K4LVideoTrimmer;

import java.io.File;

public class VideoTrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {

    private static final String TAG = "VideoTrimmerActivity";
    private K4LVideoTrimmer videoTrimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);

        HelperResizer.FS(this);
        videoTrimmer = findViewById(R.id.timeLine);

        File videoFile = new File(RecordService.outputPath);
        Uri videoUri = Uri.fromFile(videoFile);

        if (videoUri != null) {
            videoTrimmer.setMaxDuration(getMediaDuration(videoUri));
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setOnK4LVideoListener(this);
            videoTrimmer.setVideoURI(videoUri);
            videoTrimmer.setVideoInformationVisibility(true);
        }

    }

    /**
     * MediaPlayer.create returns null when the file cannot be opened, so the duration stays 0. The
     * player is released right after reading, since it is only used to measure the length.
     */
    private int getMediaDuration(Uri videoUri) {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, videoUri);
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
            mediaPlayer.release();
        }
        return duration;
    }

    @Override
    public void onTrimStarted() {

    }

    @Override
    public void getResult(final Uri uri) {
        Intent intent = new Intent(this, PreviewActivity.class);
        // Only the path part of the URI is passed on, under the key PreviewActivity reads.
        intent.putExtra(Util.Constants.PATH, uri.getPath());
        startActivity(intent);
        finish();
    }

    @Override
    public void cancelAction() {
        videoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(final String message) {
        // Errors are only logged, so the trimmer screen stays open for another attempt.
        Log.e(TAG, "onError: problem while trimming " + message);
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onBackPressed() {
        // The trimmer is destroyed before super.onBackPressed starts finishing the activity.
        videoTrimmer.destroy();
        super.onBackPressed();
        finish();
    }
}
