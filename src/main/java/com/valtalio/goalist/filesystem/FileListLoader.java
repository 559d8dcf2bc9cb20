package com.valtalio.goalist.filesystem;

import android.content.Context;
import android.os.FileObserver;

import com.valtalio.goalist.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the contents of a directory.
 */
public class FileListLoader extends androidx.loader.content.AsyncTaskLoader<List<File>> {
    private String path;
    private FileFilter fileFilter;
    private FileObserver observer;
    private List<File> cachedFiles;

    public FileListLoader(Context context, String path, FileFilter fileFilter) {
        super(context);
        this.path = path;
        this.fileFilter = fileFilter;
    }

    @Override
    public void deliverResult(List<File> newFiles) {
        if (isReset()) {
            stopObserving(newFiles);
            return;
        }
        List<File> oldFiles = cachedFiles;
        cachedFiles = newFiles;
        if (isStarted()) {
            super.deliverResult(newFiles);
        }
        // At this point we can release the resources associated with 'oldFiles' if needed
        // (now that we know that we don't need them anymore)
        if (oldFiles != null && oldFiles != newFiles) {
            stopObserving(oldFiles);
        }
    }

    @Override
    public List<File> loadInBackground() {
        List<File> files = new ArrayList<>();
        File dir = new File(path);
        
        // add a folder_up item
        if (!path.equals(AppUtils.externalStoragePath)) {
            files.add(dir.getParentFile());
        }

        // populate the returned items
        File[] directories = dir.listFiles(FileUtils.directoryFilter);
        if (directories != null) {
            Arrays.sort(directories, FileUtils.nameComparator);
            for (File file : directories) {
                files.add(file);
            }
        }

        File[] compatibleFiles = dir.listFiles(fileFilter);
        if (compatibleFiles != null) {
            Arrays.sort(compatibleFiles, FileUtils.nameComparator);
            for (File file : compatibleFiles) {
                files.add(file);
            }
        }

        return files;
    }

    @Override
    public void onCanceled(List<File> files) {
        super.onCanceled(files);
        stopObserving(files);
    }

    @Override
    protected void onReset() {
        // onStopLoading() runs first; then the cache and the observer are dropped.
        onStopLoading();
        if (cachedFiles != null) {
            stopObserving(cachedFiles);
            cachedFiles = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once. A new load runs only if takeContentChanged() or nothing is cached.
        if (cachedFiles != null) {
            deliverResult(cachedFiles);
        }
        // One observer per loader, created lazily. stopObserving clears it, so the next start
        // creates a fresh one.
        if (observer == null) {
            observer = new FileObserver(path, FileObserver.MODIFY | FileObserver.MOVED_FROM |
                    FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE |
                    FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
                @Override
                public void onEvent(int event, String path) {
                    onContentChanged();
                }
            };
        }
        observer.startWatching();
        if (takeContentChanged() || cachedFiles == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * The single observer is stopped only when the loader is reset: an old or cancelled list is
     * released while the directory stays watched.
     */
    protected void stopObserving(List<File> files) {
        if (observer != null && (isReset() || (files != null && files == cachedFiles))) {
            observer.stopWatching();
            observer = null;
        }
    }
}
