/*
 * Shows screenshot files as Glide-loaded thumbnails in rows inflated from shots_row. A tap passes
 * the row's adapter position and the tapped thumbnail view to OnImageClick. One lastClickTime is
 * shared by all rows, so a tap within a second of the last accepted one is dropped wherever it
 * lands. setFiles replaces the list and redraws every row.
 */
package com.fenbevio.quickvideocallrec.adapter;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenbevio.quickvideocallrec.R;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenViewHolder> {

    private List<File> files;
    private final OnImageClick onImageClick;
    /**
     * Shared by all rows; 0 lets the first tap through, since elapsedRealtime counts from boot.
     */
    private long lastClickTime = 0;

    public ScreenshotAdapter(List<File> files, OnImageClick onImageClick) {
        this.files = files;
        this.onImageClick = onImageClick;
    }

    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public ScreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScreenViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shots_row,parent,false));
    }

    @Override
    public void onBindViewHolder(ScreenViewHolder holder, int position) {
        holder.bind(files.get(position).getAbsolutePath());
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    protected class ScreenViewHolder extends RecyclerView.ViewHolder {

        ShapeableImageView thumb;

        public ScreenViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.screenshot_thumb);
        }

        public void bind(String absolutePath) {
            Glide.with(itemView.getContext()).load(absolutePath).into(thumb);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    // Updated only for accepted taps, so a tap at 800 ms after the last one is
                    // dropped without restarting the one-second window.
                    lastClickTime = SystemClock.elapsedRealtime();
                    // The position is read at tap time and can be NO_POSITION (-1) during removal;
                    // the view passed is the exact thumbnail that was tapped.
                    onImageClick.onImageClick(getAdapterPosition(), thumb);
                }
            });
        }
    }

    public interface OnImageClick{
        /**
         * The position indexes the list last given to this adapter.
         */
        void onImageClick(int position, View thumb);
    }
}
