/*
 * Shows a list of files as rows with the file name and a folder or file icon. When row 0 is the
 * parent of currentPath, as FileListLoader puts it there, it is shown as the "folder up" entry
 * instead.
 */
package com.valtalio.goalist.filesystem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<File> files = new ArrayList<File>();
	private String currentPath;
	
	public FileListAdapter(Context context, String currentPath) {
		inflater = LayoutInflater.from(context);
		this.currentPath = currentPath;
		IconSet.forTheme(context, AppUtils.getThemeId(context));
	}

	public void clearFiles() {
		files.clear();
		notifyDataSetChanged();
	}

	@Override
	public File getItem(int position) {
		if (files.size()<position) return null;
		return files.get(position);
	}

	public void setFiles(List<File> files) {
		// Keeps the given list itself, not a copy, and redraws the rows.
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		if (view==null) {
			// A new row is inflated only when the list has no recycled view to reuse.
			view = inflater.inflate(R.layout.file, container, false);
		}
		// bind the data to the row
		TextView textView = (TextView) view.findViewById(R.id.file_name);
		File file = getItem(position);
		if (file==null) {
			AppUtils.logWithTag("e", "file is null");
			return view;
		}
		// Only row 0 is checked, e.g. with currentPath /sdcard/Music a row 0 of /sdcard is shown
		// as folder up.
		boolean folderUp = (position==0)?file.getAbsolutePath().equals((new File(currentPath)).getParent()):false;
		if (folderUp) { // custom item: going to parent
			textView.setText(R.string.folder_up);
		} else {
			textView.setText(file.getName());
			final int iconRes = file.isDirectory()?R.drawable.ic_folder:R.drawable.ic_file;
			textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0); // WARNING this method could be applied only to TextView
		}
		return view;
	}
}
