package com.valtalio.goalist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the icons found for iconNameFilter in rows of three, with each "_valuable" icon on a row
 * of its own. The chosen path is reported to the host's IconPickerListener.
 */
public class IconPickerDialog extends DialogFragment {
	private AlertDialog dialog;
	private String title;
	private String background;
	private String initialValue; // the currently selected icon
	private IconPickerListener listener;
	private String iconNameFilter;
	private Bundle arguments = new Bundle();
	private ScrollView iconsScroll;
	private LinearLayout iconsContainer;
	private ProgressBar loadingProgress;
	private List<String> iconPaths;
	private Map<View,Integer> viewPositions = Collections.synchronizedMap(new HashMap<View,Integer>());
	public volatile Activity activity; // can be set before the dialog is created
	private Context context;
	private int apiLevel;
	
	
	public static interface IconPickerListener {
		void onIconSelected(DialogFragment dialog, String iconUri);
	}
	
	/**
	 * Looks up a drawable by the URI's last path segment. A null URI gives 0, and getIdentifier
	 * also returns 0 when no drawable has that name.
	 */
	public static int getIconResourceId(Context context, Uri iconUri) {
		if (iconUri == null) return 0;
		String iconWithSize = iconUri.getLastPathSegment();
		int resourceId = context.getResources().getIdentifier(iconWithSize, "drawable", context.getPackageName());
		return resourceId;
	}
	
	/**
	 * Rows are built on a new thread, and every addition to iconsContainer is posted to the UI
	 * thread. Loading stops early whenever activity is null.
	 */
	private void loadIcons() {
		final Runnable loadIcons = new Runnable() {
			@Override
			public void run() {
				final Activity host = activity;
				if (host == null) return; // IMPORTANT !!! prevent thread executing in background while dialog is not shown
				host.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						iconsContainer = (LinearLayout)iconsScroll.findViewById(R.id.icons_container);
						loadingProgress = (ProgressBar)iconsScroll.findViewById(R.id.icons_loading_progress);
					}
				});				
				
				iconPaths = AppUtils.findResourcesByPrefix(context, iconNameFilter);
				final int size = iconPaths.size();
				LinearLayout lastRow = null;
				String rowChildPos = "left";
				
