/*
 * Lists recorded video files, each with a Glide thumbnail, its name and its size in human-readable
 * form. A tap first plays a pop animation on the row and only when it ends hands the file's
 * absolute path to OnVideoClick. setFiles replaces the list and redraws every row. One
 * lastClickTime is shared by all rows, so any tap within a second of the last accepted tap is
 * dropped, on any row.
 */
package com.fenbevio.quickvideocallrec.adapter;

import android.animation.Animator;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.utils.Util;

import java.io.File;
import java.util.List;

public class RecordedAdapter extends RecyclerView.Adapter<RecordedAdapter.RecordedViewHolder> {

    private List<File> files;
    private final OnVideoClick onVideoClick;
    /**
     * Holds the elapsedRealtime of the last accepted tap; starting at 0 lets the first tap
     * through, since time since boot is far past one second.
     */
    private long lastClickTime = 0;

    public RecordedAdapter(List<File> files,OnVideoClick onVideoClick) {
        this.files = files;
        this.onVideoClick = onVideoClick;
    }

    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public RecordedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recorded_row,parent,false));
    }

    @Override
    public void onBindViewHolder(RecordedViewHolder holder, int position) {
        File file = files.get(position);
        // The size is read from disk at each bind, so it reflects the file as it is when the row
        // is shown.
        holder.bind(file.getAbsolutePath(), file.getName(), file.length());
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    protected class RecordedViewHolder extends RecyclerView.ViewHolder{

        ImageView videoThumb;
        TextView videoName, videoSize;

        public RecordedViewHolder(View itemView) {
            super(itemView);
            videoThumb = itemView.findViewById(R.id.video_thumb);
            videoName = itemView.findViewById(R.id.video_name);
            videoSize = itemView.findViewById(R.id.video_size);
            // A TextView runs a marquee only while selected, so this lets a long name scroll when
            // the layout sets marquee ellipsizing.
            videoName.setSelected(true);
        }

        public void bind(String absolutePath, String name, long length) {
            // The placeholder shows while the frame loads, so a recycled row does not keep the
            // previous file's thumbnail.
            Glide.with(itemView.getContext()).load(absolutePath).placeholder(R.drawable.ic_launcher_background).into(videoThumb);
            videoName.setText(name);
            videoSize.setText(Util.bytesToHumanRead(length));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    // Stored only for accepted taps, so ignored taps do not extend the window:
                    // with a tap accepted at 5000 ms, one at 5600 ms gives 600 and is dropped, one
                    // at 6000 ms gives 1000 and passes.
                    lastClickTime = SystemClock.elapsedRealtime();
                    animationPopUp(itemView, absolutePath);
                }
            });
        }
    }

    /**
     * Shrinks the row to 60 percent and springs it back to full size over 300 ms with overshoot;
     * the callback waits for the end so the next screen opens after the pop.
     */
    private void animationPopUp(View v,String path){
        v.setScaleY(0.6f);
        v.setScaleX(0.6f);
        // The scale is set before animate so the animation runs from 0.6 rather than from the
        // row's current size.
        v.animate().scaleY(1f).scaleX(1f).setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onVideoClick.onVideoClick(path);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    /**
     * Receives the absolute path of the tapped video file.
     */
    public interface OnVideoClick{
        void onVideoClick(String path);
    }
}
