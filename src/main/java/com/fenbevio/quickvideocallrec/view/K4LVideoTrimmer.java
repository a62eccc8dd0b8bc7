package com.fenbevio.quickvideocallrec.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.interfaces.OnK4LVideoListener;
import com.fenbevio.quickvideocallrec.interfaces.OnProgressVideoListener;
import com.fenbevio.quickvideocallrec.interfaces.OnRangeSeekBarListener;
import com.fenbevio.quickvideocallrec.interfaces.OnTrimVideoListener;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Plays a clip, lets the two thumbs of a RangeSeekBarView pick a range of it, and saves that range
 * as a new .mp4 beside the source.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final RangeSeekBarView rangeSeekBarView;
    private final TextView textStart, textEnd, textDuration;
    private final List<OnProgressVideoListener> progressListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Uri src;
    private OnTrimVideoListener onTrimVideoListener;
    private OnK4LVideoListener onK4LVideoListener;
    // All times in ms; a max duration of 0 puts no cap on the range.
    private int maxDuration, duration, startPosition, endPosition;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        videoView = findViewById(R.id.video_loader);
        rangeSeekBarView = findViewById(R.id.timeLineBar);
        textStart = findViewById(R.id.text_start);
        textEnd = findViewById(R.id.text_end);
        textDuration = findViewById(R.id.text_duration);

        ProgressBar progressBar = findViewById(R.id.video_progress);
        progressListeners.add((time, max, scale) -> progressBar.setProgress((int) scale));

        rangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onSeekThumbs(index, value);
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                videoView.pause();
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                videoView.seekTo(startPosition);
            }
        });

        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnCompletionListener(mp -> videoView.seekTo(startPosition));
        // A tap on the video plays the range from where it stands, or pauses it.
        videoView.setOnClickListener(view -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                if (videoView.getCurrentPosition() >= endPosition) {
                    videoView.seekTo(startPosition);
                }
                videoView.start();
                handler.post(progressRunnable);
            }
        });
        findViewById(R.id.btCancel).setOnClickListener(view -> onTrimVideoListener.cancelAction());
        findViewById(R.id.btSave).setOnClickListener(view -> onSaveClicked());
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        this.onK4LVideoListener = onK4LVideoListener;
    }

    public void setVideoURI(Uri videoURI) {
        src = videoURI;
        videoView.setVideoURI(src);
        videoView.requestFocus();
    }

    public void setVideoInformationVisibility(boolean visible) {
        findViewById(R.id.time_info).setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        handler.removeCallbacks(progressRunnable);
        videoView.stopPlayback();
    }

    private void onVideoPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        // The range starts as the whole clip, cut to the max duration.
        startPosition = 0;
        endPosition = maxDuration > 0 ? Math.min(duration, maxDuration) : duration;
        rangeSeekBarView.setThumbValue(0, 0);
        rangeSeekBarView.setThumbValue(1, endPosition * 100f / duration);
        videoView.seekTo(startPosition);
        setTimeTexts();
        if (onK4LVideoListener != null) {
            onK4LVideoListener.onVideoPrepared();
        }
    }

    private void onSeekThumbs(int index, float value) {
        int position = (int) (duration * value / 100);
        if (index == 0) {
            startPosition = position;
            videoView.seekTo(startPosition);
        } else {
            endPosition = position;
        }
        // A range longer than the max duration pulls the other thumb along.
        if (maxDuration > 0 && endPosition - startPosition > maxDuration) {
            if (index == 0) {
                endPosition = startPosition + maxDuration;
                rangeSeekBarView.setThumbValue(1, endPosition * 100f / duration);
            } else {
                startPosition = endPosition - maxDuration;
                rangeSeekBarView.setThumbValue(0, startPosition * 100f / duration);
            }
        }
        setTimeTexts();
    }

    private void setTimeTexts() {
        textStart.setText(formatTime(startPosition));
        textEnd.setText(formatTime(endPosition));
        textDuration.setText(formatTime(endPosition - startPosition));
    }

    // For example, 75500 ms gives 01:15.
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Reports the playback position while playing, and stops at the end of the range.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int time = videoView.getCurrentPosition();
            for (OnProgressVideoListener listener : progressListeners) {
                listener.updateProgress(time, duration, duration > 0 ? time * 100f / duration : 0);
            }
            if (time >= endPosition) {
                videoView.pause();
                videoView.seekTo(startPosition);
            } else if (videoView.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    private void onSaveClicked() {
        videoView.pause();
        onTrimVideoListener.onTrimStarted();
        File source = new File(src.getPath());
        File target = new File(source.getParentFile(), System.currentTimeMillis() + ".mp4");
        int start = startPosition;
        int end = endPosition;
        new Thread(() -> {
            try {
                trim(source, target, start, end);
                handler.post(() -> onTrimVideoListener.getResult(Uri.fromFile(target)));
            } catch (Exception e) {
                // A half written file is not left behind.
                target.delete();
                handler.post(() -> onTrimVideoListener.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * Writes the samples of [startMs, endMs] of source into target. A track can only begin on a
     * sync sample, so the start moves back to the one before it.
     */
    private static void trim(File source, File target, int startMs, int endMs) throws IOException {
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<>());
        double start = startMs / 1000.0;
        double end = endMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = syncTimeBefore(track, start);
                break;
            }
        }
        for (Track track : tracks) {
            long sample = 0, startSample = 0, endSample = 0;
            double time = 0;
            for (long delta : track.getSampleDurations()) {
                if (time <= start) {
                    startSample = sample;
                }
                if (time < end) {
                    endSample = sample + 1;
                }
                time += (double) delta / track.getTrackMetaData().getTimescale();
                sample++;
            }
            movie.addTrack(new CroppedTrack(track, startSample, endSample));
        }
        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(target)) {
            out.writeContainer(fos.getChannel());
        }
    }

    // Sync sample numbers start at 1.
    private static double syncTimeBefore(Track track, double start) {
        long[] syncSamples = track.getSyncSamples();
        long sample = 1;
        double time = 0, before = 0;
        for (long delta : track.getSampleDurations()) {
            if (time > start) {
                break;
            }
            if (Arrays.binarySearch(syncSamples, sample) >= 0) {
                before = time;
            }
            time += (double) delta / track.getTrackMetaData().getTimescale();
            sample++;
        }
        return before;
    }
}
