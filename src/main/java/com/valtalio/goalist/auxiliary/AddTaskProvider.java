/*
 * Answers task-search queries by normalising the last path segment of the query Uri and handing it
 * to GoalistDatabase.searchTasks, together with an icon name and three include flags. The icon
 * name follows the app theme: onCreate picks it once, and query picks it again whenever the theme
 * id has changed. update is the only way to change the include flags, and they stay set for later
 * queries on this provider instance. insert, delete and getType do nothing.
 */
package com.valtalio.goalist.auxiliary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;

public class AddTaskProvider extends ContentProvider {

	public Context mContext;
	public GoalistDatabase mDb;
	public boolean includeTaskSets = true;
	public boolean includeCategories = true;
	public boolean includeNewTask = true;
	public String mIconName;
	public int mThemeId;
	public IconSet theme;
	
	public AddTaskProvider() {
		
	}
	
	/**
	 * Theme ids of 10 or more use the "ic_plus_grey_s" drawable instead of "ic_context_add". The
	 * theme id is stored so that query can tell when the theme has changed.
	 */
	public void refreshIcon() {
		int themeId = AppUtils.getThemeId(mContext);
		IconSet iconSet = IconSet.forTheme(mContext, themeId);
		String iconName = AppUtils.findDrawablePath(mContext, iconSet, "ic_context_add");
		if (themeId >= 10) {
			iconName = AppUtils.findDrawablePath(mContext, iconSet, "ic_plus_grey_s");
		}
		theme = iconSet;
		mIconName = iconName;
		mThemeId = themeId;

	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		mContext = getContext();
		mDb = GoalistDatabase.getInstance(mContext);
		refreshIcon();
		
		Ops.startOpsService(mContext);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		/* We keep the icon up to date with the current theme. */
		if (this.mThemeId != AppUtils.getThemeId(mContext)) {
			refreshIcon();
		}
		
		String searchTerm = uri.getLastPathSegment();
		if (searchTerm != null) {
			// Runs of whitespace and of the characters - + ; . , : become one space. For example,
			// " Buy-milk,  now " becomes "buy milk now".
			searchTerm = searchTerm.trim().toLowerCase().replaceAll("[\\s\\-\\+\\;\\.\\,\\:]+", " ");
		}

		return mDb.searchTasks(searchTerm, mIconName, includeTaskSets, includeCategories, includeNewTask);

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only keys that are present change a flag. The result is always 0.
		if (values != null) {
			if (values.containsKey("includeTaskSets")) {
				this.includeTaskSets = values.getAsBoolean("includeTaskSets");
			} 
			if (values.containsKey("includeCategories")) {
				this.includeCategories = values.getAsBoolean("includeCategories");
			}
			if (values.containsKey("includeNewTask")) {
				this.includeNewTask = values.getAsBoolean("includeNewTask");
			}

		}
		
		return 0;
	}	
	

}
