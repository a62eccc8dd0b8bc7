/*
 * Shows apps given only as package names, looking up each label and icon from PackageManager when
 * a row is bound into apps_row. A tap goes to OnAppClick and a long press to OnHold, both with the
 * row's adapter position. A package that can no longer be found shows its package name and a blank
 * icon. setList swaps the list without notifying, so the caller must call a notify method
 * afterwards.
 */
package com.fenbevio.quickvideocallrec.adapter;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.interfaces.OnAppClick;

import java.util.List;

public class SelectAppAdapter extends RecyclerView.Adapter<SelectAppAdapter.SelectAppViewHolder> {

    /**
     * Each row's position in this list is the index passed to both callbacks.
     */
    private List<String> list;
    private final PackageManager packageManager;
    private final OnAppClick onAppClick;
    private final OnHold onHold;

    public SelectAppAdapter(List<String> list, PackageManager packageManager,  OnAppClick onAppClick, OnHold onHold) {
        this.list = list;
        this.packageManager = packageManager;
        this.onAppClick = onAppClick;
        this.onHold = onHold;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    @Override
    public SelectAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectAppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_row,parent,false));
    }

    @Override
    public void onBindViewHolder(SelectAppViewHolder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected class SelectAppViewHolder extends RecyclerView.ViewHolder{

        ImageView imageView;
        TextView appName;

        public SelectAppViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.app_thumb);
            appName = itemView.findViewById(R.id.app_name);
            // Selected so a long app name can scroll when the layout sets marquee ellipsizing.
            appName.setSelected(true);
        }

        public void bind(String packageName) {
            try {
                // Flags of 0 ask for no extra metadata; this throws NameNotFoundException when the
                // package is not installed.
                ApplicationInfo info = packageManager.getApplicationInfo(packageName,0);
                // toString also takes a styled label.
                String name = packageManager.getApplicationLabel(info).toString();
                appName.setText(name);
                // loadIcon falls back to the system default icon when the app has none.
                Drawable icon = info.loadIcon(packageManager);
                Glide.with(itemView.getContext()).load(icon).into(imageView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An app gone since the list was made shows its package name, not a recycled row's.
                appName.setText(packageName);
                // Clearing cancels any pending load and blanks the image, so the row does not keep
                // a recycled app's icon.
                Glide.with(itemView.getContext()).clear(imageView);
            }
            // Set after the try so that rows for missing packages still respond to taps and long
            // presses.
            itemView.setOnClickListener(view -> {
                onAppClick.onAppClick(getAdapterPosition());
            });
            itemView.setOnLongClickListener(view -> {
                onHold.onHold(getAdapterPosition());
                // Returning true consumes the long press, so no click fires after it.
                return true;
            });
        }
    }

    /**
     * Called on a long press with the row's adapter position.
     */
    public interface OnHold{
        void onHold(int position);
    }
}
