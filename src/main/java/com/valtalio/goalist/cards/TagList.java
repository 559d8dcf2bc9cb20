/*
 * Shows every tag from the database as a row that can be selected, and assigns the selection to a
 * value, goal, project or task named in the intent extras; with no such target the list is only
 * browsed. reloadTags reads the tags into a list, and reloadTagViews builds one row per tag and
 * fills maps from row to position and from tag id to row. The click, context menu and toolbar
 * handlers use those maps to find a tag from its row. Creating, renaming and deleting go through
 * FlexibleDialog dialogs whose callbacks dispatch on the dialog tag or reason string. Edit state
 * lives in editingTag, originalTag, editingTagId, editingExisting and contextTag, and resetEdited
 * clears all of it.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.ReminderTarget;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagList extends AppCompatActivity implements FlexibleDialog.Callback, View.OnClickListener {
	
	/**
	 * After onCreate, context and activity both refer to this activity, while appContext is the
	 * application context used to get the database instance.
	 */
	public Context context, appContext;
	public IconSet themeIcons;
	private ThemeHelper viewStyler;
	protected Activity activity;
	/**
	 * looperHandler belongs to the background thread started in onCreate, and its looper is quit
	 * in onDestroy; mainHandler is created on the UI thread in onCreate.
	 */
	protected Handler looperHandler, mainHandler;
	private GoalistDatabase database;
	
	/**
	 * dayListLayout holds the tag rows followed by one add button, and actionBar is the bottom
	 * toolbar that setupActionBar builds inside outerLayout.
	 */
	private LinearLayout dayListLayout, actionBar, outerLayout;
	
	/**
	 * Replaced as a whole by reloadTags; the positions stored in viewPositions are indexes into
	 * the list that the last reloadTagViews read.
	 */
	private List<ReminderItem> tags;
	
	private FlexibleDialog defineDialog, contextMenuDialog;
	
	/**
	 * After a rebuild this holds the current items from tags whose ids matched the earlier
	 * selection.
	 */
	private List<ReminderItem> selectedTags = new ArrayList<ReminderItem>();
	
	/**
	 * editingTag carries the name being edited, and originalTag is the snapshot that
	 * applyNameInput compares the typed name against.
	 */
	private ReminderItem editingTag = null, originalTag = null;
	
	private Bundle intentExtras;
	
	/**
	 * Three lookups filled by reloadTagViews: row view to index in tags, index to row view, and
	 * tag id to row view; each rebuild creates them anew.
	 */
	private Map<View, Integer> viewPositions = new HashMap<View, Integer>();
	private SparseArray<View> tagIdToView, positionToView;
	
	/**
	 * Target ids read from the intent extras, where -1 means absent; they decide getMode and are
	 * copied into every MapTagElement saved by saveSelection.
	 */
	private int valueId = -1;
	private int goalId = -1;
	private int projectId = -1;
	private int taskId = -1;
	private int taskType = -1;

	
	/**
	 * Time in milliseconds of the last rebuild; onStart reloads only when
	 * GoalistDatabase.currentTime() is later than this.
	 */
	private long lastLoadTime = 0;
	
	/**
	 * editingExisting makes onPositive call updateTag instead of addTag, and editingTagId of -1
	 * gives the define dialog its new-tag title.
	 */
	private boolean editingExisting = false;
	private int editingTagId = -1;

	/**
	 * Defaults of 100 and -1 apply unless the extras carry them; both are passed to the navigation
	 * menu setup and to item selection.
	 */
	public byte destination = 100;
	public int destinationId = -1;
	public int themeId;
	
	/**
	 * The more button shows only with exactly one selected tag, because it opens the context menu
	 * for that single row. With 3 selected in add mode, for example, the more button is gone and
	 * the bar shows the assign button with the count 3. In browse mode the assign button is
	 * hidden, since there is no target, and the bar disappears when nothing is selected.
	 */
	private void updateSelectionBar(){
		
		if(selectedTags.size() == 1){
		
			AppUtils.findMoreButton(actionBar).setVisibility(View.VISIBLE);
			
		} else {
			
			AppUtils.findMoreButton(actionBar).setVisibility(View.GONE);
			
		}
		
		if(selectedTags.size() > 0){

			AppUtils.findButton(actionBar).setText(String.format(getString(R.string.tag_assign_selected), selectedTags.size()));
			actionBar.setVisibility(View.VISIBLE);
			
			if(getMode().equals("browse")){
			
				AppUtils.findButton(actionBar).setVisibility(View.GONE);
				
			} else {
				
				AppUtils.findButton(actionBar).setVisibility(View.VISIBLE);
				
			}
			
		} else {
			
			actionBar.setVisibility(View.GONE);
			
		}
		
	}
	
	// Without a target to assign tags to, the list is only browsed.
	private String getMode(){
		
		// A task target needs both an id and a type: taskId 5 with taskType -1 still gives browse,
		// while goalId 2 alone gives add.
		if(valueId == -1 &&
		   goalId == -1 &&
		   projectId == -1 &&
		   (taskId == -1 || taskType == -1)){
		
			return "browse";
			
		}
		
		return "add";
		
	}

	/**
	 * Builds the tag rows on the UI thread through mainHandler, so the selection and the view maps
	 * are only read and changed there.
	 */
	private void reloadTagViews(){
		
		AppUtils.postRunnable(context, mainHandler, new Runnable() {
			
			public void run() {
				
				// New maps mean that rows from an earlier build no longer resolve to tags or
				// positions.
				TagList.this.tagIdToView = new SparseArray<View>();
				TagList.this.positionToView = new SparseArray<View>();
				TagList.this.viewPositions = new HashMap<View, Integer>();
				
				// The selection is kept as copies so it can be restored by id after reloadTags has
				// put new objects into tags; selectedTags is then refilled from the current items.
				List<ReminderItem> previouslySelectedTags = new ArrayList<ReminderItem>();
				
				if(selectedTags.size() > 0){
				
					for(ReminderItem currentTag : selectedTags){
						
						ReminderItem copy = new ReminderItem();
						copy.copyFrom(currentTag);
						previouslySelectedTags.add(copy);
						
					}
					
					selectedTags = new ArrayList<ReminderItem>();
					
				}
								
				final int tagsSize = tags.size();
				
				View tagView;
				ReminderItem currentTag;
				
				for(int x = 0; x < tagsSize; x++){
					
					// If viewStyler is null the rebuild stops here, and the maps and selection
					// hold only the rows built so far.
					if(TagList.this.viewStyler == null){
						
						return;
						
					}
					
					currentTag = tags.get(x);
			        Map<String, View> currentObjects = AppUtils.createTagItemViews(TagList.this.context, TagList.this.themeIcons, TagList.this.viewStyler, TagList.this.dayListLayout, currentTag.getItemName() );
					tagView = (LinearLayout) currentObjects.get("container");

					// The match is by tag id through containsTag. Themes with an id of 10 or
					// higher show selection by changing the color strip's background, and lower
					// themes through the styler.
					if(containsTag(previouslySelectedTags, currentTag)){
						
						selectedTags.add(currentTag);
						
						LinearLayout colorView = (LinearLayout) tagView.findViewById(R.id.tag_color);
						
						if(AppUtils.getThemeId(TagList.this.context) >= 10){
							
							colorView.setBackgroundResource(TagList.this.themeIcons.getIcon(IconSet.BG_SELECTED));
							
						} else {
						
						    TagList.this.viewStyler.applyStyle(TagList.this.context, tagView, "selected", "yellow");
						
						}
						
					}
					
					TagList.this.viewPositions.put(tagView, x);
					TagList.this.positionToView.put(x, tagView);
					TagList.this.tagIdToView.put(currentTag.getItemId(), tagView);
					
					tagView.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							// The position is looked up when the click happens, from the map of
							// the build that made this row.
							onTagClicked(v, TagList.this.viewPositions.get(v));
							
						}
						
					});
					
			        // A long press then reaches onCreateContextMenu, which maps the row back to
			        // its tag through viewPositions.
			        registerForContextMenu(tagView);
			        
			        final int position = x;
			        final View nativeView = tagView;
			        
			        // Each row is inserted at its index in tags, so the layout order follows the
			        // list order that the position maps assume.
			        TagList.this.runOnUiThread(new Runnable(){
			        	
			        	public void run(){
			        		
			        	    // position is copied into a final local for use in the inner runnable.
			        	    AppUtils.addViewAt(TagList.this.dayListLayout, nativeView, position);
			        		
			        	}
			        	
			        });
					
				}
				
				TagList.this.mainHandler.post(new Runnable() {
					
					public void run() {
						
						// The add button is found by id so that repeated rebuilds add it only
						// once; the selection bar is then refreshed to show the restored
						// selection.
						if(TagList.this.dayListLayout.findViewById(AppUtils.getAddButtonId()) == null){
							
							View addButton = AppUtils.getDialogLayout(TagList.this.context, TagList.this.getString(R.string.new_tag));
							addButton.setOnClickListener(new View.OnClickListener(){

								public void onClick(View v) {
									
									// Clearing the edit state first makes the dialog open for a
									// new tag rather than one left over from an edit.
									resetEdited();
									showNewTagDialog();
									
								}
								
							});
							
							TagList.this.dayListLayout.addView(addButton);
							
						}
						
						updateSelectionBar();
						
					}
					
				});
				
				AppUtils.trimChildViewsFromEnd(TagList.this.mainHandler, tagsSize, 1, TagList.this.dayListLayout);
					
				// Recorded for the check in onStart.
				lastLoadTime = System.currentTimeMillis();
				
			}
			
		}, false, true);
		
	}
	
	/**
	 * Each caller follows this with reloadTagViews so that the rows match the new list.
	 */
	private void reloadTags(){
		
		tags = database.getAllTags();
		
	}
	
	/**
	 * reason is the tag given to DialogFactory.createDialog or to the list element, and
	 * backendData is compared with the label text of the button or list item chosen.
	 */
	@Override
	public void onResult(String reason, String action, Object backendData){
        
    	AppUtils.logError("onFlexibleDialogNotif start tag=" + reason + ", action=" + action + ", data=" + backendData);
    	
    	// This reason comes from onNegative. Choosing cancel shows the define dialog again, and
    	// choosing quit drops the edit state.
    	if(reason.equals("quitdefineTag")){
    		
    		if(backendData.equals(getString(android.R.string.cancel))){
    			defineDialog.show(getSupportFragmentManager(), "defineTag");
    		}
    		
    		if(backendData.equals(getString(R.string.quit_without_saving))){
		    	
		    	if(editingTag != null && originalTag != null){
		    	
		    		resetEdited();
		    		
		    	}
    			
    		}
    		
    	}
    	
    	// This confirmation comes from the delete entry of the context menu. A tag in use has its
    	// trackers and mappings removed before the tag itself, and then the list is reloaded and
    	// the edit state cleared.
    	if(reason.equals("deleteTag")){
    		
    		if(contextTag != null){
    		
	    		if(backendData.equals(getString(R.string.remove))){
	    			
	    			// Element 0 of buildUsageInfo is the usage count written as text.
	    			if(Integer.valueOf(buildUsageInfo(contextTag)[0]) > 0){
	    				
	    				database.deleteTrackersUsingTag(contextTag.getItemId());
	    				database.deleteMapTagElementByTagId(contextTag.getItemId());
	    				
	    			}
	    			
	    			database.deleteTag(contextTag.getItemId());
	    			
		    		reloadTags();
		    		reloadTagViews();
		    		
		    		resetEdited();
	    			
	    		}
	    		
    		}
    		
    	}
    	
    	// These are the entries of the list built in onCreateContextMenu, matched by their label
    	// text.
    	if(reason.equals("contextMenuTag")){
    		
    		if(contextTag != null){
    		
	    		if(backendData.equals(getString(R.string.edit))){
					
					startEditTag(contextTag);
					
	    		}
	    		
	    		if(backendData.equals(getString(R.string.delete))){
	    			
    				// An unused tag gets a plain confirmation, while a tag in use gets a warning
    				// followed by the list of its users.
    				String[] usageInfo = buildUsageInfo(contextTag);
    				int usageCount = Integer.valueOf( usageInfo[0] );
    				String details = getString(R.string.sure_to_remove_it);
    				
    				if(usageCount > 0){
    					details = getString(R.string.tag_in_use) + "\n\n" + usageInfo[1];
    				}
    				
	    			DialogFactory.createDialog(context, contextTag.getItemName(), details, getString(android.R.string.cancel), getString(R.string.remove), "deleteTag");
	    			
	    		}
	    		
	    		if(backendData.equals(getString(R.string.details))){

	    			String[] usageInfo = buildUsageInfo(contextTag);
	    			DialogFactory.showOkTitledText(context, contextTag.getItemName(), usageInfo[1]);
	    			
	    		}
	    		
    		}
    		
    	}
    	
    }

	/**
	 * Makes sure both edit items exist. The snapshot is taken only when missing, so after
	 * startEditTag it copies the tag being edited and gives applyNameInput the name before
	 * editing; for a new tag it copies an empty item.
	 */
	public void ensureEditTags(){
		
		if(editingTag == null){
			editingTag = new ReminderItem();
		}
		
		if(originalTag == null){
			originalTag = new ReminderItem();
			originalTag.copyFrom(editingTag);
		}
		
	}
	
	/**
	 * Only the define dialog is handled here. When applyNameInput reports no change from the
	 * original name the method returns without saving. An empty name reopens the dialog with a
	 * message.
	 */
	@Override
	public void onPositive(DialogFragment caller){
		
		final String callerTag = caller.getTag(), nameInfo = getString(R.string.tag_exists);
		
	    String tempStr, toastMessage;
	    
		AppUtils.logError("onFlexibleDialogSubmit dialog tag=" + caller.getTag());
		
	    if(callerTag.equals("defineTag")){
	    	
	    	ensureEditTags();
	    	
	    	if(!applyNameInput()){
	    		
	    		return;
	    		
	    	}
	    	
	    	if(editingTag.getItemName() == null || editingTag.getItemName().equals("")){
	    		
	    		showDefineTagDialog(getString(R.string.name_cannot_be_empty));
	    		
	    		return;
	    		
	    	}
	    	
	    	String[] status;
	    	
	    	if(editingExisting){
	    	
	    	    status = database.updateTag(editingTag);
	    	    
	    	} else {
	    		
	    		status = database.addTag(editingTag);
	    		
	    	}
	    	
	    	tempStr = status[0];
	    	// addTag and updateTag return a status text and a row id, and status[1] is parsed as
	    	// that id.
	    	int insertedId = Integer.valueOf(status[1]);
			
			toastMessage = getString(R.string.error);
			
			// A name-taken status reopens the dialog showing that text, and any other status that
			// is not OK goes to an error dialog. OK with an id of 0 or more clears the edit state
			// and rebuilds the list; OK with -1 leaves everything as it is.
			if(tempStr.equals(nameInfo)){
				
				showDefineTagDialog(nameInfo);
				
			} else if(!tempStr.equals("OK")){
				
				DialogFactory.showOkDialog(context, toastMessage, tempStr, null);
				
			} else if(tempStr.equals("OK") && insertedId > -1){
				
				resetEdited();
				reloadTags();
				reloadTagViews();
				
			}
	    	
	    }	    
	    
	}
	
	public void showNewTagDialog(){

		showDefineTagDialog(null);
		
	}
	
	/**
	 * A new FlexibleDialog is made on each call, so defineDialog always refers to the latest one.
	 * It has a single text input, "tagName", limited to 100 characters and filled with the current
	 * name; applyNameInput reads it back by that id. The title depends on editingTagId.
	 */
	public void showDefineTagDialog(String extraMessage){
		
		defineDialog = new FlexibleDialog(context);
		
		if(editingTag == null){
			
			editingTag = new ReminderItem();
			
		}
		
		if(editingTagId == -1){
			
			defineDialog.setOption("title", getString(R.string.new_tag));
		
		} else {
			
			defineDialog.setOption("title", getString(R.string.edit) + " " + editingTag.getItemName());
			
			if(editingTag == null){
				editingTag = database.getTagById(editingTagId);
			}
		
		}
		
		if(extraMessage != null){
            		    
		    defineDialog.setOption("message", extraMessage);
		    
		}
			
		defineDialog.beginElement();
		defineDialog.setElementId("tagName");
		defineDialog.setMaxLength(100);
		defineDialog.setElementType("textInput");
		defineDialog.setHintText(getString(R.string.edit_name_dialog_hint));
		defineDialog.setInitialValue(editingTag.getItemName());
		
		defineDialog.show(getSupportFragmentManager(), "defineTag");
		
	}
	
	/**
	 * Works on a copy, so the item in tags keeps its name until the save reloads the list. Setting
	 * editingTagId before the dialog opens gives it the edit title.
	 */
	public void startEditTag(ReminderItem tag){
		
		editingTag = new ReminderItem();
		editingTag.copyFrom(tag);
		editingTagId = tag.getItemId();
		editingExisting = true;
		showNewTagDialog();
		
	}
	
	/**
	 * Returns the usage count as text and a readable report. The count is mappings plus trackers:
	 * 2 mappings and 1 tracker give "3" and a report with one line for each named mapping and one
	 * line for the tracker. Mappings with no target or an empty name are left out of the text but
	 * still counted.
	 */
	public String[] buildUsageInfo(ReminderItem tag){

		List<ReminderTarget> tagMaps = database.getTagMappings(tag.getItemId());
		List<GoalSettings> tagGraphs = database.getTrackersByTag(tag.getItemId());
		
		int usageCount = tagMaps.size() + tagGraphs.size();
		
		String usageInfo = String.format(getString(R.string.tag_usage_count), usageCount);
		
		if(usageCount > 0){
			
			ReminderTarget currentMap;
			String currentName, usedAt = "";

			usageInfo += "\n\n" + getString(R.string.tag_used_by);
			
			for(int x = 0; x < tagMaps.size(); x++){
				
				currentMap = tagMaps.get(x);
				
				if(currentMap == null){ continue; }
				
				String targetId[] = currentMap.getTarget();
				
				if(targetId == null || targetId.length < 1){ continue; }
				
				currentName = AppUtils.getFullName(database, targetId);
				
				if(currentName == null || currentName.equals("")){ continue; }
				
				// The first element of the target names its kind, and an unknown kind gets an
				// empty label.
				if(targetId[0].equals("value")){
					usedAt = getString(R.string.nav_value);
				} else if(targetId[0].equals("goal")){
					usedAt = getString(R.string.nav_goal);
				} else if(targetId[0].equals("project")){
					usedAt = getString(R.string.nav_project);
				} else if(targetId[0].equals("task")){
					usedAt = getString(R.string.nav_task);
				} else {
					usedAt = "";
				}
								
				usageInfo += "\n - " + usedAt + ": " + currentName;
				
			}
			
			for(GoalSettings graph : tagGraphs){
				
				usageInfo += "\n - " + getString(R.string.graph) + ": " + GoalSettings.getGoalName(database, graph.getPriority());
				
			}
			
		}
				
		String result[] = {"" + usageCount, usageInfo};
		
		return result;
		
	}
	
	/**
	 * Compares by item id, so copies made in reloadTagViews match the newly loaded items; an empty
	 * list gives false.
	 */
	public boolean containsTag(List<ReminderItem> list, ReminderItem tag){
		
		for(ReminderItem currentTag : list){
			
			if(currentTag.getItemId() == tag.getItemId()){
				
				return true;
				
			}
			
		}
		
		return false;
		
	}
		
	protected void onTagClicked(View tagView, int position){

	    AppUtils.logError("listElementClickAction start");
    
        // Clicks on a position past the end of tags, or before any load, are ignored.
        if(tags == null || tags.size() - 1 < position){
        	
    		return;
    		
    	}
		
    	ReminderItem currentTag = tags.get(position);
        LinearLayout colorView = (LinearLayout) tagView.findViewById(R.id.tag_color);
        
		if(selectedTags.contains(currentTag)){
			
			AppUtils.logError("listElementClickAction deselecting");
			
			if(AppUtils.getThemeId(context) >= 10){
                
				colorView.setBackgroundResource(themeIcons.getIcon(IconSet.BG_DESELECTED));
				
            } else {
            	
			    viewStyler.applyStyle(context, tagView, "deselected", "yellow");
			    
            }
			
			selectedTags.remove(currentTag);
			
		} else {
			
			// Browse mode keeps at most one tag. With A selected, a click on B restyles A's row as
			// deselected and drops A, and B becomes the only entry.
			if(getMode().equals("browse") && selectedTags.size() > 0){
				
				AppUtils.logError("listElementClickAction deselecting in browse mode");
				
				View previouslySelectedView = tagIdToView.get(selectedTags.get(0).getItemId());
				
	            if(AppUtils.getThemeId(context) >= 10){
	                
	            	LinearLayout v = (LinearLayout) previouslySelectedView.findViewById(R.id.tag_color);
					
					v.setBackgroundResource(themeIcons.getIcon(IconSet.BG_DESELECTED));
					
	            } else {
	            	
				    viewStyler.applyStyle(context, previouslySelectedView, "deselected", "yellow");
				    
	            }
				
	            selectedTags.remove(currentTag);
	            selectedTags.remove(0);
				
			}
			
            if(AppUtils.getThemeId(context) >= 10){
                
            	colorView.setBackgroundResource(themeIcons.getIcon(IconSet.BG_SELECTED));
				
            } else {
            	
			    viewStyler.applyStyle(context, tagView, "selected", "yellow");
			    
            }
			
			selectedTags.add(currentTag);
			
		}
		
		updateSelectionBar();
		
	}
	
	/**
	 * Returns true only when the text in "tagName" differs from the original name, where a null
	 * name counts as empty. For example, an original of "Work" with "Work" typed gives false and
	 * leaves editingTag untouched. originalTag must not be null, which is why both callers run
	 * ensureEditTags first.
	 */
	public boolean applyNameInput(){
        
		if(defineDialog == null){
			return false;
		}
		
		boolean didChange = false;
    	
		String defineName = "";
		String nameBeforeEdit = "";
		
		if(originalTag.getItemName() != null){
			nameBeforeEdit = originalTag.getItemName();
		}
		
		defineName = defineDialog.getTextValue("tagName");
		
		if(!defineName.equals(nameBeforeEdit)){

			didChange = true;
			
			editingTag.setItemName(defineName);
			
		}
		
		return didChange;
		
	}
	
    /**
     * Canceling with unchanged input drops the edit state without asking. Otherwise a confirmation
     * opens with the reason "quitdefineTag", which onResult handles.
     */
    @Override
    public void onNegative(DialogFragment caller){
		
		String callerTag = caller.getTag();
		
		AppUtils.logError("onFlexibleDialogCancel dialog tag=" + caller.getTag());
		
	    if(callerTag.equals("defineTag")){
	    	
	    	String exitMessage = getString(R.string.exit_without_saving_confirm_dialog_msg);
	    	boolean noChanges = false;
	    	
	    	ensureEditTags();
	    	
	    	if(callerTag.equals("defineTag")){
	    		
	    		noChanges = !applyNameInput();
	    		
	    	}
	    	
	    	
	    	if(noChanges){
	    		
				AppUtils.logError("No changes, returning");
				
				resetEdited();
	    		
	    	} else {
	    		
	    	    DialogFactory.createDialog(context, null, exitMessage, getString(android.R.string.cancel), getString(R.string.quit_without_saving), "quit" + callerTag);
	    	
	    	}
	    	
	    }
		
	}
	
    @Override
    public void onBackPressed() {
		
		// Back closes an open navigation drawer first, and only leaves the activity when no drawer
		// is open.
		DrawerLayout mFlexibleLayout = (DrawerLayout) TagList.this.findViewById(R.id.drawer);
		
		if (mFlexibleLayout != null && mFlexibleLayout.isDrawerOpen(Gravity.START)) {
			
			mFlexibleLayout.closeDrawer(Gravity.START);
			
		} else {
		
		    super.onBackPressed();
		
		}
		
	}

    @Override
    public void onClick(View v) {
		
		// The more button opens the context menu for the row of the single selected tag, which
		// leads to onCreateContextMenu. A failed lookup is logged and opens nothing.
		if(v.getId() == AppUtils.getBtnMoreId()){
			
			if(selectedTags.size() == 1){
				
				View clickedView = null;
				
				try {
					
					clickedView = tagIdToView.get(selectedTags.get(0).getItemId());
					
				} catch (Exception e){
					
					AppUtils.logMessage(context, "e", "onClick: failed to get tagView", null);
					clickedView = null;
					
				}
			
			    if(clickedView != null){
			    	
			        openContextMenu(clickedView);
				
			    }
					
			}
			
		}
		
		// The action button saves the selection and closes the activity.
		if(v.getId() == AppUtils.getButtonTextId()){
			
			saveSelection();
			
		}
		
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		activity = this;
		context = activity;
		
		// The theme is applied first, because the styler and icon set are chosen by the theme id
		// it returns.
		themeId = AppUtils.applyThemeToActivity(this);
		
		viewStyler = ThemeHelper.getInstance(context, themeId);
		themeIcons = IconSet.forTheme(context, themeId);
		
		// Background looper, quit in onDestroy.
		Thread looperThread = new Thread(new Runnable(){
			
			public void run(){
		    	
				try {
					
					Looper.prepare();
			    	looperHandler = new Handler();
			    	Looper.loop();
			    	
				} catch (Throwable e) {
					
					AppUtils.logMessage(context, "e", "NonUI looper error:", e);
					
				}
				
			}
			
		});
		
		looperThread.start();
		
		// mainHandler has to exist before setupActionBar, since createBottomToolbar receives it.
		mainHandler = new Handler();
		
		setContentView(R.layout.tag_list);
		
		outerLayout = (LinearLayout) findViewById(R.id.outer);
		
		dayListLayout = (LinearLayout) findViewById(R.id.day_list_main_linear_layout);
		setupActionBar();
		
		intentExtras = getIntent().getExtras();
		
		// Without extras the defaults stay, so all target ids are -1 and the list opens in browse
		// mode.
		if(intentExtras != null){

			destination = intentExtras.getByte("destination", (byte) 100);
			destinationId = intentExtras.getInt("destinationId", -1);
			
			valueId = intentExtras.getInt("valueId", -1);
			goalId = intentExtras.getInt("goalId", -1);
			projectId = intentExtras.getInt("projectId", -1);
			taskId = intentExtras.getInt("taskId", -1);
			taskType = intentExtras.getInt("taskType", -1);
			
		}
		
		AppUtils.showGoalMenuDialog(context, getSupportActionBar(), themeIcons, destination, destinationId);
		
	}
    
    /**
     * The tag the menu was opened for: set in onCreateContextMenu, read by onResult and cleared by
     * resetEdited.
     */
    private ReminderItem contextTag;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	// Only views of exactly the LinearLayout class are accepted. A view missing from
    	// viewPositions fails to unbox, and that exception is caught so no menu opens.
    	if(!v.getClass().equals(LinearLayout.class)){
    	    	
	    	return;
	    	
    	}
    	
    	try {
    		
    	    contextTag = tags.get( viewPositions.get(v) );
    	    
	    	if(contextTag == null){
	    		
	    		return;
	    		
	    	}
    	
    	} catch(Exception e){
    		
    		return;
    		
    	}
    	
        contextMenuDialog = new FlexibleDialog(context);
        contextMenuDialog.setOption("title", contextTag.getItemName());
    	contextMenuDialog.setOption("__FD_container_no_padding", "__FD_true");
    	contextMenuDialog.setOption("__FD_leftButton", "__FD_hide");
    	contextMenuDialog.setOption("__FD_rightButton", "__FD_hide");
	    // Menu items are edit, delete and details in that order; onResult tells them apart by
	    // these label texts.
	    contextMenuDialog.addElement("listDialog", "contextMenuTag");
	    contextMenuDialog.addListItem("contextMenuTag", R.string.edit, themeIcons.getIcon(IconSet.ICON_EDIT));
		contextMenuDialog.addSeparator("contextMenuTag");
	    contextMenuDialog.addListItem("contextMenuTag", R.string.delete, themeIcons.getIcon(IconSet.ICON_DELETE));
	    contextMenuDialog.addSeparator("contextMenuTag");
	    contextMenuDialog.addListItem("contextMenuTag", R.string.details, themeIcons.getIcon(IconSet.ICON_DETAILS));
    	contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
      
		AppUtils.setupMenu(context, menu);

		// This item is recognised in onOptionsItemSelected by its title text.
		menu.add(R.string.new_tag)
		.setIcon(themeIcons.getIcon(IconSet.ICON_ADD));
    	
    	return true;
    	
	}
    
    @Override
    @TargetApi(18)
	protected void onDestroy(){
    	
    	// quitSafely exists only from API 18, so earlier versions quit at once.
    	if(Build.VERSION.SDK_INT < 18){
    		
    		looperHandler.getLooper().quit();
    		
    	} else {
    		
    		looperHandler.getLooper().quitSafely();
    		
    	}
    	
    	super.onDestroy();
    	
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		String choice = (String) item.getTitle();
    	
		// Navigation items are handled first, and any other item besides new tag is consumed
		// without effect.
		if(AppUtils.onNavigationItemSelected(context, item, destination, destinationId)){ return true; }
		
		if(choice.equals(getString(R.string.new_tag))){
			
			resetEdited();
			showNewTagDialog();
			
		}
		
		return true;
		
	}
	
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	// Gets the database again if it was never fetched or has been closed.
    	if(database == null || !database.isDatabaseOpen()){
			
			database = GoalistDatabase.getInstance(appContext);
			
		}
    	
    }
    
    @Override
	protected void onStart() {
    	
    	// When the screen has changed, the main screen is opened and this activity finishes.
    	if(AppUtils.hasScreenChanged(this, themeId)){
			
			AppUtils.openMain(context);
			finish();
			
		}
    	
		super.onStart();
		AppUtils.reportActivityStart2(context);
		
		if(database == null || !database.isDatabaseOpen()){
			
			database = GoalistDatabase.getInstance(appContext);
			
		}
		
		// Rebuilds only when the database clock is past the last load, so returning without
		// changes keeps the current rows and selection.
		if(GoalistDatabase.currentTime() > lastLoadTime){
			
	    	reloadTags();
	    	reloadTagViews();
	    	
		}

	}

	@Override
	protected void onStop() {
		
		AppUtils.reportActivityStop2(context);
		super.onStop();
		
	}
	
	/**
	 * Clears the context tag as well, so a later result for the context menu or delete finds no
	 * tag and does nothing.
	 */
	public void resetEdited(){
	    		
		AppUtils.logError("resetEdited");

		editingTagId = -1;
		originalTag = null;
		contextTag = null;
		editingTag = null;
		editingExisting = false;
	}
	
	/**
	 * One MapTagElement is reused and only its tag id changes per selected tag. With goalId 7 and
	 * tags a and b selected, it stores (goal 7, tag a) and then (goal 7, tag b). The activity
	 * finishes whether or not anything was saved.
	 */
	public void saveSelection(){
		
		int selectionCount = selectedTags.size();
		
		if(selectionCount > 0){
		
			MapTagElement mte = new MapTagElement();
			
			mte.setValueId(valueId);
			mte.setGoalId(goalId);
			mte.setProjectId(projectId);
			mte.setTaskId(taskId);
			mte.setTaskType(taskType);
			
			for(int x = 0; x < selectionCount; x++){
				
				mte.setTagId(selectedTags.get(x).getItemId());
				database.addMapTagElement(mte, true);
				
			}
			
		}
		
		finish();
		
	}
	
	public void setupActionBar(){
		
		actionBar = AppUtils.createBottomToolbar(context, mainHandler, outerLayout, true, false, false, true, false, false, true);
		
		// The more button and the action button both route to onClick, which tells them apart by
		// view id.
		View btnMore = AppUtils.findMoreButton(actionBar);
		btnMore.setOnClickListener(this);
		View actionButton = AppUtils.findButton(actionBar);
		actionButton.setOnClickListener(this);
		
	}

}
