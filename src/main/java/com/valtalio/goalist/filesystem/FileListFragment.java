/*
 * Lists one directory and reports taps to the host activity. The directory comes from the "PATH"
 * argument and falls back to the external storage path; the filter comes from the constructor,
 * since newInstance does not put it in the arguments. In onActivityCreated the adapter is
 * attached, the list is hidden and loader 0 is started, which builds a FileListLoader for the path
 * and filter. The loaded list goes into the adapter and the list is shown. A tapped row's File
 * goes to the activity's FileSelectionListener, which the host must implement or onAttach throws.
 */
package com.valtalio.goalist.filesystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class FileListFragment extends ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<File>> {
    private FileListAdapter adapter;
    private FileFilter fileFilter;
    private String path;

    public interface FileSelectionListener {
        void onFileSelected(File file);
    }
    private FileSelectionListener callbacks;


    /**
     * The filter is kept in a field, because the arguments carry only the path.
     */
    @SuppressLint("ValidFragment")
    public FileListFragment(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public FileListFragment() {
    }

    public static FileListFragment newInstance(String path, FileFilter fileFilter) {
        FileListFragment listFragment = new FileListFragment(fileFilter);
        Bundle data = new Bundle();
        data.putString("PATH", path);
        listFragment.setArguments(data);
        return listFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setEmptyText(getString(R.string.no_compatible_files_found));
        setListAdapter(adapter);
        // Keeps the list hidden until onLoadFinished delivers the first result.
        setListShown(false);
        // With id 0 the loader manager reuses a loader it already holds instead of calling
        // onCreateLoader again.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FileSelectionListener fails here with a
            // ClassCastException.
            callbacks = (FileSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which starts the loader that reads this path.
        path = (getArguments()!=null)?getArguments().getString("PATH"):AppUtils.externalStoragePath;
        adapter = new FileListAdapter(getActivity(), path);
    }

    @Override
    public void onListItemClick(final ListView listView, View view, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
        if (adapter != null) {
            File file = adapter.getItem(position);
            // path now names the tapped item, which may be a file and not a directory.
            path = file.getAbsolutePath();
            callbacks.onFileSelected(file);
        }
    }

    @Override
    public androidx.loader.content.Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new FileListLoader(getActivity(), path, fileFilter);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<File>> loader, List<File> files) {
        adapter.setFiles(files);
        // The list appears with animation only when the fragment is resumed.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<File>> loader) {
        // Drops the rows once the loader's data is no longer valid.
        adapter.clearFiles();
    }
}
