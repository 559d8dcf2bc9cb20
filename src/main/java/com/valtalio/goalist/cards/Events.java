/*
 * Shows every stored tag as a selectable row and lets the user create, rename, delete and inspect
 * tags. When the intent carries element ids, it also assigns the selected tags to that element.
 * Rows are rebuilt by loadTags then reloadTags, and taps update selectedTags and the bottom
 * selection bar. FlexibleDialog callbacks (onPositive, onNegative, onResult) drive the define,
 * quit, delete and context flows, matched by dialog tag strings. The shared edit state (editTag,
 * draftTag, editingTagId, editingExisting, contextTag) is set by startEditTag and ensureEditState
 * and cleared by resetEdited.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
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

/**
 * Receives FlexibleDialog results through the Callback methods and bottom-toolbar button taps
 * through onClick.
 */
public class Events extends AppCompatActivity implements FlexibleDialog.Callback, View.OnClickListener {


    /**
     * Hosts the bottom toolbar built in setupActionBar; dayListLayout holds one row per tag
     * followed by a single new-tag button.
     */
    private LinearLayout outerLayout;
    private LinearLayout dayListLayout;

    private GoalistDatabase dataStore;
    /**
     * Most recent define-tag dialog; applyNameChange reads its "tagName" input, so it must be the
     * dialog being confirmed or cancelled.
     */
    private FlexibleDialog dialog;
    private FlexibleDialog contextDialog;

    public Context context;
    public Context appContext;
    private LinearLayout actionBarLayout;

    //theme
    private ThemeHelper theme;
    public int themeId;
    public IconSet iconSet;

    protected Handler handler;
    protected Handler looperHandler;
    protected Activity activity;

    /**
     * Row view to index in allTags, used by click and context-menu handlers; positionViews is the
     * reverse, tagViews is keyed by tag id, and reloadTags recreates all three on every rebuild.
     */
    private Map<View, Integer> viewPositions;
    private SparseArray<View> positionViews;
    private SparseArray<View> tagViews;
    /**
     * Selected tags are always objects taken from allTags, so list lookups by object find the
     * tapped item.
     */
    private List<ReminderItem> allTags;
    private List<ReminderItem> selectedTags;
    /**
     * Tag whose context menu was opened; editTag is the working copy being renamed, and draftTag
     * is the baseline snapshot used to detect whether the name changed.
     */
    private ReminderItem contextTag;
    private ReminderItem editTag;
    private ReminderItem draftTag;
    private Bundle intentExtras;

    /**
     * Ids of the element that tags get assigned to, with -1 meaning unset; they decide getMode and
     * fill the MapTagElement in applySelectedTags.
     */
    private int valueId;
    private int goalId;
    private int projectId;
    private int taskId;
    private int taskType;
    /**
     * Time of the last rebuild, checked in onStart before loading again.
     */
    private long lastRefreshTime;
    /**
     * True only when editing an existing tag, which makes onPositive call updateTag instead of
     * addTag.
     */
    private boolean editingExisting;
    private int editingTagId;
    /**
     * Navigation target read from the extras and passed on to the menu helpers; the byte defaults
     * to 100 and the id to -1.
     */
    public int destinationId;
    public byte destination;

    /**
     * Starts with every element id at -1, so the activity is in browse mode until onCreate reads
     * any extras.
     */
    public Events() {
        this.selectedTags = new ArrayList<>();
        this.editTag = null;
        this.draftTag = null;
        this.viewPositions = new HashMap<>();
        this.valueId = -1;
        this.goalId = -1;
        this.projectId = -1;
        this.taskId = -1;
        this.taskType = -1;
        this.lastRefreshTime = 0;
        this.editingExisting = false;
        this.editingTagId = -1;
        this.destinationId = -1;
        this.destination = (byte) 100;

    }

