/*
 * Shows one GoalProgress record, called the value here, and lets the user create or edit it
 * together with its goals, tags and notes. onCreate starts a background thread with its own
 * looper. populateGoals and populateTags run their database queries and row building on that
 * thread and queue each view change onto the UI thread. Every edit goes through a FlexibleDialog,
 * whose answers come back through onPositive, onNegative and onResult. backupValue keeps a
 * snapshot in originalValue, which is used to detect changes and to undo them. Expander states,
 * dialogs and the scroll position are saved in onSaveInstanceState and read back in onCreate and
 * onRestoreInstanceState.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.IconPickerDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the name, the colour strip, goal rows and notes. It is also the
 * FlexibleDialog callback for dialog buttons and list choices, and the icon picker listener for
 * icon choices.
 */
public class ValueCard extends AppCompatActivity implements OnClickListener, FlexibleDialog.Callback, IconPickerDialog.IconPickerListener {
	/**
	 * The application context is used for the database instance and today's date key; activity is
	 * this same activity, used as the context for helper calls.
	 */
	public Context appContext;
	public Context activity;
	/**
	 * Returned by applyThemeToActivity; values of 10 or more make showIconDialog use the
	 * "s_ic_cat_" filter and a light background.
	 */
	public int themeId;
	public IconSet iconSet;
	/**
	 * The define dialog shown most recently; applyValueChanges reads its inputs, so it must exist
	 * before a "defineValue" answer arrives.
	 */
	private FlexibleDialog defineValueDialog;
	private ViewGroup rootView;
	/**
	 * Created on the main thread in onCreate, so its posts run on the UI thread.
	 */
	protected Handler uiHandler;
	public LinearLayout outerLayout;
	private List<ReminderItem> tags;
	private ThemeHelper selectionStyler;
	/**
	 * Assigned on the background thread only after Looper.prepare, so it is set some time after
	 * onCreate starts that thread.
	 */
	protected Handler looperHandler;
	private List<ChecklistEntry> goals;

	/**
	 * Stays -1 until an id comes from the intent extras or from the first successful insert in
	 * onPositive.
	 */
	private int valueId = -1;
	/**
	 * Chooses the dialog title, update versus insert, and whether cancelling an unchanged define
	 * dialog closes the screen.
	 */
	private boolean editingValue = false;	
	/**
	 * Set to System.currentTimeMillis() at the end of a goal load; onStart and the goals expander
	 * compare it with the current time and with the Ops change times.
	 */
	private long goalsRefreshedAt = 0;
	/**
	 * Set at the end of each tag load and compared in the same way by onStart and the tags
	 * expander.
	 */
	private long tagsRefreshedAt = 0;
	/**
	 * Both fields are read from the intent extras in onCreate, defaulting to -1 and 100, and are
	 * passed to the menu and navigation helpers.
	 */
	public int destinationId = -1;		
	public byte destination = 100;
		
	private FlexibleDialog editNotesDialog;
	/**
	 * Only notesExpanded has an initializer. onCreate overwrites all three from the saved state:
	 * goals default to true, while tags and notes default to false when absent.
	 */
	private boolean tagsExpanded, goalsExpanded, notesExpanded = true;
	private Bundle intentExtras;	

	/**
	 * The record being edited; dialog input is written into it before it is saved.
	 */
	private GoalProgress value;	
	/**
	 * A snapshot taken by backupValue before dialog input is applied. It is null when no edit is
	 * pending, and it is cleared after a save or an undo.
	 */
	private GoalProgress originalValue;

	private TextView valueNameView;
	private TextView notesView;
	private LinearLayout valueNameContainer;
	private LinearLayout colorCodeView;
	private LinearLayout goalsContainer;
	public ScrollView scrollView;
	private LinearLayout tagsContainer;
	
	private LinearLayout tagsOuterContainer;
	private LinearLayout goalsOuterContainer;
	private LinearLayout notesOuterContainer;
	/**
	 * Both the tag container and its name view map to the same index and item, so a lookup works
	 * from either view.
	 */
	private Map<View,Integer> tagPositions = new HashMap<View,Integer>();
	private Map<View,ReminderItem> tagItems = new HashMap<View,ReminderItem>();
	private FlexibleDialog contextMenuDialog;
	/**
	 * Set by onCreateContextMenu and read when the goal menu or the delete confirmation answers in
	 * onResult.
	 */
	private ChecklistEntry selectedGoal;
	private SparseArray<View> tagViews;
	private ReminderItem selectedTag;
	/**
	 * Rebuilt on every goal load: index to row view, and row or inner view back to index.
	 */
	private SparseArray<View> goalItemViews;
	private Map<View,Integer> goalItemPositions;
	private GoalistDatabase database;
	
