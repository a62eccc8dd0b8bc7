package com.fenbevio.quickvideocallrec.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.quickvideocallrec.R;
import com.fenbevio.quickvideocallrec.activity.PreviewActivity;
import com.fenbevio.quickvideocallrec.adapter.RecordedAdapter;
import com.fenbevio.quickvideocallrec.utils.BounceEdgeEffect;
import com.fenbevio.quickvideocallrec.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the .mp4 files in one folder under public Downloads, newest first. Tapping an item opens
 * PreviewActivity for that file.
 */
public class RecordedVideoFragment extends Fragment {


    private static final String ARG_PATH = "param1";
    private static final String ARG_PARAM2 = "param2";


    private final List<File> list = new ArrayList<>();
    private RecordedAdapter adapter;
    private String path;


    /**
     * path is the folder name relative to public Downloads. onCreate reads it back from the
     * arguments.
     */
    public static RecordedVideoFragment newInstance(String path) {
        RecordedVideoFragment fragment = new RecordedVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            path = getArguments().getString(ARG_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recorded_video, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recorded_recycle);
        // The callback's value is passed to PreviewActivity as the "path" extra.
        adapter = new RecordedAdapter(list, s -> {
            Intent i = new Intent(requireContext(), PreviewActivity.class);
            i.putExtra(Util.Constants.PATH, s);
            startActivity(i);
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setEdgeEffectFactory(new BounceEdgeEffect(false));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared before each rescan so that coming back to this screen rebuilds it
        // instead of appending duplicates.
        list.clear();
        getFiles(path);
        adapter.setFiles(list);
    }

    /**
     * The list stays empty when the folder is missing, unreadable (listFiles returns null) or
     * empty. Any exception is printed and swallowed, keeping whatever files were already added.
     */
    private void getFiles(String path) {
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
            if (file.exists()) {
                File[] videoFiles = file.listFiles();
                if (videoFiles != null && videoFiles.length > 0) {

                    // Sorts by lastModified, descending. Files with equal times return 0, and
                    // because Arrays.sort on objects is stable they keep their listing order.
                    Arrays.sort(videoFiles, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {

                            if (o1.lastModified() > o2.lastModified()) {
                                Log.e("Check", "compare: If");
                                return -1;
                            } else if (o1.lastModified() < o2.lastModified()) {
                                Log.e("Check", "compare: Else If");
                                return +1;
                            } else {
                                Log.e("Check", "compare: Else");
                                return 0;
                            }
                        }
                    });

                    // Filtering happens after sorting, so the order is preserved. The suffix check
                    // is case-sensitive, so only names ending exactly in ".mp4" are kept.
                    for (File videoFile : videoFiles) {
                        if (videoFile.getName().endsWith(".mp4"))
                            list.add(videoFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
