package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one project: shows its path (parent value, then parent goal), its tags and its notes.
 * It is in edit mode only when an existing project was loaded from the "projectId" extra;
 * otherwise it creates a new project and opens the name dialog at once.
 */
public class ProjectCard extends AppCompatActivity implements OnClickListener, FlexibleDialog.Callback {
	

	private int projectId = -1;
	public int destinationId = -1;
	public byte destination = 100;
	private int parentValueId = -1, parentGoalId = -1;
	private GoalProgress parentValue;
	private ChecklistEntry parentGoal;
	/**
	 * savedProject is a copy of the project taken before a dialog's edits are applied. The change
	 * checks compare against it, and "quit without saving" restores from it. Null means no copy
	 * has been taken yet.
	 */
	private TaskSnapshot project, savedProject;
	private List<ReminderItem> tags;
	private Bundle extras;
	private FlexibleDialog defineProjectDialog, editDescriptionDialog, contextMenuDialog;
	public LinearLayout outerLayout;
	private LinearLayout tagsOuterContainer, tagsContainer, notesOuterContainer, colorCodeView, pathOuterContainer, pathContainer;
	private TextView projectNameView, notesView;
	public ScrollView scrollView;
	private GoalistDatabase db;
	private Map<View, Integer> viewIndices = new HashMap<View, Integer>();
	private boolean tagsExpanded, notesExpanded = true, pathExpanded;
	public int themeId;
	private ThemeHelper colorApplier;
	public IconSet iconProvider;
	private SparseArray<View> tagViews;
	protected Handler workerHandler, uiHandler;
	protected Activity activity;
	public Context context, appContext;
	public ReminderItem selectedTag;
	private boolean editMode = false;
	private long lastTagsLoadTime = 0;

	
	/**
	 * Does nothing when the tags module is unavailable. In that case the tag containers stay null
	 * and no expander is added.
	 */
	private void addTagsSection() {
		if (!Modules.isModuleAvailable(context, R.integer.mod_tags_id, 300))
			return;// This module is not available
		
		// Tags
		
		tagsOuterContainer = (LinearLayout) findViewById(R.id.tags_outer_container);
		tagsContainer = (LinearLayout)tagsOuterContainer.findViewById(R.id.tags_container);

		LinearLayout expDel = AppUtils.createExpanderLayout(
				context, iconProvider, getString(R.string.tags_header_text), tagsExpanded, 10, true);
		// Index 0 puts the header above the container.
		tagsOuterContainer.addView(expDel, 0);
		
	    // Now set the thing to show or hide the tags, as remembered when the user exited
		tagsContainer.setVisibility(tagsExpanded ? View.VISIBLE : View.GONE);

		// When tapping the respective area...
		final ImageView tagsIcon = AppUtils.findExpanderUpDownIcon(expDel);
		OnClickListener toggleTagsListener = new OnClickListener() {
			public void onClick(View v) {
				tagsExpanded = !tagsExpanded;
				AppUtils.refreshGoalView(context, iconProvider, tagsExpanded,
						tagsContainer, tagsIcon);
				
				// Reload the tags if they may have changed since the last load
				if (tagsExpanded && project != null && GoalistDatabase.currentTime() > lastTagsLoadTime)
						loadTags();

				if (tagsExpanded)
					AppUtils.scrollToViewTop(scrollView,
							tagsOuterContainer, uiHandler);
			}
		};

		View expClk = AppUtils.findExpanderInnerView(expDel);
        expClk.setOnClickListener(toggleTagsListener);
	}
	
	/** Saves the project 
	 * @param context Context used to report the result
	 */
	private boolean saveProject(Context context) {
		// Clears the copy so the next dialog copies the state just saved.
		savedProject = null;
		return AppUtils.checkResultOk(context, db.updateProject(project));
	}
	
