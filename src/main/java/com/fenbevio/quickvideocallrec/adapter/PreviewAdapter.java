/*
 * Pages through image files in a ViewPager, giving each page a fresh ImageView that Glide fills
 * from the file. setFiles only swaps the list; the caller must then call notifyDataSetChanged, and
 * because getItemPosition answers POSITION_NONE, every live page is destroyed and rebuilt against
 * the new list.
 */
package com.fenbevio.quickvideocallrec.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class PreviewAdapter extends PagerAdapter {

    private List<File> files;

    public PreviewAdapter(List<File> files) {
        this.files = files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Every page is rebuilt when the list changes, so no page keeps a deleted file's image.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        Glide.with(container.getContext()).load(files.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView that instantiateItem returned for this page.
        container.removeView((ImageView) object);
    }
}
