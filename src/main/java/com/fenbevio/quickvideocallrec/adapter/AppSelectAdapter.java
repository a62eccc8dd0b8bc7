/*
 * Shows a list of apps, each as an icon and name taken from RecordApp.AppModel, in rows inflated
 * from apps_row, and passes each tap to OnAppClick as the row's adapter position. When fromInstall
 * is set, every row is shrunk to wrap its content with side margins, once when its holder is
 * created. The list is held by reference, so a caller that changes it must notify the adapter
 * itself.
 */
package com.fenbevio.quickvideocallrec.adapter;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.RecordApp;
import com.fenbevio.quickvideocallrec.interfaces.OnAppClick;

import java.util.List;

public class AppSelectAdapter extends RecyclerView.Adapter<AppSelectAdapter.AppSelectViewHolder> {

    private final List<RecordApp.AppModel> list;
    private final OnAppClick onAppClick;
    private final PackageManager packageManager;
    /**
     * Read only in the holder constructor; being final, it gives every row of this adapter the
     * same layout for its whole life.
     */
    private final boolean fromInstall;

    public AppSelectAdapter(List<RecordApp.AppModel> list, PackageManager manager,boolean fromInstall, OnAppClick onAppClick) {
        this.list = list;
        this.onAppClick = onAppClick;
        this.packageManager = manager;
        this.fromInstall = fromInstall;
    }

    @Override
    public AppSelectAdapter.AppSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppSelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_row,parent,false));
    }

    @Override
    public void onBindViewHolder(AppSelectViewHolder holder, int position) {
        // Position indexes the caller's list directly, so that list must not shrink without a
        // matching notify call, or get throws IndexOutOfBoundsException.
        RecordApp.AppModel model = list.get(position);
        holder.bind(model.getIcon(),model.getName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected class AppSelectViewHolder extends RecyclerView.ViewHolder{

        private final ImageView appIcon;
        private final TextView appName;

        public AppSelectViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_thumb);
            appName = itemView.findViewById(R.id.app_name);
            ConstraintLayout layout = itemView.findViewById(R.id.parent_lay);
            // Done at creation, not in bind, so recycled holders keep the adjusted params and
            // nothing is reset per row.
            if(fromInstall){
                // The cast holds only when parent_lay is the row's root view, whose params the
                // RecyclerView made during inflate; a nested view would carry other params and
                // throw ClassCastException.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // getDimension returns pixels as a float and the cast truncates it, so a value of
                // 27.5 px becomes a 27 px margin.
                params.setMarginStart((int) itemView.getContext().getResources().getDimension(R.dimen._10sdp));
                params.setMarginEnd((int) itemView.getContext().getResources().getDimension(R.dimen._10sdp));
                layout.setLayoutParams(params);
            }
        }

        public void bind(Drawable icon, String name) {
            Glide.with(itemView.getContext()).load(icon).into(appIcon);
            appName.setText(name);
            // The position is read at tap time, not bind time, so it stays right after moves; it
            // can be NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener((v)-> onAppClick.onAppClick(getAdapterPosition()));
        }
    }
}