    /**
     * Shows the more button only for exactly one selection, since the context menu acts on one
     * tag; with 3 selected in add mode the bar is shown, more is hidden and the assign button text
     * is formatted with 3.
     */
    private void updateSelectionBar() {
        if (selectedTags.size() == 1) {
            AppUtils.findMoreButton(actionBarLayout).setVisibility(View.VISIBLE);
        } else {
            AppUtils.findMoreButton(actionBarLayout).setVisibility(View.GONE);
        }
        if (selectedTags.size() > 0) {
            AppUtils.findButton(actionBarLayout).setText(String.format(getString(R.string.tag_assign_selected), selectedTags.size()));
            actionBarLayout.setVisibility(View.VISIBLE);
            // Browse mode has no element to assign to, so the assign button stays hidden there.
            if (getMode().equals("browse")) {
                AppUtils.findButton(actionBarLayout).setVisibility(View.GONE);
            } else {
                AppUtils.findButton(actionBarLayout).setVisibility(View.VISIBLE);
            }
        } else {
            actionBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Add mode needs a value, goal or project id, or a task id together with a task type; a task
     * id of 5 with taskType -1 still counts as browse.
     */
    private String getMode() {
        String mode;
        if (valueId == -1 && goalId == -1 && projectId == -1 && (taskId == -1 || taskType == -1)) {
            mode = "browse";
        } else {
            mode = "add";
        }
        return mode;
    }

    /**
     * Rebuilds every row from allTags through AppUtils.postRunnable using the background looper
     * handler, adds views on the UI thread and keeps the selection by tag id.
     */
    private void reloadTags() {
        AppUtils.postRunnable(context, looperHandler, new Runnable() {
            @Override
            public void run() {
                Events.this.tagViews = new SparseArray<View>();
                Events.this.positionViews = new SparseArray<View>();
                Events.this.viewPositions = new HashMap<View, Integer>();
                // Copies the current selection and empties selectedTags so it can be refilled with
                // the new allTags objects whose ids match.
                List<ReminderItem> selectedAcc = new ArrayList<>();
                if (selectedTags.size() > 0) {
                    for (ReminderItem tag : selectedTags) {
                        ReminderItem s = new ReminderItem();
                        s.copyFrom(tag);
                        selectedAcc.add(s);
                    }
                    selectedTags = new ArrayList<>();
                }
                int alarmCount = allTags.size();
                for (int i = 0; i < alarmCount; i++) {
                    //ensure theme still active
                    if (theme == null) {
                        return;
                    }
                    ReminderItem a = allTags.get(i);
                    // The helper returns named views; the "container" entry is the clickable row
                    // for this tag.
                    Map<String, View> views = AppUtils.createTagItemViews(context, iconSet, theme, dayListLayout, a.getName());
                    final LinearLayout container = (LinearLayout) views.get("container");
                    if (containsTagId(selectedAcc, a)) {
                        selectedTags.add(a);
                        LinearLayout colorLayout = (LinearLayout) container.findViewById(R.id.tag_color);
                        // Themes with id 10 or higher mark selection with an icon background on
                        // the tag_color view; lower themes restyle the whole row, and
                        // onListElementClick uses the same split.
                        if (AppUtils.getThemeId(context) >= 10) {
                            colorLayout.setBackgroundResource(iconSet.getIcon(IconSet.BG_SELECTED));
                        } else {
                            theme.applyStyle(context, container, "selected", "yellow");
                        }
                    }
                    // Registers the row in all three lookups so clicks, context menus and the more
                    // button can find it.
                    viewPositions.put(container, i);
                    positionViews.put(i, container);
                    tagViews.put(a.getId(), container);
                    //add onclick action for selection
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the index when the click happens instead of capturing i, so
                            // a row missing from the current maps is ignored.
                            Integer pos = viewPositions.get(v);
                            if (pos != null) {
                                onListElementClick(v, pos);
                            }
                        }
                    });
                    //add context menu
                    registerForContextMenu(container);
                    // Final copy of the index for the UI-thread runnable that inserts the row.
                    final int position = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.addViewAt(dayListLayout, container, position);
                        }
                    });
                }
                //add new tag button and refresh selection bar
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button is found by id so repeated reloads do not add a second one.
                        if (dayListLayout.findViewById(AppUtils.getAddButtonId()) == null) {
                            //add new tag button if not exists yet
                            View newTagButton = AppUtils.getDialogLayout(context, Events.this.getString(R.string.new_tag));
                            newTagButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resetEdited();
                                    showNewTagDialog();
                                }
                            });
                            dayListLayout.addView(newTagButton);

                        }
                        // Selection may have changed during the rebuild, so the bar is refreshed
                        // afterwards.
                        updateSelectionBar();
                    }
                });
                //remove any remaining entries
                AppUtils.trimChildViewsFromEnd(handler, alarmCount, 1, dayListLayout);
                //update timestamps
                lastRefreshTime = System.currentTimeMillis();
            }
        }, false, true);
    }

    private void loadTags() {
        // Only replaces the data; each caller follows it with reloadTags to rebuild the rows.
        allTags = dataStore.getAllTags();
    }

    @Override
    public void onResult(String dialogTag, String iconPack, Object result) {
        // Dispatches on the dialog tag and compares result with localized button strings, so those
        // strings must match the labels the dialogs were built with.
        AppUtils.logError("onFlexibleDialogNotif start tag=" + dialogTag + ", action=" + iconPack + ", data=" + result);
        // This tag is built in onNegative as "quit" plus "defineTag" for the leave-without-saving
        // question.
        if (dialogTag.equals("quitdefineTag")) {
            //cancels, question->cancel or answer to exit without saving
            if (result.equals(getString(android.R.string.cancel))) {
                //not exiting, re-open dialog
                dialog.show(getSupportFragmentManager(), "defineTag");
            }
            if (result.equals(getString(R.string.quit_without_saving))) {
                //exit, discard edits
                if (editTag != null && draftTag != null) {
                    // onNegative calls ensureEditState before asking, so both are normally set
                    // when this answer arrives.
                    resetEdited();
                }
            }
        }
        if (dialogTag.equals("deleteTag")) {
            if (contextTag != null && result.equals(getString(R.string.remove))) {
                //when removing a tag, it should lose assignments
                int tagUseCount = Integer.valueOf(getTagUsage(contextTag)[0]);
                if (tagUseCount > 0) {
                    //remove any tag trackers and element mappings
                    dataStore.deleteTrackersUsingTag(contextTag.getId());
                    dataStore.deleteMapTagElementByTagId(contextTag.getId());
                }
                dataStore.deleteTag(contextTag.getId());
                // Reload plus reset clears the deleted tag from the rows and from any pending
                // edit.
                loadTags();
                reloadTags();
                resetEdited();
            }
        }
        if (dialogTag.equals("contextMenuTag")) {
            if (contextTag != null) {
                if (result.equals(getString(R.string.edit))) {
                    // Opens the define dialog prefilled with a copy of the tag.
                    startEditTag(contextTag);
                }
                if (result.equals(getString(R.string.delete))) {
                    String[] usage = getTagUsage(contextTag);
                    String message;
                    int totalUsage = Integer.valueOf(usage[0]);
                    String defMessage = getString(R.string.sure_to_remove_it);
                    // With references the message explains the tag is in use and lists them; with
                    // none it is a plain confirmation, and either way the answer returns here as
                    // "deleteTag".
                    if (totalUsage > 0) {
                        message = getString(R.string.tag_in_use) + "\n\n" + usage[1];
                    } else {
                        message = defMessage;
                    }
                    DialogFactory.createDialog(context, contextTag.getName(), message, getString(android.R.string.cancel), getString(R.string.remove), "deleteTag");
                }
                if (result.equals(getString(R.string.details))) {
                    //view where the tag is used
                    String[] usage = getTagUsage(contextTag);
                    String message = usage[1];
                    // Shows the usage list only, without the count header check used by delete.
                    DialogFactory.showOkTitledText(context, contextTag.getName(), message);
                }
            }
        }
    }

    /**
     * Creates a blank editTag if missing; draftTag is copied only when absent, so the first
     * snapshot stays the baseline, e.g. after startEditTag with "Work" the baseline becomes
     * "Work".
     */
    public void ensureEditState() {
        if (editTag == null) {
            editTag = new ReminderItem();
        }
        if (draftTag == null) {
            draftTag = new ReminderItem();
            draftTag.copyFrom(editTag);
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        // Handles confirmation of the define dialog; other dialog tags are ignored here.
        String dialogTag = dialog.getTag();
        AppUtils.logError("onFlexibleDialogSubmit dialog tag=" + dialog.getTag());
        if (dialogTag.equals("defineTag")) {
            ensureEditState();
            String duplicateText = getString(R.string.tag_exists);
            boolean hasChanged = applyNameChange();
            // An unchanged name closes the dialog without saving.
            if (!hasChanged) {
                return;
            }
            //check we have at least a name
            if (editTag.getName() != null && !editTag.getName().equals("")) {
                String[] addResult;
                // The database returns a status string and the tag id as text.
                if (editingExisting) {
                    addResult = dataStore.updateTag(editTag);
                } else {
                    addResult = dataStore.addTag(editTag);
                }
                String status = addResult[0];
                int tagId = Integer.valueOf(addResult[1]);
                String errorTitleMsg = getString(R.string.error);
                // A status equal to the tag_exists text reopens the dialog with that message, any
                // other non-"OK" status is shown in an error dialog, and only "OK" with an id of 0
                // or more resets and reloads.
                if (status.equals(duplicateText)) {
                    //duplicate exists, reopen dialog to choose another name
                    showDefineTagDialog(duplicateText);
                } else if (!status.equals("OK")) {
                    DialogFactory.showOkDialog(context, errorTitleMsg, status, null);
                } else if (status.equals("OK") && tagId > -1) {
                    resetEdited();
                    loadTags();
                    reloadTags();
                }
            } else {
                // An empty or missing name reopens the dialog with a message instead of saving.
                showDefineTagDialog(getString(R.string.name_cannot_be_empty));
            }
        } //end defineTag
    }

    public void showNewTagDialog() {
        showDefineTagDialog(null);
    }

    /**
     * Builds a fresh dialog each time and stores it in the dialog field; the title is "new" when
     * editingTagId is -1, otherwise "edit" plus the name, and optionalMessage shows errors such as
     * a duplicate name.
     */
    public void showDefineTagDialog(String optionalMessage) {
        dialog = new FlexibleDialog(context);
        if (editTag == null) {
            editTag = new ReminderItem();
        }
        if (editingTagId == -1) {
            dialog.putArgument("title", getString(R.string.new_tag));
        } else {
            dialog.putArgument("title", getString(R.string.edit) + " " + editTag.getName());
            if (editTag == null) {
                editTag = dataStore.getTagById(editingTagId);
            }
        }
        if (optionalMessage != null) {
            dialog.putArgument("message", optionalMessage);
        }
        // A single text input tagged "tagName", prefilled with the working copy's name, which
        // applyNameChange reads back.
        dialog.newElement();
        dialog.setTag("tagName");
        dialog.setDialogId(100);
        dialog.setElementType("textInput");
        dialog.setHintText(getString(R.string.edit_name_dialog_hint));
        dialog.setInitialValue(editTag.getName());
        dialog.show(getSupportFragmentManager(), "defineTag");
    }

    /**
     * Edits a copy so the listed tag is untouched until the database update succeeds and the list
     * reloads.
     */
    public void startEditTag(ReminderItem tag) {
        editTag = new ReminderItem();
        editTag.copyFrom(tag);
        editingTagId = tag.getId();
        editingExisting = true;
        showNewTagDialog();
    }

    /**
     * Returns {count, text}: count adds element mappings and goal trackers, so 2 mappings and 1
     * tracker give "3", and the text lists each named target and graph.
     */
    public String[] getTagUsage(ReminderItem tag) {
        List<ReminderTarget> usages = dataStore.getTagMappings(tag.getId());
        //check also goal graph associations
        List<GoalSettings> goalConfigs = dataStore.getTrackersByTag(tag.getId());
        int count = usages.size() + goalConfigs.size();
        String description = String.format(getString(R.string.tag_usage_count), count);
        if (count > 0) {
            description += "\n\n" + getString(R.string.tag_used_by);
            for (int i = 0; i < usages.size(); i++) {
                ReminderTarget target = usages.get(i);
                if (target != null) {
                    String[] frags = target.getTarget();
                    // Mappings without fragments or with an empty full name are counted but not
                    // listed.
                    if (frags != null && frags.length >= 1) {
                        String targetFullName = AppUtils.getFullName(dataStore, frags);
                        String keyPrefix = "";
                        if (targetFullName != null && !targetFullName.equals("")) {
                            // The first fragment names the target kind; an unrecognised kind gets
                            // an empty prefix.
                            if (frags[0].equals("value")) {
                                keyPrefix = getString(R.string.nav_value);
                            } else if (frags[0].equals("goal")) {
                                keyPrefix = getString(R.string.nav_goal);
                            } else if (frags[0].equals("project")) {
                                keyPrefix = getString(R.string.nav_project);
                            } else if (frags[0].equals("task")) {
                                keyPrefix = getString(R.string.nav_task);
                            }
                            description += "\n - " + keyPrefix + ": " + targetFullName;
                        }
                    }
                }
            }
            // Each tracker is listed under the graph label with the goal name found from its
            // priority value.
            for (GoalSettings goalConfig : goalConfigs) {
                description += "\n - " + getString(R.string.graph) + ": " + GoalSettings.getGoalName(dataStore, goalConfig.getPriority());
            }
        }
        return new String[] {count + "", description};
    }

    /**
     * Compares ids because the snapshot in reloadTags holds copies, not the objects in allTags.
     */
    public boolean containsTagId(List<ReminderItem> list, ReminderItem tag) {
        for (ReminderItem item : list) {
            if (item.getId() == tag.getId()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Toggles selection of the tapped row and restyles it; in browse mode at most one tag stays
     * selected.
     */
    protected void onListElementClick(View view, int position) {
        AppUtils.logError("listElementClickAction start");
        // Positions past the end of allTags, or a null list, change nothing.
        if (allTags == null || ((allTags.size() - 1) < position)) {
            //no list loaded yet or no tag at this position
        } else {
            ReminderItem tag = allTags.get(position);
            LinearLayout colorLayout = (LinearLayout) view.findViewById(R.id.tag_color);
            if (selectedTags.contains(tag)) {
                //if selected, deselect
                AppUtils.logError("listElementClickAction deselecting");
                if (AppUtils.getThemeId(context) >= 10) {
                    colorLayout.setBackgroundResource(iconSet.getIcon(IconSet.BG_DESELECTED));
                } else {
                    theme.applyStyle(context, view, "deselected", "yellow");
                }
                selectedTags.remove(tag);
            } else {
                //if unselected, select it; in browse mode only one tag stays selected
                if (getMode().equals("browse") && selectedTags.size() > 0) {
                    AppUtils.logError("listElementClickAction deselecting in browse mode");
                    View prevView = tagViews.get(selectedTags.get(0).getId());
                    if (AppUtils.getThemeId(context) >= 10) {
                        LinearLayout prevColorLayout = (LinearLayout) prevView.findViewById(R.id.tag_color);
                        prevColorLayout.setBackgroundResource(iconSet.getIcon(IconSet.BG_DESELECTED));
                    } else {
                        theme.applyStyle(context, prevView, "deselected", "yellow");
                    }
                    selectedTags.remove(tag);
                    selectedTags.remove(0);
                }
                if (AppUtils.getThemeId(context) >= 10) {
                    colorLayout.setBackgroundResource(iconSet.getIcon(IconSet.BG_SELECTED));
                } else {
                    theme.applyStyle(context, view, "selected", "yellow");
                }
                // Adds the allTags object itself so later lookups by object match it.
                selectedTags.add(tag);
            }
            //update action bar
            updateSelectionBar();
        }
    }

    /**
     * Compares the typed name with draftTag's name (null counts as "") and writes it into editTag
     * only when different: baseline "Work" and input "Work" give false, input "Home" gives true.
     * Callers run ensureEditState first, since draftTag and editTag are used directly.
     */
    public boolean applyNameChange() {
        //check any change
        boolean hasChanged = false;
        if (dialog == null) {
            return false;
        }
        String fname = "";
        if (draftTag.getName() != null) {
            fname = draftTag.getName();
        }
        String newName = dialog.getTextValue("tagName");
        if (!newName.equals(fname)) {
            hasChanged = true;
            //update tag
            editTag.setName(newName);
        }
        return hasChanged;
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        AppUtils.logError("onFlexibleDialogCancel dialog tag=" + dialog.getTag());
        if (dialogTag.equals("defineTag")) {
            //check for changes
            String msg = getString(R.string.exit_without_saving_confirm_dialog_msg);
            String newDialogTag = "quit" + dialogTag;
            ensureEditState();
            boolean hasChanged = true;
            if (dialogTag.equals("defineTag")) {
                hasChanged = applyNameChange();
            }
            if (!hasChanged) {
                //no changes made, discard and return;
                AppUtils.logError("No changes, returning");
                resetEdited();
                return;
            }
            DialogFactory.createDialog(context, null, msg, getString(android.R.string.cancel), getString(R.string.quit_without_saving), newDialogTag);
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        // Back closes an open navigation drawer first and only leaves the activity when none is
        // open.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == AppUtils.getBtnMoreId()) {
            if (selectedTags.size() == 1) {
                View tagView = null;
                try {
                    // A tag id missing from tagViews gives a null view, and any exception is
                    // logged, so no menu opens in either case.
                    tagView = tagViews.get(selectedTags.get(0).getId());
                } catch (Exception e) {
                    AppUtils.logMessage(context, "e", "onClick: failed to get tagView", null);
                }
                if (tagView != null) {
                    openContextMenu(tagView);
                }
            }
        }
        if (v.getId() == AppUtils.getButtonTextId()) {
            applySelectedTags();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        activity = this;
        context = this;
        themeId = AppUtils.applyThemeToActivity(this);
        this.theme = ThemeHelper.getInstance(context, themeId);
        this.iconSet = IconSet.forTheme(context, themeId);
        //background looper for loading tags
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    looperHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        })).start();
        //handler in main ui thread
        handler = new Handler();
        setContentView(R.layout.tag_list);
        outerLayout = (LinearLayout) findViewById(R.id.outer);
        this.dayListLayout = (LinearLayout) findViewById(R.id.day_list_main_linear_layout);
        setupActionBar();
        this.intentExtras = getIntent().getExtras();
        // Missing extras leave every id at -1, which keeps the activity in browse mode.
        if (this.intentExtras != null) {
            this.destination = intentExtras.getByte("destination", (byte) 100);
            this.destinationId = intentExtras.getInt("destinationId", -1);
            //load from bundle variables values if passed
            this.valueId = intentExtras.getInt("valueId", -1);
            this.goalId = intentExtras.getInt("goalId", -1);
            this.projectId = intentExtras.getInt("projectId", -1);
            this.taskId = intentExtras.getInt("taskId", -1);
            this.taskType = intentExtras.getInt("taskType", -1);
        }
        AppUtils.showGoalMenuDialog(context, getSupportActionBar(), iconSet, this.destination, this.destinationId);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!v.getClass().equals(LinearLayout.class)) {
            return;
        }
        // A view absent from viewPositions (null unboxing) or an unloaded list throws, so the menu
        // is silently skipped.
        try {
            contextTag = allTags.get(viewPositions.get(v));
            if (contextTag == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        contextDialog = new FlexibleDialog(context);
        contextDialog.putArgument("title", contextTag.getName());
        // Hides both dialog buttons, since picking a list item is the only action.
        contextDialog.putArgument("__FD_container_no_padding", "__FD_true");
        contextDialog.putArgument("__FD_leftButton", "__FD_hide");
        contextDialog.putArgument("__FD_rightButton", "__FD_hide");
        contextDialog.addElement("listDialog", "contextMenuTag");
        contextDialog.addListItem("contextMenuTag", R.string.edit, iconSet.getIcon(IconSet.ICON_EDIT));
        contextDialog.addListDivider("contextMenuTag");
        contextDialog.addListItem("contextMenuTag", R.string.delete, iconSet.getIcon(IconSet.ICON_DELETE));
        contextDialog.addListDivider("contextMenuTag");
        contextDialog.addListItem("contextMenuTag", R.string.details, iconSet.getIcon(IconSet.ICON_DETAILS));
        contextDialog.show(getSupportFragmentManager(), "ctxMenu");
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(context, menu);
        // add new tag menu item
        menu.add(R.string.new_tag).setIcon(iconSet.getIcon(IconSet.ICON_ADD));
        return true;
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            looperHandler.getLooper().quit();
        } else {
            looperHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String menuTitle = (String) item.getTitle();
        // Shared navigation items are handled by AppUtils before the new-tag title is checked.
        if (AppUtils.onNavigationItemSelected(context, item, this.destination, this.destinationId)) {
            //menu item handled globally
            return true;
        } else if (menuTitle.equals(getString(R.string.new_tag))) {
            //create new tag
            resetEdited();
            showNewTagDialog();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.dataStore == null || !this.dataStore.isDatabaseOpen()) {
            this.dataStore = GoalistDatabase.getInstance(appContext);
        }
    }
    
    @Override
    protected void onStart() {
        //check theme
        if (AppUtils.hasScreenChanged(this, themeId)) {
            AppUtils.openMain(context);
            finish();
        }
        super.onStart();
        AppUtils.reportActivityStart2(context);
        if (this.dataStore == null || !this.dataStore.isDatabaseOpen()) {
            this.dataStore = GoalistDatabase.getInstance(appContext);
        }
        if (GoalistDatabase.currentTime() > this.lastRefreshTime) {
            loadTags();
            reloadTags();
        }
    }
    
    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }

    /**
     * Clears every piece of edit state so the next define dialog opens as a new tag with no
     * baseline.
     */
    public void resetEdited() {
        AppUtils.logError("resetEdited");
        editingTagId = -1;
        draftTag = null;
        contextTag = null;
        editTag = null;
        editingExisting = false;
    }

    //apply selected tags to current element
    public void applySelectedTags() {
        int selectedCount = selectedTags.size();
        if (selectedCount > 0) {
            //for each selected tag, set mapping
            MapTagElement mapElem = new MapTagElement();
            mapElem.setValueId(valueId);
            mapElem.setGoalId(goalId);
            mapElem.setProjectId(projectId);
            mapElem.setTaskId(taskId);
            mapElem.setTaskType(taskType);
            for (int i = 0; i < selectedCount; i++) {
                ReminderItem tag = selectedTags.get(i);
                mapElem.setTagId(tag.getId());
                //add mapping
                dataStore.addMapTagElement(mapElem, true);
            }
        }
        finish();
    }

    public void setupActionBar() {
        // Must run after outerLayout and handler are set, since the toolbar is added to
        // outerLayout; both its buttons route to onClick.
        actionBarLayout = AppUtils.createBottomToolbar(context, handler, outerLayout, true, false, false, true, false, false, true);
        AppUtils.findMoreButton(actionBarLayout).setOnClickListener(this);
        AppUtils.findButton(actionBarLayout).setOnClickListener(this);
    }



}