				for (int i=0; i<size; i++) {
					final Activity rowHost = activity;
					if (rowHost == null) return;
					// True only for the final icon. It makes a partly filled row hide its empty
					// slots and be added at once.
					boolean lastRowElement = (i==size-1)?true:false;
					final String iconPath = iconPaths.get(i);
					Uri imageUri = Uri.parse(iconPath);
					if (imageUri == null) continue;
					ImageView iconView = null;
					boolean valuableIcon = false;
					// A valuable icon breaks the current row: any unfinished row is added first,
					// and the next normal icon starts a fresh row.
					if (imageUri.getLastPathSegment().contains("_valuable")) {
						// special icons are displayed in a different way
						if (lastRow != null && !rowChildPos.equals("left")) {
							// fill the row before adding valuable icon
							final LinearLayout finalLastRow = lastRow;
							rowHost.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									iconsContainer.addView(finalLastRow);
								}
							});
						}
						// a new row for valuable icon
						lastRow = (LinearLayout)AppUtils.inflateLayout(rowHost, iconsContainer, R.layout.icons_list_row_single_big);
						// A failed inflate ends loading; rows already posted stay shown.
						if (lastRow == null) return;
						iconView = (ImageView)lastRow.findViewById(R.id.icon_middle);
						valuableIcon = true;
						rowChildPos = "left";
					} else {
						// find proper place of icon in the row
						if (rowChildPos.equals("left")) {
							// create new row
							lastRow = (LinearLayout)AppUtils.inflateLayout(rowHost, iconsContainer, R.layout.icons_list_row);
							if (lastRow == null) return;
							iconView = (ImageView)lastRow.findViewById(R.id.icon_left);					
						} else if (rowChildPos.equals("middle")) {
							iconView = (ImageView)lastRow.findViewById(R.id.icon_middle);
						} else {
							iconView = (ImageView)lastRow.findViewById(R.id.icon_right);
						}
						if (rowChildPos.equals("left")) { // if there's only one element in the last row, hide the other children
							if (lastRowElement) {
								lastRow.findViewById(R.id.icon_middle).setVisibility(View.INVISIBLE);
								lastRow.findViewById(R.id.icon_right).setVisibility(View.INVISIBLE);
							}
						} else if (rowChildPos.equals("middle") && lastRowElement) { // hide last child in the row if the row has less children than the regular size
							lastRow.findViewById(R.id.icon_right).setVisibility(View.INVISIBLE);
						}					
					}
					// From GINGERBREAD_MR1 up the image comes from a resource id found by name;
					// below it, the URI is used directly.
					if (apiLevel>=Build.VERSION_CODES.GINGERBREAD_MR1) {
						int sourceResId = getIconResourceId(context, imageUri);
						iconView.setImageResource(sourceResId);
					} else {
						iconView.setImageURI(imageUri);
					}
					// Maps each view to its index in iconPaths so the click handler can recover
					// the path.
					viewPositions.put(iconView, i);
										
					iconView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View icon) {
							dialog.dismiss();
							int position = viewPositions.get(icon);
							String selected = iconPaths.get(position);
							// if the same icon is clicked (already selected) then get out
							if (initialValue!=null && selected.equals(initialValue)) {
								return;
							}
							listener.onIconSelected(IconPickerDialog.this, selected);
						}
					});
					
					final boolean finalLastRowElement = lastRowElement;
					final boolean finalValuableIcon = valuableIcon;
					final String finalRowChildPos = rowChildPos;
					final LinearLayout finalLastRow = lastRow;
					// Uses integer percent, so it stays below 100. For example, i=2 of size=3
					// gives 66.
					final int progress = i*100/size;
					if (activity == null) return;
					rowHost.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// A row is added only when its right slot is filled, it holds the
							// final icon, or it is a valuable row. The progress bar is hidden once
							// the first row is added.
							if (finalRowChildPos.equals("right") || finalLastRowElement || finalValuableIcon) {
								iconsContainer.addView(finalLastRow);
								loadingProgress.setVisibility(View.GONE);
							} else {
								loadingProgress.setProgress(progress);
							}
						}
					});
					// Valuable icons never move the slot position, so the next normal icon still
					// starts at "left".
					if (!valuableIcon) {
						// compute position of icon in row
						if (rowChildPos.equals("left")) {
							rowChildPos = "middle";
						} else if (rowChildPos.equals("middle")) {
							rowChildPos = "right";
						} else {
							rowChildPos = "left";
							lastRow = null; // new row will be created in next loop
						}
					}
				}
			}
		};
		
		
		// launch a background thread to load icons
		Thread thread = new Thread(loadIcons);
		thread.start();
	}
	

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	context = getActivity();
	    if (activity == null) {
	    	activity = getActivity();
	    }
    	apiLevel = Build.VERSION.SDK_INT;
    	// Must run before the background check and before loadIcons, which read background and
    	// iconNameFilter.
    	readArguments();
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        iconsScroll = (ScrollView)LayoutInflater.from(getActivity()).inflate(R.layout.icons_main_container, null);

        // Dark background
        if (background.equals("dark")) {
        	iconsScroll.setBackgroundResource(R.color.black);
        }
    
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(iconsScroll)
	           .setTitle(title)
	           .setNegativeButton(android.R.string.cancel, DialogFactory.createCancelListener());
        
        
        // Loading runs on its own thread, so this method returns before any icon is shown.
        loadIcons();
        
        
        // Create the AlertDialog object and return it
        dialog = builder.create();
        return dialog;
    }
    

    /**
     * Values go into a private Bundle that is read only when the dialog is built, so they must be
     * set before that.
     */
    public void putArgument(String key, String value) {
    	arguments.putString(key, value);
    }


	/**
	 * Missing keys leave title, initialValue and iconNameFilter empty and background "light". Only
	 * "dark" changes the background.
	 */
	public void readArguments() {
    	if (arguments.containsKey("title")) {
    		title = arguments.getString("title");
    	} else {
    		title = "";
    	}
    	if (arguments.containsKey("initialValue")) {
    		initialValue = arguments.getString("initialValue");
    	} else {
    		initialValue = "";
    	}
    	if (arguments.containsKey("iconNameFilter")) {
    		iconNameFilter = arguments.getString("iconNameFilter");
    	} else {
    		iconNameFilter = "";
    	}
    	if (arguments.containsKey("background")) {
    		background = arguments.getString("background");
    	} else {
    		background = "light";
    	}
    }


    @Override
    public void onAttach(Activity activity) {	
        super.onAttach (activity);
        // An activity set beforehand is kept. The host passed here must implement
        // IconPickerListener, or a ClassCastException is thrown.
        if (this.activity == null) {
        	this.activity = activity;
        }
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the IconPickerListener so we can send events to the host
            listener = (IconPickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // stops the background loader once the dialog is gone
        activity = null;
    }

    /**
     * Points the listener at the activity that hosts the dialog now, as after the host was
     * recreated.
     */
    public void reattachCallbacks() {
        if (getActivity() != null) {
            activity = getActivity();
            listener = (IconPickerListener) activity;
        }
    }

}