	/**
	 * Queues one runner on the background handler. It reads goals from the database, including
	 * archived ones when Conf.isArchivedShown is true. It builds one row per goal and queues the
	 * view changes onto the UI thread. Calls made from a background thread with runOnUiThread, and
	 * calls made with uiHandler.post, both land on the main looper. The clear, each row and the
	 * final button therefore appear in the order they were queued.
	 */
	private void populateGoals(){
		Runnable runner = new Runnable(){
			public void run() {
				AppUtils.logWithTag("e", "populateGoalsList");
				if(Conf.isArchivedShown(activity)){
					goals = database.getGoalsByValueId(valueId);
				} else {
					goals = database.getUnarchivedGoalsForValue(valueId);
				}
				int sz = goals.size();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						goalsContainer.removeAllViews();
					}
				});
				goalItemViews = new SparseArray<View>();
				goalItemPositions = new HashMap<View,Integer>();
				ChecklistEntry goal;				
				Category card;
				TextView nameField;
				LinearLayout innerLayout;
				// Computed once per load and used as the key for every goal state written in the
				// loop below.
				String todayKey = DateTimeUtils.getTodayKey(appContext);
				for(int i = 0; i<sz; i++){
					goal =  goals.get(i);
					final LinearLayout goalItem =  (LinearLayout) AppUtils.inflateLayout(ValueCard.this,goalsContainer, R.layout.goal_item);
					card = new Category();

					// A goal with a category shows its stored link. Otherwise a graph card is
					// built, saved for today, and the goal and plan are marked changed so other
					// screens see the new state.
					if(goal.getCategory() != null){
						card = goal.getLink();
					} else {
						card = AppUtils.buildGraphCard(activity, goal.getSequence(), 7, 0, true, false);
						if(card != null){
							database.setGoalState(goal.getSequence(), card.serialize(), todayKey);
							Ops.markGoalChanged(activity,"GoalCard checkTracker");
							Ops.markPlanChanged(activity,"ValueCard.populateGoalsList");
						}
					}
					Dashboard.setGoalStateIcon(activity, goalItem, card, goal.getSequence());
					innerLayout = (LinearLayout) goalItem.findViewById(R.id.goal_item_inner);					
					selectionStyler.applyState(activity, goalItem, "deselected", value.getColor());
					nameField = (TextView) goalItem.findViewById(R.id.goal_item_name);

					nameField.setText(AppUtils.getGoalTitle(activity,goal));
					TextView notesView = (TextView) goalItem.findViewById(R.id.notes);
					if(!AppUtils.isBlank(goal.getNotes())){
						notesView.setText(goal.getNotes());
						notesView.setVisibility(View.VISIBLE);
					}else{
						notesView.setVisibility(View.GONE);
					}
					// Both the whole row and its inner layout map to index i; only the inner
					// layout gets the click listener and the context menu.
					goalItemPositions.put(goalItem, i);
					goalItemViews.put(i, goalItem);
					goalItemPositions.put(innerLayout,i);
					innerLayout.setOnClickListener(ValueCard.this);
					registerForContextMenu(innerLayout);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							goalsContainer.addView(goalItem);
						}
					});
				}
				// Added after every goal row, so the "new goal" entry always ends the list.
				final View newGoalButton = AppUtils.getDialogLayout(activity, getString(R.string.new_goal));
				newGoalButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						addGoal();
					}
				});
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						goalsContainer.addView(newGoalButton);
					}
				});				
				// Stamped after every row has been queued, not when the rows are drawn.
				goalsRefreshedAt = System.currentTimeMillis();
				// Only logs when the database is no longer open; nothing is stopped here.
				runOnUiThread(new Runnable(){
					public void run() {
						if(database!=null &&  database.isDatabaseOpen()){
						} else{
							AppUtils.logWithTag("e", "lost DB connection, interrupting");
						}
					}
				});				
			}
		};
		// The runner is handed to AppUtils.postRunnable together with the background handler
		// rather than being run here.
		AppUtils.postRunnable(activity, looperHandler, runner, false, false);
	}
		
	/**
	 * Same pattern as populateGoals, for the tags attached to this value. A closed database stops
	 * the runner after the clear has been queued, which leaves the container empty.
	 */
	private void populateTags(){		
		Runnable populateTagsRunnable = new Runnable(){
			public void run() {
				runOnUiThread(new Runnable(){
					public void run() {
						tagsContainer.removeAllViews();
					}
				});
				if(database != null && database.isDatabaseOpen()){					
				} else{
					AppUtils.logWithTag("e", "lost DB connection, interrupting");
					return;
				}		
				// Tags are requested with the owner kind "value" and this valueId.
				tags = database.getTagsFor("value", valueId, -1);
				tagItems = new HashMap<View,ReminderItem>();
				tagViews = new SparseArray<View>();
				int sz= tags.size();
				ReminderItem item;
				for (int i = 0; i< sz; i++){
					item = tags.get(i);
					// This local map shadows the tagViews field, so the field is reached below
					// through ValueCard.this.
					Map<String,View> tagViews = AppUtils.createTagItemViews(activity, iconSet, selectionStyler, tagsContainer, item.getItemName());
					final LinearLayout tagContainer = (LinearLayout) tagViews.get("container");					
					tagPositions.put(tagContainer, i);
					ValueCard.this.tagViews.put(i,tagContainer);
					tagPositions.put(tagViews.get("name"), i);
					tagItems.put(tagContainer, item);
					tagItems.put(tagViews.get("name"), item);
					// The container and the name view both get context menus; onCreateContextMenu
					// only acts on the container id.
					registerForContextMenu(tagContainer);
					registerForContextMenu(tagViews.get("name"));
					runOnUiThread(new Runnable(){
						public void run() {
							tagsContainer.addView(tagContainer);
						}
					});					
				}
				final View newTagButton =AppUtils.getDialogLayout(activity,getString(R.string.new_tag));
				newTagButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						openTagList();
					}
				});
				uiHandler.post(new Runnable(){
					public void run() {
						tagsContainer.addView(newTagButton);						
					}
				});				
				tagsRefreshedAt = System.currentTimeMillis();				
			}
		};
		AppUtils.postRunnable(activity, looperHandler, populateTagsRunnable, false, false);
	}
	
	/**
	 * Builds the tags expander only when Modules reports the tags module as available. When it
	 * returns early, tagsOuterContainer stays unset here, and onCreate assigns tagsContainer
	 * itself afterwards.
	 */
	private void setupTags(){
		if(!Modules.isModuleAvailable(activity, R.integer.mod_tags_id, 300)){
			return;
		}
		tagsOuterContainer = (LinearLayout) findViewById(R.id.tags_outer_container);		
		tagsContainer = (LinearLayout) tagsOuterContainer.findViewById(R.id.tags_container);
		
		int title = R.string.tags_header_text;
		int kToggleKindTags = 10;
		LinearLayout expanderLayout = AppUtils.createExpanderLayout( activity, iconSet, getString(title),  tagsExpanded, kToggleKindTags, true);		
		// The header goes in at index 0, so it sits above the container that it shows and hides.
		tagsOuterContainer.addView(expanderLayout,0);
		if(tagsExpanded){
			tagsContainer.setVisibility(View.VISIBLE);
		}else{
			tagsContainer.setVisibility(View.GONE);				
		}			
		final ImageView arrow = AppUtils.findExpanderUpDownIcon(expanderLayout);
		final OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {
				tagsExpanded = !tagsExpanded;
				AppUtils.refreshGoalView(activity, iconSet, tagsExpanded, tagsContainer, arrow);
				// Reloads on expand only once a value is loaded and time has moved past the last
				// refresh.
				if(tagsExpanded && value != null){
					if(GoalistDatabase.currentTime() > tagsRefreshedAt){
						populateTags();
					}
				}
				if(tagsExpanded){
					AppUtils.scrollToViewTop(scrollView, tagsOuterContainer,uiHandler);
				}				
			}
		};
		View innerLayout = AppUtils.findExpanderInnerView(expanderLayout);
		innerLayout.setOnClickListener(listener);		
	}	
		
	/**
	 * Passing -1 makes openGoal leave out the goalId extra, so the goal screen opens without an
	 * existing goal.
	 */
	public void addGoal() {
		openGoal(-1);		
	}
	
	public void openTagList(){
		Intent intent = new Intent (this, TagList.class);		
		intent.putExtra("valueId", valueId);
		// The tag list is not kept in the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	/**
	 * Takes a copy only when no snapshot exists. Repeated calls during one edit therefore keep the
	 * state from before the first change.
	 */
	public void backupValue(){		
		if(originalValue==null){			
			originalValue = new GoalProgress();
			originalValue.copyFrom(value);
		}		
	}
		
	public void showDefineValue() {
		showDefineValueDialog(null,null);
	}
	
	public void showDefineValueError(String errorText) {
		showDefineValueDialog(null,errorText);
	}
	
	/**
	 * The dialog has four parts: a name input tagged valueName, an importance spinner, a colour
	 * spinner and an icon image. The message and error are added only when they are non-null.
	 */
	public void showDefineValueDialog(String message,String error) {
		defineValueDialog = new FlexibleDialog(activity);
		int titleId;
		if(editingValue){
			titleId = R.string.value_card_edit_value_dialog_title;
		} else {
			titleId = R.string.value_card_add_value_dialog_title;
		}

		defineValueDialog.putArgument("title", getString(titleId));
		if(message!=null){
			defineValueDialog.putArgument("message", message);
		}
		if(error!=null){
			defineValueDialog.putArgument("error", error);
		}				
		defineValueDialog.newElement();			
		defineValueDialog.setIntro(getString(R.string.value_card_add_value_dialog_name_intro));
		defineValueDialog.setTag("valueName");
		// Dialog id 100 marks the define dialog; the notes dialog uses 101.
		defineValueDialog.setDialogId(100);
		defineValueDialog.setElementType("textInput");
		defineValueDialog.setCursorEnd();
		defineValueDialog.requestFocus();
		defineValueDialog.setHintText(getString(R.string.value_card_add_value_dialog_hint));
		if(value!=null){
			defineValueDialog.setInitialValue(value.getLabel());
		}
		defineValueDialog.addElement("SPACER_MINI", "spacer");
		defineValueDialog.putInt("height", 24);

		defineValueDialog.addElement("labelSpinner", "importance");
		// The spinner lists "1" to "100", and its position is the threshold minus one. For
		// example, a threshold of 5 selects position 4, and applyValueChanges turns position 4
		// back into 5.
		String[] items = new String[100];
		for (int i = 1; i <= 100; i++) {
			items[i - 1] = "" + i;
		}		
		defineValueDialog.setList(items);		
		defineValueDialog.setTextValue(getString(R.string.importance) + ":");
		defineValueDialog.setSelection(value.getThreshold() - 1);		

		defineValueDialog.addElement("SPACER_MINI", "spacer");
		defineValueDialog.putInt("height", 24);
		defineValueDialog.newElement();			
		
		defineValueDialog.setTag("colorSpinner");				
		defineValueDialog.setElementType("colorSpinner");
		if(value!=null){
			if(value.getColor()!=null){
				defineValueDialog.setInitialValue(value.getColor());
			}
		}
		// The icon: a tap opens the icon picker, whose choice comes back to onIconSelected.
		defineValueDialog.addElement("image", "image");
		// Shows the saved icon when the value has one, otherwise the theme's customise icon.
		if(value!=null && value.getTag()!=null){
			defineValueDialog.putString3("src", value.getTag());
		} else {
			defineValueDialog.putInt("drawable", iconSet.getIcon(IconSet.CUSTOMIZE_ICON));
		}
		defineValueDialog.setItemClickListener(new OnClickListener(){
			public void onClick(View v) {
				showIconDialog();
			}
		});
		defineValueDialog.show(getSupportFragmentManager(), "defineValue");					
	}
	
	public void showIconDialog() {
		IconPickerDialog iconDialog = new IconPickerDialog();
		iconDialog.putArgument("title", getString(R.string.icon));
		// For example, a themeId of 12 gives the "s_ic_cat_" filter and a light background, while
		// a themeId of 3 gives "ic_cat_" and a dark one.
		iconDialog.putArgument("iconNameFilter", (themeId>=10 ? "s_ic_cat_" : "ic_cat_"));
		iconDialog.putArgument("background", (themeId>=10 ? "light" : "dark"));
		if(value!=null && value.getTag()!=null){
			iconDialog.putArgument("initialValue", value.getTag());
		}
		iconDialog.show(getSupportFragmentManager(), "editIcon");
	}

	public void confirmDeleteGoal(ChecklistEntry goal){
		String message = getString(R.string.sure_to_remove_goal);
		String title = AppUtils.getGoalTitle(activity, goal);
		// The action "deleteGoal" and the text of the button pressed come back to onResult.
		DialogFactory.createDialog(activity, title, message,	getString(android.R.string.cancel), getString(R.string.remove), "deleteGoal");
	}
	
	public void confirmDeleteValue() {
		String message = getString(R.string.sure_to_remove_value);
		String title = AppUtils.getItemTitle(activity, value,"");
		DialogFactory.createDialog(activity, title, message,	getString(android.R.string.cancel), getString(R.string.remove), "deleteValue");
	}
	
	/**
	 * The goal screen always gets parentValueId; it gets goalId only for ids of 0 or more. The
	 * navigation extras this screen received are copied across so the goal screen can navigate
	 * back the same way.
	 */
	public void openGoal(int goalId)
    {    	
    	Intent intent2 = new Intent(this, GoalCard.class);
    	intent2.putExtra("parentValueId", valueId);
    	if(goalId >= 0){
    		intent2.putExtra("goalId", goalId);
    	}    	
		AppUtils.copyNavigationExtras(intent2,intentExtras);
    	startActivity(intent2);
    }
	
	/**
	 * The notes dialog has a single text input tagged "notes" and dialog id 101; it starts with
	 * the current notes when there are any.
	 */
	public void showEditNotesDialog(){
		editNotesDialog = new FlexibleDialog(activity);
		int titleId = R.string.edit_notes_dialog_title;
		editNotesDialog.putArgument("title", getString(titleId));
		editNotesDialog.newElement();
		editNotesDialog.setTag("notes");
		editNotesDialog.setDialogId(101);
		editNotesDialog.setElementType("textInput");
		editNotesDialog.setHintText(getString(R.string.edit_notes_dialog_hint));
		if(value!=null){
			if(value.getNotes()!=null){
				editNotesDialog.setInitialValue(value.getNotes());
			}
		}
		editNotesDialog.show(getSupportFragmentManager(), "editNotes");

	}

	public void reshowDefineValue() {
		showDefineValue();
	}
	
	/**
	 * Compares the dialog input with originalValue, so backupValue must have run first. Each field
	 * that differs is written into value, and the method returns whether any field changed. A null
	 * original label counts as "". For example, an original of "Health" with threshold 3, and
	 * input "Health" at position 4, changes only the threshold, to 5, and returns true.
	 */
	public boolean applyValueChanges() {
		String t0 = (originalValue.getLabel() != null) ? originalValue.getLabel() : "";
		String c0 = originalValue.getColor();
		int r0 = originalValue.getThreshold();
		boolean hasChanges = false;
		String t1 = defineValueDialog.getTrimmedText("valueName");
		String c1 = defineValueDialog.getSpinnerSelectedText("colorSpinner");
		int pos = defineValueDialog.getSpinnerPosition("importance");
		int r1 = pos + 1; 
		if((t1 != null) && !t1.equals(t0)) {
			value.setLabel(t1);
			hasChanges = true;
		}
		if((c1 != null) && !c1.equals(c0)) {			
			value.setColorName(c1);
			hasChanges = true;
		}
		if(r1 != r0) {			
			value.setThreshold(r1);
			hasChanges = true;
		}
		return hasChanges;
	}
	
	/**
	 * A null original note counts as "". An empty input on a value with no notes therefore reports
	 * no change.
	 */
	public boolean applyNotesChanges(){
		String n0 = (originalValue.getNotes() != null) ? originalValue.getNotes() : "";
		boolean hasChanges = false;
		String n1 = editNotesDialog.getTrimmedText("notes");
		if(!n1.equals(n0)){
			value.setNotes(n1);
			hasChanges = true;			
		}		
		return hasChanges;
	}
	
	/**
	 * Builds the notes expander like the tags one, but toggles notesView directly and never
	 * reloads from the database.
	 */
	public void setupNotes() {
		notesOuterContainer = (LinearLayout) findViewById(R.id.notes_outer_container);
		notesView = (TextView) findViewById(R.id.notes);
		notesView.setOnClickListener(this);
		int title = R.string.notes;
		int kToggleKindNotes = 10;
		LinearLayout expanderLayout = AppUtils.createExpanderLayout( activity, iconSet, getString(title),  notesExpanded, kToggleKindNotes, true);		
		notesOuterContainer.addView(expanderLayout,0);
		if(notesExpanded){
			notesView.setVisibility(View.VISIBLE);
		}else{
			notesView.setVisibility(View.GONE);				
		}			
		final ImageView arrow = AppUtils.findExpanderUpDownIcon(expanderLayout);
		final OnClickListener notesListener = new OnClickListener(){
			public void onClick(View v) {
				notesExpanded = !notesExpanded;
				AppUtils.refreshGoalView(activity, iconSet, notesExpanded,notesView, arrow);
				if(notesExpanded){
					AppUtils.scrollToViewTop(scrollView, notesOuterContainer,uiHandler);
				}
			}
		};
		View innerLayout = AppUtils.findExpanderInnerView(expanderLayout);
		innerLayout.setOnClickListener(notesListener);
	}
	
	/**
	 * Dispatches on the action string. The context holds the text of the chosen button or list
	 * item and is compared with localised strings. The "quit"-prefixed actions come from
	 * onNegative.
	 */
	@Override
	public void onResult(String action, String data, Object context) {
		int quitWithoutSaving = R.string.quit_without_saving;
		AppUtils.logError("onFlexibleDialogNotif start");
		if (action.equals("quitdefineValue")) {
			// Cancel reopens the dialog. The dialog is filled from value, which already holds the
			// edits that onNegative applied, so the user continues where they left off.
			if (context.equals(getString(android.R.string.cancel))) {
				showDefineValue();
			}
			// Restores value from the snapshot and drops the snapshot. A value that was never
			// stored also closes the screen.
			if (context.equals(getString(quitWithoutSaving))) {
				if (this.value != null && this.originalValue != null) {
					this.value.copyFrom(this.originalValue);
					this.originalValue = null;
					if (!this.editingValue) {
						this.finish();
					}
				}
			}
		}		
		if (action.equals("quiteditNotes")) {
			if (context.equals(getString(android.R.string.cancel))) {
				showEditNotesDialog();
			}
			if (context.equals(getString(quitWithoutSaving)) && this.value != null && this.originalValue != null) {
				this.value.copyFrom(this.originalValue);
				this.originalValue = null;
			}
		}		
		if (action.equals("deleteValue")) {
			// Removes the value by passing it to database.archiveValue, then closes the screen.
			if ((this.value != null) && context.equals(getString(R.string.remove))) {
				database.archiveValue(this.value);
				this.finish();
			}
		}
		if (action.equals("deleteGoal")) {
			if (selectedGoal != null && context.equals(getString(R.string.remove))) {
            	// After archiving, the selection is cleared and the goal list is rebuilt.
            	database.archiveGoal(selectedGoal);
            	selectedGoal = null;
            	populateGoals();
            }
		}
		// Edit opens the goal screen for the selected goal; Delete asks for confirmation first,
		// through confirmDeleteGoal.
		if (action.equals("contextMenuGoal")) {
			if(selectedGoal != null){				
				if (context.equals(getString(R.string.edit))) {
					if(selectedGoal != null){
						openGoal(selectedGoal.getSequence());
					}
	            }
				if (context.equals(getString(R.string.delete))) {	            	
					if(selectedGoal != null){
						confirmDeleteGoal(selectedGoal);
					}
	            }

			}						
		}
		if (action.equals("contextMenuTag")) {
			if(selectedTag != null && context.equals(getString(R.string.remove))) {				
				// Remove is carried out through AppUtils.addTimeSlot with this valueId and -1 for
				// the remaining arguments; the selection is then cleared and the tags are
				// reloaded.
				AppUtils.addTimeSlot(database, selectedTag, valueId, -1,-1,-1,-1);
				selectedTag = null;
				populateTags();
			}			
		}		
	}

	@Override
	public void onPositive(DialogFragment dialog) {
		// Takes the snapshot first so that applyValueChanges or applyNotesChanges has an original
		// to compare against.
		backupValue();
		// The database answers with this same localised text when the name is taken, so it is used
		// both for matching the answer and as the error shown.
		String defineValueDialogTag = getString(R.string.value_exists);

		if (dialog.getTag().equals("defineValue")) {
			boolean changed = applyValueChanges();

			// Nothing changed: a value that was never stored closes the screen, and an existing
			// one simply keeps the dialog's dismissal.
			if (!changed) {
				if (!this.editingValue) {
					this.finish();
				}
				return;
			}

			// An empty name reopens the dialog with an error. The snapshot is kept, so the next
			// attempt still compares with the state from before the edit.
			if((value.getLabel()==null)||value.getLabel().equals("")){
				this.showDefineValueError(getString(R.string.name_cannot_be_empty));
				return;				
			}
			
			String[] returnedValues;
			// Both calls return a pair of strings: a result text, where "OK" means success, and
			// the id as text.
			if(this.editingValue){
				returnedValues = database.updateValue(value, true);
				AppUtils.sendAnalyticsEvent(activity, "Editing elements", "Value edited", "Value edited");
			} else {
				returnedValues = database.getStringsFor(value);
				AppUtils.sendAnalyticsEvent(activity, "Creating elements", "Value created", "Value created");
			}
			String result = returnedValues[0];
			int id = Integer.valueOf(returnedValues[1]);
			String errorTitle = getString(R.string.error);
			
			if (result.equals(defineValueDialogTag)){
				showDefineValueError(defineValueDialogTag);
			} else {
				if(!result.equals("OK")) {
					DialogFactory.showOkDialog(activity, errorTitle,result, null);					
				} else {
					if((result.equals("OK")) && (id > -1)) {
						originalValue = null;
						// The first save of a new value switches the screen to edit mode. The id
						// is stored in the field, in the intent (so a recreated activity loads it)
						// and in the value itself.
						if(!editingValue) {
							editingValue = true;
							valueId = id;
							getIntent().putExtra("valueId", id);
							value.setGoalId(id);
						}
						valueNameView.setText(AppUtils.getItemTitle(activity,value,"short"));
					}
				}
			}
			// The header is restyled and the goals are reloaded whatever the save result was.
			selectionStyler.applyColorState(activity, valueNameContainer, value.getColor(),"deselected");
			populateGoals();
		}
		// Saves the notes only when they changed, and shows a placeholder for empty notes. The
		// snapshot is dropped in either case.
		if ("editNotes".equals(dialog.getTag())) {
			boolean changed = applyNotesChanges();
			if (changed) {
				database.updateValue(value, false);
				if(value.getNotes().equals("")){
					notesView.setText(getString(R.string.nothing_yet));
				} else {
					notesView.setText(value.getNotes());
					if(notesExpanded){
						AppUtils.scrollToViewTop(scrollView, notesOuterContainer,uiHandler);
					}
				}
			}
			originalValue = null;
		}
	}

	/**
	 * Acts only on the "editIcon" picker. A new icon is written to the database at once, without
	 * waiting for the define dialog's confirm button, and the dialog's preview image is updated.
	 */
	@Override
	public void onIconSelected(DialogFragment dialog, String result) {
		if("editIcon".equals(dialog.getTag())){
			final String currentIcon;
			if(value!=null && value.getTag()!=null){
				currentIcon =  value.getTag();
			} else {
				currentIcon = null;
			}
			if(result!=null && !result.equals(currentIcon)){
				value.setTag(result);
				database.updateValue(value, false);
				if(defineValueDialog != null){
					defineValueDialog.loadImage("image",result);
				}
			}		
		}		
	}
	
	/**
	 * Applies the dialog input into value only to find out whether anything changed. With no
	 * changes, cancelling the define dialog of an unsaved value closes the screen. Otherwise a
	 * confirmation opens with the action "quitdefineValue" or "quiteditNotes", and onResult then
	 * either restores the snapshot or reopens the dialog.
	 */
	@Override
	public void onNegative(DialogFragment dialog) {
		String m = getString(R.string.exit_without_saving_confirm_dialog_msg);
		String dialogTag = dialog.getTag();
		backupValue();		
		boolean changed = false;

		if (dialogTag.equals("defineValue")) {
			selectionStyler.applyColorState(activity, valueNameContainer, value.getColor(),"deselected");
			changed = applyValueChanges();					
		} 
		
		if (dialogTag.equals("editNotes")) {
			changed = applyNotesChanges();					
		} 
		
		if (!changed) {
			AppUtils.logError("No changes, returning");
			if(dialogTag.equals("defineValue") && !this.editingValue){
				this.finish();
			}			
			return;
		}		
		DialogFactory.createDialog(activity, null, m, getString(android.R.string.cancel), getString(R.string.quit_without_saving), "quit"+dialogTag);				
	}

	/**
	 * An open navigation drawer is closed first; only a second back press leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer);
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * A tap on the name or the colour strip highlights the header and reopens the define dialog. A
	 * tap on a goal row opens that goal, and a tap on the notes opens the notes editor.
	 */
	@Override
	public void onClick(View v) {
		AppUtils.logError("onClick start");
		if (v == null){
			return;
		}
		if (v.getId() == R.id.value_card_value_name || v.getId() == R.id.value_card_color_code) {
			selectionStyler.applyColorState(activity, valueNameContainer,value.getColor(),"selected");
			reshowDefineValue();
			return;
		}
		if(goalItemPositions==null){
			return;
		}
		if(v.getId() == R.id.goal_item_inner){
			// The row index comes from the map filled by populateGoals and is checked against the
			// current goal list before use.
			int position = goalItemPositions.get(v);
			if(position<0 || position>=goals.size()){
				return;
			}
			ChecklistEntry goal =  goals.get(position);
			openGoal(goal.getSequence());
			return;
			} 
		if (v.getId() == R.id.notes) {			  
			showEditNotesDialog();  
			return;
		} 		 
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty bundle replaces a null saved state, so the getBoolean calls below fall back to
		// their defaults.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		appContext=getApplicationContext();
		activity = this;
		AppUtils.logError("ValueCard onCreate");
		themeId = AppUtils.applyThemeToActivity(this);
		
		this.selectionStyler = ThemeHelper.getInstance(activity,themeId);		
		this.iconSet = IconSet.forTheme(activity,themeId);

		// background thread with its own looper
		new Thread( new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					looperHandler = new Handler();
					Looper.loop();
				}catch(Throwable error){
					AppUtils.logMessage(activity, "e", "NonUI looper error:", error);
				}
			}
		}).start();

		this.uiHandler = new Handler();
		setContentView(R.layout.value_card);

		this.outerLayout =  (LinearLayout) findViewById(R.id.outer);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		rootView = (ViewGroup) getWindow().getDecorView().getParent();
		if(this.database == null || !this.database.isDatabaseOpen()){			
			this.database = GoalistDatabase.getInstance(appContext);
		}
		Bundle bundle = getIntent().getExtras();
		this.intentExtras = bundle;
		if(bundle!=null){
			// The defaults are 100 and -1 when the extras exist but lack these keys.
			this.destination = bundle.getByte("destination",(byte) 100);
			this.destinationId = bundle.getInt("destinationId",-1);
		}		
		AppUtils.showGoalMenuDialog(activity,getSupportActionBar(),iconSet,this.destination, this.destinationId);

		// Goals default to expanded, while tags and notes default to collapsed, when nothing was
		// saved.
		goalsExpanded = savedInstanceState.getBoolean("mGoalsExpanded",true);		
		tagsExpanded = savedInstanceState.getBoolean("mTagsExpanded");
		notesExpanded = savedInstanceState.getBoolean("mNotesExpanded");
		valueNameView = (TextView) findViewById(R.id.value_card_value_name);
		valueNameContainer = (LinearLayout) findViewById(R.id.value_card_name_outer_container);
		colorCodeView = (LinearLayout) findViewById(R.id.value_card_color_code);

		setupTags();
		
		goalsOuterContainer = (LinearLayout) findViewById(R.id.goals_outer_container);		
		goalsContainer = (LinearLayout) goalsOuterContainer.findViewById(R.id.goals_container);
		int title = R.string.goals;
		int kToggleKindGoals = 10;
		LinearLayout expanderLayout = AppUtils.createExpanderLayout( activity, iconSet, getString(title),  goalsExpanded, kToggleKindGoals, false);
		goalsOuterContainer.addView(expanderLayout,0);
		if(goalsExpanded){
			goalsContainer.setVisibility(View.VISIBLE);
		}else{
			goalsContainer.setVisibility(View.GONE);				
		}		
		final ImageView arrow = AppUtils.findExpanderUpDownIcon(expanderLayout);
		final OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {
				goalsExpanded = !goalsExpanded;
				AppUtils.refreshGoalView(activity, iconSet, goalsExpanded, goalsContainer, arrow);
				if(goalsExpanded && value != null){
					if(GoalistDatabase.currentTime() > goalsRefreshedAt){
						populateGoals();
					}
				}
				if(goalsExpanded){
					AppUtils.scrollToViewTop(scrollView, goalsOuterContainer,uiHandler);
				}				
			}
		};
		View innerLayout = AppUtils.findExpanderInnerView(expanderLayout);
		innerLayout.setOnClickListener(listener);		
		// Looked up again here, so tagsContainer is set even when setupTags returned early.
		tagsContainer = (LinearLayout) findViewById(R.id.tags_container);

		colorCodeView.setOnClickListener(this);
		valueNameView.setOnClickListener(this);
		// A valueId extra loads that value. If it is found, the screen enters edit mode and shows
		// the value's title and colour.
		if (this.intentExtras != null && this.intentExtras.containsKey("valueId")) {
			int id = this.intentExtras.getInt("valueId");
			this.valueId = id;
			this.value = this.database.getValueById(id);
			if (this.value != null) {
				this.editingValue = true;
				valueNameView.setText(AppUtils.getItemTitle(activity,this.value,"short"));
				selectionStyler.applyColorState(activity, valueNameContainer, value.getColor(),"deselected");
			}
		}
		
		setupNotes();
		// Without a stored value, a blank GoalProgress is created so that the dialogs and click
		// handlers always have an object to work with.
		if(value == null){
			value = new GoalProgress();
		} else {
			if(value.getNotes() != null && !value.getNotes().equals("")){
				notesView.setText(value.getNotes());
			}			
		}
		String action1 = getIntent().getAction();
		// The define dialog opens at once for the "edit" action, or when there is no valueId to
		// show.
		if ((action1 != null && action1.equals("edit")) || this.valueId < 0) {
			showDefineValue();
		}
		// The bottom toolbar is created only when ads are enabled.
		if(AppUtils.isAdsEnabled(activity)){
			LinearLayout toolbarLayout = AppUtils.createBottomToolbar(activity, uiHandler, outerLayout, true, false, false, false, false, false, false);
			toolbarLayout.setVisibility(View.VISIBLE);
		}	
	}	

	/**
	 * Only views whose class is exactly LinearLayout are handled. Instead of filling the system
	 * ContextMenu, a FlexibleDialog list is shown, and the chosen item comes back to onResult as
	 * "contextMenuGoal" or "contextMenuTag".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		if(!v.getClass().equals(LinearLayout.class)){
			return;
		}
		if(v.getId() == R.id.goal_item_inner){
			int position;
			// A missing mapping or a stale index throws here, and the method then returns without
			// showing a menu.
			try {
				position = goalItemPositions.get(v);
				selectedGoal = goals.get(position);
			} catch (Exception e1) {
				return;
			}
			if(selectedGoal == null){
				return;
			}
			contextMenuDialog = new FlexibleDialog(activity);
			contextMenuDialog.putArgument("title", AppUtils.getGoalTitle(activity,selectedGoal));
			contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
			contextMenuDialog.addElement("listDialog","contextMenuGoal");			
			contextMenuDialog.addListItem("contextMenuGoal",R.string.edit,iconSet.getIcon(IconSet.ICON_EDIT));
			contextMenuDialog.addListDivider("contextMenuGoal");

			contextMenuDialog.addListItem("contextMenuGoal",R.string.delete,iconSet.getIcon(IconSet.ICON_DELETE));
			contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
		}		
		// Tag containers are recognised by the id that AppUtils.getTagIdMap gives for "container".
		if(v.getId() == (Integer) AppUtils.getTagIdMap().get("container")){
			try {
				selectedTag = tagItems.get(v);
			} catch (Exception e1) {
				return;
			}
			if(selectedTag == null){
				return;
			}
			contextMenuDialog = new FlexibleDialog(activity);
			contextMenuDialog.putArgument("title", selectedTag.getItemName());
			contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
			contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
			contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
			contextMenuDialog.addElement("listDialog","contextMenuTag");

			contextMenuDialog.addListItem("contextMenuTag",R.string.remove, iconSet.getIcon(IconSet.ICON_DELETE));
			contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Prepare the menu items
		AppUtils.setupMenu(activity, menu);
		// Main menu items
		menu.add(R.string.new_goal).setIcon(iconSet.getIcon(IconSet.ICON_ADD)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Items are added by title only; onOptionsItemSelected tells them apart by comparing
		// titles.
		menu.add(R.string.delete).setIcon(iconSet.getIcon(IconSet.ICON_DELETE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	@TargetApi(18)
	protected void onDestroy() {	
		// quitSafely requires API 18; it still runs messages that are already due, whereas quit
		// drops every pending message.
		if (android.os.Build.VERSION.SDK_INT < 18){
			looperHandler.getLooper().quit();
		} else {
			looperHandler.getLooper().quitSafely();
		}	
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    String itemStr = (String) item.getTitle();
	    // Each title is compared with its localised string, and every item is then also passed to
	    // the navigation handler.
	    if(getString(R.string.delete).equals(itemStr)){
	    	confirmDeleteValue();
	    }		
	    if(getString(R.string.new_goal).equals(itemStr)){
	    	addGoal();
	    }

		AppUtils.onNavigationItemSelected(activity,item,this.destination,this.destinationId);
		return true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle b) {
		super.onRestoreInstanceState(b);
		// The dialogs come from the keys written in onSaveInstanceState.
		defineValueDialog = b.getParcelable("mDefineValueDialog");		
		editNotesDialog = b.getParcelable("mEditNotesDialog");
		try {
			// The scroll is restored after a 300 ms delay instead of immediately.
			this.uiHandler.postDelayed(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, b.getInt("scrollViewPosition"));
				}
			}, 300);
		} catch (Exception error) {
			AppUtils.logWithTag("e","onRestoreInstanceState error: ");
			error.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the shared database instance if it was closed while the screen was in the
		// background.
		if(this.database == null || !this.database.isDatabaseOpen()){			
			this.database = GoalistDatabase.getInstance(appContext);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			AppUtils.logError("onSaveInstanceState() savedInstanceState="+savedInstanceState);
			// These keys match those read back in onCreate and onRestoreInstanceState; any failure
			// here is only printed.
			savedInstanceState.putParcelable("mDefineValueDialog", defineValueDialog);
			savedInstanceState.putParcelable("mEditNotesDialog", editNotesDialog);
			savedInstanceState.putBoolean("mGoalsExpanded", goalsExpanded);			
			savedInstanceState.putBoolean("mTagsExpanded", tagsExpanded);
			savedInstanceState.putBoolean("mNotesExpanded", notesExpanded);
			savedInstanceState.putInt("scrollViewPosition",scrollView.getScrollY());
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		AppUtils.logError("ValueCard onStart");
		// When the screen or theme has changed since creation, the screen closes and the main
		// screen opens.
		if(AppUtils.hasScreenChanged(this,this.themeId)){
			finish();
			AppUtils.openMain(activity);
		}		
		super.onStart();
		AppUtils.reportActivityStart2(activity);
		if(this.database == null || !this.database.isDatabaseOpen()){			
			this.database = GoalistDatabase.getInstance(appContext);
		}
		// Goals are reloaded for a stored value once time has moved past the last refresh, or
		// whenever Ops reports a plan or goal change newer than that refresh.
		if(
			((valueId > 0) && (GoalistDatabase.currentTime() > goalsRefreshedAt)) ||
			(Ops.getLastPlanChange() > goalsRefreshedAt) ||
			(Ops.getLastGoalChange() > goalsRefreshedAt)
		) {
			AppUtils.logWithTag("e", "onStart: running populateGoalsList");
			populateGoals();
		} else {
			AppUtils.logWithTag("e", "onStart: NOT running populateGoalsList");
		}			
		// Tags are reloaded only for a stored value whose tags section is expanded.
		if((valueId > 0) && tagsExpanded  && (GoalistDatabase.currentTime() > tagsRefreshedAt)){			
			populateTags();
		}
	}
	

	@Override
	protected void onStop(){
		// Stop is reported before the superclass call, mirroring the start report in onStart.
		AppUtils.reportActivityStop2(activity);
		super.onStop();		
	}

}
