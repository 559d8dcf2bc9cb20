package com.valtalio.goalist.filesystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.p;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Lists one directory through FileListLoader and passes clicked items to the host's
 * FileSelectionListener.
 */
public class FileListFragment extends p implements a.k.a.a_2.a_3<List<File>> {
    private FileListAdapter adapter;
    private FileFilter fileFilter;
    private String path;

    public interface FileSelectionListener {
        void onFileSelected(File file);
    }
    private FileSelectionListener callbacks;


    /**
     * The filter is held only in this field; the path goes through the argument Bundle under
     * "PATH".
     */
    @SuppressLint("ValidFragment")
    public FileListFragment(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public static FileListFragment newInstance(String path, FileFilter fileFilter) {
        FileListFragment listFragment = new FileListFragment(fileFilter);
        Bundle data = new Bundle();
        data.putString("PATH", path);
        listFragment.k1(data);
        return listFragment;
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        y1(M(R.string.no_compatible_files_found));
        z1(adapter);
        A1(false);
        B().c(0, null, this);
        super.d0(savedInstanceState);
    }

    @Override
    public void f0(Activity activity) {
        super.f0(activity);
        try {
            // The host must implement FileSelectionListener, or attaching throws a
            // ClassCastException.
            callbacks = (FileSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);
        // Without arguments the list starts at externalStoragePath.
        path = (s()!=null)?s().getString("PATH"):AppUtils.externalStoragePath;
        adapter = new FileListAdapter(m(), path);
    }

    @Override
    public void x1(final ListView listView, View view, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
        if (adapter != null) {
            File file = adapter.getItem(position);
            // The clicked path is kept because the loader is created from this field.
            path = file.getAbsolutePath();
            callbacks.onFileSelected(file);
        }
    }

    @Override
    public a.k.b.b_2<List<File>> f(int id, Bundle args) {
        // The loader captures path and fileFilter at creation; later changes to path do not affect
        // it.
        return new FileListLoader(m(), path, fileFilter);
    }

    @Override
    public void d(a.k.b.b_2<List<File>> loader, List<File> files) {
        adapter.setFiles(files);
        if (Y()) {
            A1(true);
        } else {
            C1(true);
        }
    }

    @Override
    public void h(a.k.b.b_2<List<File>> loader) {
        // Clearing drops the adapter's reference to the loader's list.
        adapter.clearFiles();
    }
}