	/**
	 * Each call starts a new thread. The clear and the adds are all posted to the main thread's
	 * queue, so they run in order. The container is emptied before the new rows appear, and the
	 * "new tag" bar always comes last.
	 */
	private void loadTags() {

		Runnable tagsLoader = new Runnable() {

			@Override
			public void run() {
				final List<ReminderItem> loadedTags = db.getTagsFor("project", projectId, -1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tagsContainer.removeAllViews();
						tags = loadedTags;
						tagViews = new SparseArray<View>();

						for (int h = 0, j = tags.size(); h < j; h++) {
							final ReminderItem tag = tags.get(h);

							Map<String, ?> views = AppUtils.createTagItemViews(
									context, iconProvider, colorApplier, 
										tagsContainer, tag.getItemName());
							final LinearLayout tagView = (LinearLayout) views.get("container");
							// Both the row and its name view map to the tag's index in tags. Both are
							// registered for the context menu.
							viewIndices.put(tagView, h);
							tagViews.put(h, tagView);
							viewIndices.put((View) views.get("name"), h);

							registerForContextMenu(tagView);
							registerForContextMenu((View) views.get("name"));

							tagsContainer.addView(tagView);
						}

						// Add the bar for creating a new tag
						final View addButton = AppUtils.getDialogLayout(context, getString(R.string.new_tag));
						addButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								openTagList();
							}
						});

						tagsContainer.addView(addButton);
					}
				});
				// Records when the tags were loaded. onStart and the expander reload only when the
				// current time has passed this value. The starting value of 0 makes the first
				// check load.
				lastTagsLoadTime = System.currentTimeMillis();
			}
		};
		Thread x = new Thread(tagsLoader);
		x.start();
	}
	
	/** Alternative to onDialogConfirmed in FlexibleDialog.Callback
	 * 
	 * @param fragmentId Id of the dialog which sent the notification
	 * @param inputId Id of the field concerned, if any
	 * @param argument The instruction, normally equal to the button pressed
	 */
	@Override
	public void onResult(String fragmentId,
			String inputId, Object argument) {
		AppUtils.logError("onFlexibleDialogNotif start");
		// These ids are "quit" plus the dialog tag, as built in onDialogExitRequested. Cancel
		// reopens the dialog the user was leaving.
		if (fragmentId.equals("quitdefineProject")) {//Unsaved changes when closing dialog project
			if (argument.equals(getString(android.R.string.cancel)) )
				openDefineProject();
			if (argument.equals(getString(R.string.quit_without_saving))) {
				// Undo the changes, return to what was saved
				final TaskSnapshot p = project;
				if (p != null && savedProject != null) {
					// Puts back the fields saved before the dialog. A new project has nothing to
					// return to, so the card closes.
					p.copyFrom(savedProject);
					savedProject = null;
					if (!editMode)
						finish();// Necessary since the dialog has appeared on top of the new goal dialog which is not yet visible				
				}
			}
		}
		if (fragmentId.equals("quiteditDescription")) {//Unsaved changes when closing dialog about description
			if (argument.equals(getString(android.R.string.cancel)) )
				showEditDescriptionDialog();
		}
		if (fragmentId.equals("deleteProject") && project != null) {
			if (argument.equals(getString(R.string.remove))) {
				db.archiveProject(project);
				finish();
			}
		}
		if (fragmentId.equals("contextMenuTag") && selectedTag != null) {//Just "remove" for now
				if (argument.equals(getString(R.string.remove))) {
						AppUtils.addTimeSlot(db, selectedTag, parentValueId, parentGoalId, projectId, -1 , -1);
						// Cleared so a repeated notification does nothing, then the list is
						// reloaded to show the change.
						selectedTag = null;
						loadTags();
				}
		}
	}// onFlexibleDialogNotif
	
	@Override
	public void onPositive(androidx.fragment.app.DialogFragment dialog) {
		// The copy must exist before the change checks below read it.
		ensureSavedProject();
		if (dialog.getTag().equals("defineProject")) {
			String[] checkResult;
			final String duplicatedName = getString(R.string.project_exists);
			
			if (!hasProjectNameChanged()) {// No changes = no control
				if (!editMode)
					finish();// Quit with no results
				return;
			}

			// onCreate reads the parent ids back through getCount and getSequence when the extras
			// give none.
			project.setCount(parentValueId);
			project.setSequence(parentGoalId);

			String errorTitle;
			// An empty name reopens the dialog with an error instead of saving.
			if (project.getLabel() == null || project.getLabel().equals("")) {
				errorTitle = getString(R.string.name_cannot_be_empty);
				showDefineProjectDialog(errorTitle);
				return;
			}
			else {//End of checks and verifications...
				
				if (editMode) {
					checkResult = db.updateProject(project);
					AppUtils.sendAnalyticsEvent(context, "Editing elements",
							"Project edited", "Project edited");
				}
				else {//It's creation of new project
					// Creation path; the same result format as updateProject.
					checkResult = db.getValuesArray(project);
					AppUtils.sendAnalyticsEvent(context, "Editing elements",
							"Project created", "Project created");
				}
				String result = checkResult[0];
				// checkResult[0] is the result text and checkResult[1] the project id.
				// Integer.valueOf throws if the id is not numeric text.
				int projId = Integer.valueOf(checkResult[1]);
				
            	errorTitle = getString(R.string.error);
            	// A duplicate name is recognised by matching the localized message. The name
            	// dialog reopens with that message as its error.
            	if (result.equals(duplicatedName)) {
            		this.showDefineProjectDialog(duplicatedName);
            	}
            	else if(!result.equals("OK"))// An error occurred!!!
            		DialogFactory.showOkDialog(context, errorTitle, result, null);
            	else {// result OK
    				if(result.equals("OK") && projId >-1) {// No error
    					if (!editMode)
    						finish();
    					else {
    		                // Clearing the copy makes the next edit take a fresh copy that holds
    		                // the new name.
    		                this.savedProject = null;
    		                projectNameView.setText(AppUtils.getProjectTitle(context, project));
    	                }
    				}
            	}
			}
		}// DefineProject dialog
		if ("editDescription".equals(dialog.getTag())) {
			if (this.applyDescriptionChange())
				if (saveProject(context)) {// Just if there are changes
					// An empty payload shows the placeholder text instead.
					if (project.getPayload().equals(""))
						notesView.setText(getString(R.string.nothing_yet));
					else {
						notesView.setText(project.getPayload());
						if (notesExpanded)
							AppUtils.scrollToViewTop(scrollView,
									notesOuterContainer, uiHandler);
					}
				}
			// Cleared whether or not anything was saved, so the next dialog starts from a fresh
			// copy.
			savedProject = null;
		}
	}
	
	/** Called when a dialog is being closed; asks for confirmation when there are unsaved changes. */
	@Override 
	public void onNegative(androidx.fragment.app.DialogFragment dialog) {
		String question = getString(R.string.exit_without_saving_confirm_dialog_msg);
		boolean saveChanges = false;
		String fragmentId = dialog.getTag();

		ensureSavedProject();

		if (fragmentId.equals("defineProject")) 
			saveChanges = hasProjectNameChanged();

		if (fragmentId.equals("editDescription")) {
			String previousPayload = project.getPayload();
			saveChanges = applyDescriptionChange();
			project.setPayload(previousPayload);
		}

		// Without changes nothing is asked. Leaving the name dialog of a new project also closes
		// the card.
		if (!saveChanges) {
			AppUtils.logError("No changes, returning");
			if (fragmentId.equals("defineProject") && !editMode)
				finish();// Nothing has changed so we quit the project card
			return;
		}
		else {// Ask if changes to be saved
			DialogFactory.createDialog(context, null, question,
					getString(android.R.string.cancel),
					getString(R.string.quit_without_saving),
					"quit" + fragmentId);
		}
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// An open drawer is closed first; back leaves the card only when it is closed.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}
	
	@Override 
	/* onClick handler - for the project name and the notes */
	public void onClick(View view) {
		int vid = view.getId();
		
		if (vid == R.id.project_card_project_name)
			editProjectName();
		if (vid == R.id.notes)
			showEditDescriptionDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaced by an empty Bundle so the getBoolean calls below need no null check.
		if (savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		appContext = getApplicationContext();
		activity = this;
		context = this;
		
		themeId = AppUtils.applyThemeToActivity(this);
		
		colorApplier = ThemeHelper.getInstance(context, themeId);
		iconProvider = IconSet.forTheme(context, themeId);

		/* Worker thread with its own looper, used by workerHandler */
		Thread workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Looper.prepare();//Ensure the thread can use Handlers
					workerHandler = new Handler();
					Looper.loop();//Allow the thread to wait until it receives events
				} catch (Throwable t) {
					AppUtils.logMessage(context, "e","NonUI looper error:", t);
				}
			}
		});
		workerThread.start();
		// onCreate runs on the main thread, so this handler posts to the UI.
		uiHandler = new Handler();// We're on the UI handler, hopefully :-)
		
		extras = getIntent().getExtras();
		if (extras != null) {
			// Both defaults match the field defaults, so a missing extra changes nothing.
			destination = extras.getByte("destination", (byte) 100);
			destinationId = extras.getInt("destinationId", -1);
		}

		setContentView(R.layout.project_card);
		
		outerLayout = (LinearLayout)findViewById(R.id.outer);
		AppUtils.showGoalMenuDialog(context, getSupportActionBar(), iconProvider, destination, destinationId);
		
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		projectNameView = (TextView) findViewById(R.id.project_card_project_name);
		notesView = (TextView) findViewById(R.id.notes);
		colorCodeView = (LinearLayout) findViewById(R.id.project_item_color_code);
		
		// When there is no saved state, savedInstanceState is an empty Bundle, so all three
		// sections start collapsed. This overrides the field default of notesExpanded.
		tagsExpanded = savedInstanceState.getBoolean("mTagsExpanded");
		notesExpanded = savedInstanceState.getBoolean("mNotesExpanded");
		pathExpanded = savedInstanceState.getBoolean("mPathExpanded");

		/* Path section */
		pathOuterContainer = (LinearLayout) findViewById(R.id.path_outer_container);
		pathContainer = (LinearLayout) findViewById(R.id.path_container);

		LinearLayout expDel = AppUtils.createExpanderLayout(
				context, iconProvider, getString(R.string.path_header_text), pathExpanded, 11, false);
		pathOuterContainer.addView(expDel, 0);
				    
	    // Now set the thing to show or hide the path, as remembered when the user exited
		pathContainer.setVisibility(pathExpanded ? View.VISIBLE : View.GONE);

		// When tapping the respective area...
		final ImageView pathIcon = AppUtils.findExpanderUpDownIcon(expDel);
		OnClickListener togglePathListener = new OnClickListener() {
			public void onClick(View v) {
				pathExpanded = !pathExpanded;
				AppUtils.refreshGoalView(context, iconProvider,
						pathExpanded, pathContainer, pathIcon);
			}
		};

		View expClk = AppUtils.findExpanderInnerView(expDel);
        expClk.setOnClickListener(togglePathListener);
		
		/* Tags section */
		addTagsSection();

		/* Notes section */

		notesOuterContainer = (LinearLayout) findViewById(R.id.notes_outer_container);
		
		LinearLayout expDel2 = AppUtils.createExpanderLayout(
				context, iconProvider, getString(R.string.notes), notesExpanded, 10, true);
		notesOuterContainer.addView(expDel2, 0);
				    
	    // Now set the thing to show or hide the notes, as remembered when the user exited
		notesView.setVisibility(notesExpanded ? View.VISIBLE : View.GONE);

		// When tapping the respective area...
		final ImageView notesIcon = AppUtils.findExpanderUpDownIcon(expDel2);
		OnClickListener toggleNotesListener = new OnClickListener() {
			public void onClick(View v) {
				notesExpanded = !notesExpanded;
				AppUtils.refreshGoalView(context, iconProvider, notesExpanded,
						notesView, notesIcon);
				if (notesExpanded)
					AppUtils.scrollToViewTop(scrollView,
						notesOuterContainer, uiHandler);
			}
		};

		expClk = AppUtils.findExpanderInnerView(expDel2);
        expClk.setOnClickListener(toggleNotesListener);

		if(this.db == null || !this.db.isDatabaseOpen())
			db = GoalistDatabase.getInstance(appContext);

		if (extras != null && extras.containsKey("projectId")){
			projectId = extras.getInt("projectId", -1);
			if (projectId > -1)
				project = db.getProjectById(projectId);
			}
		if (extras != null)
			parentValueId = extras.getInt("parentValueId", -1);
		// Without a parent id in the extras, the one stored in the loaded project is used.
		if (parentValueId == -1 && project != null)
			parentValueId = project.getCount();
		// The path cannot be shown without a parent value, so the card closes before the tag or
		// notes state is set up.
		if (parentValueId <= -1) {// Parent value line is needed to display the path
			AppUtils.logWithTag("e", "parent value id missing");
			finish();
			return;
		}
		else {
			// Current path display...
			LinearLayout parentItemLayout;
			parentItemLayout = (LinearLayout) AppUtils.inflateLayout(context, null,
	        		R.layout.path_item);
			pathContainer.addView(parentItemLayout);
			OnClickListener openValueListener = new OnClickListener() {
				public void onClick(View v) {
					AppUtils.openValueCard(context, destination, destinationId, parentValueId);
					}
			};
			parentValue = db.getValueById(parentValueId);
			TextView pCat = (TextView) parentItemLayout.findViewById(R.id.path_category);
			pCat.setText(R.string.path_value);
			TextView pText = (TextView) parentItemLayout.findViewById(R.id.path_text);
			pText.setText(AppUtils.getItemTitle(context, parentValue, "long"));

			View clickable = parentItemLayout.findViewById(R.id.path_item_outer_ll);
			clickable.setOnClickListener(openValueListener);
		}
		
		if (extras != null)
			parentGoalId = extras.getInt("parentGoalId", -1);
		if (parentGoalId == -1 && project != null)
			parentGoalId = project.getSequence();
		// Same rule for the parent goal, the second line of the path.
		if (parentGoalId <= -1) {// Parent goal line is needed to display the path
			AppUtils.logWithTag("e", "parent goal id missing");
			finish();
			return;
		}
		else {
			LinearLayout parentItemLayout = (LinearLayout) AppUtils.inflateLayout(context, null,
	        		R.layout.path_item);
			pathContainer.addView(parentItemLayout);
			OnClickListener openGoalListener = new OnClickListener() {
				public void onClick(View v) {
					AppUtils.openGoalCard(context, destination, destinationId, parentGoalId);
					}
			};
			parentGoal = db.getGoalById(parentGoalId);
			TextView pCat = (TextView) parentItemLayout.findViewById(R.id.path_category);
			pCat.setText(R.string.path_goal);
			TextView pText = (TextView) parentItemLayout.findViewById(R.id.path_text);
			pText.setText(AppUtils.getGoalTitle(context, parentGoal));

			View clickable = parentItemLayout.findViewById(R.id.path_item_outer_ll);
			clickable.setOnClickListener(openGoalListener);
		}

        // Uses parentValue, which is assigned above on the only path that reaches here.
        colorApplier.applyColor(colorCodeView,
				parentValue.getColor(), "deselected");
		projectNameView.setOnClickListener(this);
		notesView.setOnClickListener(this);
		
		// editMode is set only when a project was found in the database.
		if (project == null)
			this.project = new TaskSnapshot();// Create new project reminder
		else {// Editing project reminder
			editMode = true;
			projectNameView.setText(AppUtils.getProjectTitle(context, project));

			if (project.getPayload() != null && !project.getPayload().equals("")) {
				notesView.setText(project.getPayload());
			}
		}
		// A new project starts with the name dialog. Leaving it with no name closes the card (see
		// onDialogExitRequested).
		if (projectId < 0)
			openDefineProject();// Just open the dialog to create a new one

		if (AppUtils.isAdsEnabled(context)) {
			LinearLayout dialogLayout = AppUtils.createBottomToolbar(context, uiHandler, outerLayout, true, false, false, false, false, false, false);
			dialogLayout.setVisibility(View.VISIBLE);
		}
	} // end OnCreate
	
	
	/** Manages the creation of a context menu. In order to react properly, this
	 * method verifies that the caller view is a known class, and its value container. */
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Exact class match: subclasses of LinearLayout get no context menu.
		if (!v.getClass().equals(LinearLayout.class)) 
			return;// Not an acceptable view

		// Check that it's a list item (TAG)
		int containerId = (Integer) AppUtils.getTagIdMap().get("container");
		if (v.getId() != containerId)
			return;// No context menu for anything else

		// Get selected tag
		int index = -1;
		
		try{
			// An unmapped view unboxes a null Integer, and an index past the list end throws. Both
			// are caught, so no menu is shown.
			index = viewIndices.get(v);
			selectedTag = tags.get(index);
			if (selectedTag == null)
				return;

		} catch (Exception e){
			return;//If unable to recognise the tag, do nothing
		}

		// Prepare the list dialog for the menu itself
		contextMenuDialog = new FlexibleDialog(context);
		contextMenuDialog.putArgument("title", selectedTag.getItemName());
		contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
		contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
		contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
		contextMenuDialog.addElement("listDialog", "contextMenuTag");

		contextMenuDialog.addListItem("contextMenuTag", R.string.remove, iconProvider.getIcon(IconSet.ICON_DELETE));
		contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
	}

	
    // Builds the top menu, with a delete item
    public boolean onCreateOptionsMenu(Menu menu) {

    	AppUtils.setupMenu(context, menu);

    	MenuItem JMI = menu.add(R.string.delete).
    			setIcon(iconProvider.getIcon(IconSet.ICON_DELETE));
    	JMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	return true;
    }//Menu method
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onDestroy() {
		// quitSafely, from API 18, lets messages already due finish. quit drops every pending
		// message.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			workerHandler.getLooper().quit();
		else
			workerHandler.getLooper().quitSafely();
		super.onDestroy();
	}
	
	@Override
	/** Manages item click in top dropdown menu. */
	public boolean onOptionsItemSelected (MenuItem item) {
		String title = (String) item.getTitle();
		// Navigation items are handled first.
		if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId))
			return true;
		if (getString(R.string.delete).equals(title))
			showDeleteConfirmDialog();
		// Returns false even after showing the delete dialog.
		return false;//Do not consume the event
	}
	
	// Called when the activity is recreated, in between onStart and onResume
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        defineProjectDialog = (FlexibleDialog)savedInstanceState.getParcelable("mDefineProjectDialog");
        editDescriptionDialog = (FlexibleDialog)savedInstanceState.getParcelable("mEditDescriptionDialog");

		final Bundle state = savedInstanceState;
		Runnable getPos = new Runnable() {

			@Override
			public void run() {
				// Delayed by 300 ms so the layout can fill the scroll view before the saved offset
				// is applied.
				scrollView.scrollTo(0,
						state.getInt("scrollViewPosition"));
			}
		};
		try {
			uiHandler.postDelayed(getPos, 300);
		} catch (Exception e) {
			AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
			e.printStackTrace();
		}
	}

    protected void onResume() {
    		super.onResume();
    		if(this.db == null || !this.db.isDatabaseOpen())
    			db = GoalistDatabase.getInstance(appContext);
    }
    
	/** Saves the current state of the different parameters of current activity status.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AppUtils.logError("onSaveInstanceState() savedInstanceState=" + savedInstanceState);
		
        savedInstanceState.putParcelable("mDefineProjectDialog", defineProjectDialog);
        savedInstanceState.putParcelable("mEditDescriptionDialog", editDescriptionDialog);

        savedInstanceState.putBoolean("mTagsExpanded", tagsExpanded);
        savedInstanceState.putBoolean("mNotesExpanded", notesExpanded);
        savedInstanceState.putBoolean("mPathExpanded", pathExpanded);
        
        savedInstanceState.putInt("scrollViewPosition", scrollView.getScrollY());
	}
	
	@Override
    protected void onStart() {
    	// Runs before super.onStart. On a screen change it opens the main screen and finishes this
    	// card.
    	if (AppUtils.hasScreenChanged(this, themeId)) {
			AppUtils.openMain(context);
			finish();
		}
		
		super.onStart();
		
		AppUtils.reportActivityStart2(context);

		if (db == null || !db.isDatabaseOpen())
			db = GoalistDatabase.getInstance(appContext);
		// Only an existing project with the tags section open reloads here, for example after
		// returning from TagList.
		if (projectId >0 && tagsExpanded
				&& GoalistDatabase.currentTime() > lastTagsLoadTime)
			loadTags();
	}
	
    @Override
    protected void onStop() {
		AppUtils.reportActivityStop2(context);
		super.onStop();
    }

	/** Start the ListView with all tags the user has created
	 */
	public void openTagList() {

    	Intent myIntent = new Intent(this, TagList.class);
 		myIntent.putExtra("projectId", projectId);
		// NO_HISTORY keeps TagList out of the back stack once the user leaves it.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	startActivity(myIntent);
	}
    
	/**
	 * Takes a copy only if none exists, so a copy from before the current dialog is kept.
	 */
	public void ensureSavedProject() {
		if (savedProject == null) {// Not yet saved properly --> save it here
			savedProject = new TaskSnapshot();
			savedProject.copyFrom(project);
		}
	}
	
	public void openDefineProject() {
		showDefineProjectDialog(null);
	}
	
	public void showDefineProjectDialog(String notice) {
		int dialogId = 100;
		defineProjectDialog = new FlexibleDialog(context);
		
		String title = editMode ? AppUtils.getProjectTitle(context, project)
				: getString(R.string.new_task_group);
		defineProjectDialog.putArgument("title", title);
		if (notice != null)
			defineProjectDialog.putArgument("error", notice);
		defineProjectDialog.beginElement();
		defineProjectDialog.setIntro(getString(R.string.name_intro));
		defineProjectDialog.setTag("projectName");
		defineProjectDialog.setDialogId(dialogId);
		defineProjectDialog.setInputType("textInput");
		defineProjectDialog.setHintText(getString(R.string.edit_name_dialog_hint));
		if (project != null)
			defineProjectDialog.setInitialValue(project.getLabel());

		defineProjectDialog.show( getSupportFragmentManager(), "defineProject");
	}
	
	public void showDeleteConfirmDialog() {
		DialogFactory.createDialog(context, AppUtils.getProjectTitle(context, project),
				getString(R.string.sure_to_remove_project),
				getString(android.R.string.cancel), getString(R.string.remove), "deleteProject");
	}
	
	public void showEditDescriptionDialog() {
		int dialogId = 101;
		editDescriptionDialog = new FlexibleDialog(context);
		
		editDescriptionDialog.putArgument("title", getString(R.string.edit_notes_dialog_title));
		editDescriptionDialog.beginElement();
		editDescriptionDialog.setTag("description");
		editDescriptionDialog.setDialogId(dialogId);
		editDescriptionDialog.setInputType("textInput");
		editDescriptionDialog.setHintText(getString(R.string.edit_notes_dialog_hint));
		if (project != null && project.getPayload() != null)
			editDescriptionDialog.setInitialValue(project.getPayload());

		editDescriptionDialog.show(getSupportFragmentManager(), "editDescription");
	}
	
	/** Shows the defineProject dialog with the current project expanded for project
	 * name editing.
	 */
	public void editProjectName() {
		openDefineProject();
	}
	
	/** Checks whether the project name has or hasn't changed since committing and closing from the dialog. If it has, applies the new name.
	 * @return true if the name has changed
	 */
	public boolean hasProjectNameChanged() {

		// Needs savedProject and defineProjectDialog to be set; callers run ensureSavedProject
		// first. The check also has a side effect: a differing name is written into project. A
		// null saved label counts as "". The field is trimmed, so a name of only spaces becomes
		// "".
		String savedName = savedProject.getLabel() == null ? "" : savedProject.getLabel();
		String fieldName = defineProjectDialog.getTrimmedText("projectName");
		boolean changes = !fieldName.equals(savedName);
		if (changes) {
            project.setLabel(fieldName);
		}
		return changes;
	}
	
	/** Checks whether the project description has or hasn't changed since committing and closing the dialog. If it has, applies changes and returns true; if not simply returns false.
	 * @return true if the description has changed
	 */
	public boolean applyDescriptionChange() {
		// Same rules as hasProjectNameChanged. It needs savedProject and editDescriptionDialog,
		// and a differing trimmed text is written into project's payload.
		String savedDescription = savedProject.getPayload() == null? "" : savedProject.getPayload();
		String fieldDescription = editDescriptionDialog.getTrimmedText("description");
		boolean changesDescription = !fieldDescription.equals(savedDescription);
		if (changesDescription) {
			project.setPayload(fieldDescription);
		}
		return changesDescription;
	}
    
}
