/*
 * Manages the notes of one checklist task. It loads them from GoalistDatabase by the three note id
 * lists of its own copy of the main task, shows them as NoteRowView rows in a list dialog, and
 * opens an editor dialog to add, change or delete a note. setMainTask or createNoteForTask must
 * run before the list or the editor is used, because reloading, saving and the editor all read the
 * main task. saveNote and deleteNote write the note, move its id between the task's lists (and the
 * day task found by openTaskOfNote for type-40 notes), rebuild the description and re-render.
 * Calendar pickers report back through onResult, and delete clicks come back into deleteNote
 * through DeleteClickListener and DeleteConfirmListener.
 */
package com.valtalio.goalist;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteMgr implements Parcelable, FlexibleDialog.Callback {

  /**
   * Used for resources, preferences and dialogs; setContextAndHandlers can replace it, so code
   * reads this field each time instead of keeping its own copy.
   */
  Context context;

  private IconSet iconSet;

  private Button dateButton;
  /**
   * Date key for a type-30 note. addSingleDateGroup sets it from the note's header or
   * Main.currentDateKey, and onResult replaces it with the picked date.
   */
  private String singleDate;
  private Button fromDateButton;
  private Button toDateButton;
  /**
   * Ends of the from/to range; both start at Main.currentDateKey in addDateRangeGroup and change
   * through onResult.
   */
  private String fromDate;
  private String toDate;

  private ThemeHelper theme;

  /**
   * handler runs posted UI work and is the list dialog's callback handler; refreshHandler is
   * passed to the calendar dialogs.
   */
  private Handler handler;
  private Handler refreshHandler;
  /**
   * Row container inside the list dialog, created in showNotesDialog; reloadNotes does nothing
   * while it is null.
   */
  private LinearLayout container;
  private LinearLayout initialContainer;

  /**
   * Notes loaded by reloadNoteLists from the main task's id lists. It is null until the first
   * load, and addNote, replaceNote and removeNoteFromLists change it in place.
   */
  private List<ViewSettings> notes;

  /**
   * One row per rendered note, in render order; it is emptied on each reload and searched by note
   * id.
   */
  private ArrayList<NoteRowView> noteViews = new ArrayList<NoteRowView>();

  private String uiTag;

  private String filterTag;

  /**
   * When true, notes for which isAmdShown is false are left out of the list and out of
   * hasVisibleNotes.
   */
  private boolean filterActive;

  private boolean newNoteMode;

  private boolean unsavedChanges;

  private GoalistDatabase noteRepository;

  private ChecklistTask mainTask;

  /**
   * Set by createNoteForTask; in saveNote it limits type-40 changes and makes instance id changes
   * also apply to the active task.
   */
  private boolean instanceMode;

  /**
   * Day task that holds an instance note, as found by openTaskOfNote; when set, getActiveTask
   * returns it instead of mainTask.
   */
  private ChecklistTask instanceTask;

  /**
   * Caller-supplied notes, shown instead of notes while listProvided is true; reloadNoteLists
   * fetches each of them again by id.
   */
  private List<ViewSettings> presetNotes;

  /**
   * Package-visible so DeleteClickListener can store its confirmation dialog here and
   * DeleteConfirmListener can dismiss it.
   */
  FlexibleDialog confirmDialog;

  /**
   * The current editor, replaced by each showNoteEditor call. Toolbar and action listeners read
   * this field when clicked, so they act on whichever editor is current at that moment.
   */
  public FlexibleDialog editDialog;

  /**
   * Set to true by single and bulk deletion; nothing in NoteMgr resets it.
   */
  public boolean notesDeleted;

  /**
   * True while the list dialog shows presetNotes. It hides the add, delete-all and settings
   * buttons and makes persistTask do nothing.
   */
  private boolean listProvided = false;

  /**
   * Set on every delete and on any save that changes the note; read through isDirty.
   */
  private boolean dirty;

  public FlexibleDialog optionsDialog;

  /**
   * Records whether the date groups of the current editor have been built; showNoteEditor resets
   * both flags, so each editor builds each group at most once.
   */
  private boolean dailyGroupInit = false;

  private boolean fromToGroupInit = false;

  /**
   * Static, so every NoteMgr shares it. showNotesDialog resets it, and it guards the deferred
   * first population of the list.
   */
  private static boolean populated;

  public FlexibleDialog listDialog;

  /**
   * The only constructor that sets up context, theme, icons and the repository; notes load only
   * after a main task is set.
   */
  public NoteMgr(Context ctx, Handler refresh, Handler callbackHandler,
      LinearLayout initialContainer) {
    init(ctx, refresh, callbackHandler);
    this.initialContainer = initialContainer;
  }

  /**
   * Reads nothing from the Parcel, matching writeToParcel, so the instance has only field defaults
   * until reinitialize and setMainTask give it state.
   */
  public NoteMgr(Parcel source) {}

  /**
   * Adds a row of insert buttons below the editor field named by tag. createLabeledIconButtons
   * returns the row container at index 0 and the buttons after it; i walks those buttons in the
   * order of the array, so each listener block must stay in the same order as its entry. The
   * buttons insert the current date, time or date-time followed by ": ", a bold start tag, a bold
   * end tag, or an empty link tag.
   */
  private void addEditToolbar(final String tag) {
    if (!Main.htmlFeatures) {
      return;
    }
    if (editDialog == null) {
      return;
    }

    View[] views = AppUtils.createLabeledIconButtons(context, R.layout.icon_with_label_not_expanding,
        new int[][] { { 0, R.string.date }, { 0, R.string.time }, { 0, R.string.datetime },
            { 0, R.string.html_tag_b_start }, { 0, R.string.html_tag_b_end },
            { 0, R.string.html_tag_a } });

    // Without a row container there is nothing to attach, so no toolbar is added.
    if (views == null || views[0] == null) {
      return;
    }

    int i = 1;
    if (views != null && views.length >= 2) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Each listener checks the field again when clicked, so a click after the editor has
          // gone does nothing.
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              DateTimeUtils.formatDateNow(context) + ": ");
        }
      });
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              DateTimeUtils.formatTimeOnly(context, System.currentTimeMillis())
                  + ": ");
        }
      });
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              DateTimeUtils.formatCurrentDateTime(context) + ": ");
        }
      });
    }

    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              "<b>");
        }
      });
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              "</b>");
        }
      });
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          EditText editText = (EditText) editDialog.getElementView(tag);
          if (editText == null) {
            AppUtils.log("e", "Got null editText");
            return;
          }
          DialogFactory.insertText(editText,
              "<a href=\"\" target=\"_blank\"></a>");
        }
      });
    }

    // The toolbar sits below a 16-high spacer and is attached through the "edittools" view
    // element.
    editDialog.addElement("SPACER_MINI", "spacer");
    editDialog.setElementArgument("height", 16);
    editDialog.addElement("view", "edittools");
    editDialog.setCustomView(views[0]);
  }

  /**
   * Fills the from/to group with two date buttons, both starting at Main.currentDateKey. Each
   * button opens a calendar dialog tagged DATE_FROM or DATE_TO, and onResult writes the picked key
   * into fromDate or toDate and relabels the button. Nothing happens when the dialog is missing or
   * not visible.
   */
  private void addDateRangeGroup(FlexibleDialog d) {
    if (d == null || !d.isVisible()) {
      return;
    }

    LinearLayout l = (LinearLayout) AppUtils.inflate(context, null, R.layout.buttons_date_from_to);

    fromDate = Main.currentDateKey;
    toDate = fromDate;

    fromDateButton = (Button) l.findViewById(R.id.from_date);
    fromDateButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlexibleDialog.newCalendarDialog(context,
            getRefreshHandler(),
            getHandler(),
            fromDate,
            ActionType.DATE_FROM.name());
      }
    });
    fromDateButton.setText(DateTimeUtils.formatDateString(context, fromDate));

    toDateButton = (Button) l.findViewById(R.id.to_date);
    toDateButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlexibleDialog.newCalendarDialog(context,
            getRefreshHandler(),
            getHandler(),
            toDate,
            ActionType.DATE_TO.name());
      }
    });
    toDateButton.setText(DateTimeUtils.formatDateString(context, toDate));

    d.addViewToGroup("groupFromTo", l);
  }

  /**
   * Lets the user change the default show and HTML flags from the editor. The choice ids 1 to 4
   * used here are the keys the click handler reads back, so both must change together; ids 3 and 4
   * exist only when Main.htmlFeatures is on.
   */
  private void showNoteOptions(ViewSettings n) {
    if (context == null) {
      AppUtils.log("e", "context is null");
      return;
    }
    optionsDialog = new FlexibleDialog(context);
    optionsDialog.setCancelable(false);
    optionsDialog.addElement("multichoiceDialog", "opts");
    optionsDialog.setContext(context);
    optionsDialog.putArgument("__FD_show_check_all", "__FD_false");
    optionsDialog.addChoice("opts", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_utn) + " "
        + context.getString(R.string.by_default),
        1,
        Conf.getBoolean(context, PrefKey.SN_SHOW_UTN.name()));
    optionsDialog.addChoice("opts", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_amd) + " "
        + context.getString(R.string.by_default),
        2,
        Conf.getBoolean(context, PrefKey.SN_SHOW_AMD.name()));
    if (Main.htmlFeatures) {
      optionsDialog.addChoice("opts",
          context.getString(R.string.enable_html) + " " + context.getString(R.string.by_default),
          3,
          Conf.getBoolean(context, PrefKey.SN_ENABLE_HTML.name()));
      optionsDialog.addCheckboxItem("opts",
          context.getString(R.string.simplified_html) + " "
              + context.getString(R.string.by_default),
          4,
          Conf.getBoolean(context, PrefKey.SN_SIMPLIFIED_HTML.name()),
          true);
    }
    optionsDialog.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        optionsDialog.dismiss();
        // The states are read from the dialog object after dismiss; a null map means no preference
        // is written.
        HashMap<Integer, Boolean> choices = optionsDialog.getMultichoiceStates("opts");
        if (choices == null) {
          AppUtils.log("e", "choices is null for opts");
        } else {
          Conf.setBoolean(context,
              PrefKey.SN_SHOW_UTN.name(),
              choices.get(1));
          Conf.setBoolean(context,
              PrefKey.SN_SHOW_AMD.name(),
              choices.get(2));
          if (Main.htmlFeatures) {
            Conf.setBoolean(context,
                PrefKey.SN_ENABLE_HTML.name(),
                choices.get(3));
            Conf.setBoolean(context,
                PrefKey.SN_SIMPLIFIED_HTML.name(),
                choices.get(4));
          }
        }
      }
    });
    FlexibleDialog.showInBackground(context, optionsDialog, getMenuKey());
  }

  /**
   * Replaces the main task's description with the joined type-10 note texts and stores the task.
   * Skipped for a provided list or when no main task is set.
   */
  private void persistTask() {
    if (listProvided) {
      return;
    }
    if (getMainTask() == null) {
      return;
    }
    getMainTask().setDescription(buildDailyNotesText());
    noteRepository.updateTask(getMainTask(), false);
  }

  /**
   * Holds the same defaults as showNoteOptions plus the sort order, so the ids shift by one: 1 is
   * sort, 2 and 3 are the show flags, 4 and 5 the HTML flags. Saving stores them, dismisses the
   * dialog, then reloads the list.
   */
  private void showListSettingsDialog() {
    if (context == null) {
      AppUtils.log("e", "context is null");
      return;
    }

    optionsDialog = new FlexibleDialog(context);
    optionsDialog.setCancelable(false);
    optionsDialog.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (optionsDialog == null) {
          return;
        }
        HashMap<Integer, Boolean> choices = optionsDialog.getMultichoiceStates("opts");
        if (choices == null) {
          return;
        }
        // The analytics event records only the sort setting.
        AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed",
            String.format(
                "Separate Notes module setting %s saved %s",
                PrefKey.SN_SORT_DESC.name(),
                choices.get(1)));
        Conf.setBoolean(context,
            PrefKey.SN_SORT_DESC.name(),
            choices.get(1));
        Conf.setBoolean(context,
            PrefKey.SN_SHOW_UTN.name(),
            choices.get(2));
        Conf.setBoolean(context,
            PrefKey.SN_SHOW_AMD.name(),
            choices.get(3));
        if (Main.htmlFeatures) {
          Conf.setBoolean(context,
              PrefKey.SN_ENABLE_HTML.name(),
              choices.get(4));
          Conf.setBoolean(context,
              PrefKey.SN_SIMPLIFIED_HTML.name(),
              choices.get(5));
        }
        optionsDialog.dismiss();
        reloadNotes();
      }
    });

    optionsDialog.addElement("multichoiceDialog", "opts");
    optionsDialog.setContext(context);
    optionsDialog.putArgument("__FD_show_check_all", "__FD_false");
    optionsDialog.addChoice("opts", context.getString(R.string.sn_sort_desc), 1,
        Conf.getBoolean(context, PrefKey.SN_SORT_DESC.name()));
    optionsDialog.addChoice("opts", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_utn) + " "
        + context.getString(R.string.by_default),
        2,
        Conf.getBoolean(context, PrefKey.SN_SHOW_UTN.name()));
    optionsDialog.addChoice("opts", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_amd) + " "
        + context.getString(R.string.by_default),
        3,
        Conf.getBoolean(context, PrefKey.SN_SHOW_AMD.name()));
    if (Main.htmlFeatures) {
      optionsDialog.addChoice("opts",
          context.getString(R.string.enable_html) + " " + context.getString(R.string.by_default),
          4,
          Conf.getBoolean(context, PrefKey.SN_ENABLE_HTML.name()));
      optionsDialog.addCheckboxItem("opts",
          context.getString(R.string.simplified_html) + " "
              + context.getString(R.string.by_default),
          5,
          Conf.getBoolean(context, PrefKey.SN_SIMPLIFIED_HTML.name()),
          true);
    }
    FlexibleDialog.showInBackground(context, optionsDialog, getMenuKey());
  }

  /**
   * Joins the note texts of t in three passes, with a blank line between items. First come the
   * instance notes of t whose header equals dailyNoteTag, then the notes in t's daily id list,
   * then t's description when it is not blank. Notes failing isUtnShown are skipped in both
   * passes. The shared counter i decides whether a separator goes first; for example texts A and B
   * plus description D give A, blank line, B, blank line, D, and with no notes just D.
   */
  public static String buildNotesText(Context ctx, ChecklistTask t,
      String dailyNoteTag, List<ViewSettings> notes) {
    StringBuilder sb = new StringBuilder("");
    int i = 0;
    final List<Integer> dayNoteIds = t.getInstanceNoteIds();
    for (ViewSettings n : notes) {
      if (!n.isUtnShown(ctx)) {
        continue;
      }
      if (AppUtils.listContainsInt(dayNoteIds, n.getFontSize())) {
        if (n.getHeader() != null && n.getHeader().equals(dailyNoteTag)) {
          if (i++ > 0) {
            sb.append("\n\n");
          }
          sb.append(n.getFooter());
        }
      }
    }

    final List<Integer> dailyNoteIds = t.getDailyNoteIds();
    for (ViewSettings n : notes) {
      if (!n.isUtnShown(ctx)) {
        continue;
      }
      if (AppUtils.listContainsInt(dailyNoteIds, n.getFontSize())) {
        if (i++ > 0) {
          sb.append("\n\n");
        }
        sb.append(n.getFooter());
      }
    }

    if (!AppUtils.isBlank(t.getDescription())) {
      if (i > 0) {
        sb.append("\n\n");
      }
      sb.append(t.getDescription());
    }
    return sb.toString();
  }

  /**
   * Stores the instance list of getActiveTask under "mlt_note_ids": the found day task when one is
   * set, otherwise the main task.
   */
  private void saveNoteIds() {
    if (getActiveTask() != null) {
      noteRepository.updateTaskData(getActiveTask(),
          "mlt_note_ids",
          getActiveTask().getInstanceList());
    } else {
      noteRepository.updateTaskData(getMainTask(),
          "mlt_note_ids",
          getMainTask().getInstanceList());
    }
  }

  /**
   * Finds the day task that owns an instance note and makes it instanceTask. Today's tasks come
   * from Ops; tasks of other days come from the repository by the day list's sort number. The
   * first task whose instance note ids contain noteId wins. If none matches, or the tag is blank,
   * instanceTask keeps its previous value.
   */
  private void openTaskOfNote(String dayNoteTag, int noteId) {
    if (AppUtils.isBlank(dayNoteTag)) {
      return;
    }
    ArrayList<ChecklistTask> tasks;
    if (dayNoteTag.equals(Ops.getTodayKey(context))) {
      tasks = Ops.getDayList(context);
    } else {
      ListOption day = noteRepository.getOrAddDayList(dayNoteTag,
          "default", false);
      if (day == null) {
        // When no day list exists for the tag, an error message is shown and instanceTask is left
        // as it was.
        DialogFactory.showOkMessageText(context, "ERROR 11338");
        return;
      }
      int dayId = day.getSortNumber();
      tasks = noteRepository.getDayTasksForList(dayId, "NoteMgr.findInstTask");
    }
    if (tasks != null) {
      for (ChecklistTask t : tasks) {
        if (AppUtils.listContainsInt(t.getInstanceNoteIds(), noteId)) {
          // Found the correct task
          setInstanceTask(t);
          break;
        }
      }
    }
  }

  /**
   * Linear search of the rendered rows by note id. It returns null when the note has no row, for
   * example after reloadNotes emptied noteViews and before the posted repopulation ran.
   */
  private NoteRowView findNoteView(int noteId) {
    for (NoteRowView noteView : noteViews) {
      if (noteView.getNoteIndex() == noteId) {
        return noteView;
      }
    }
    return null;
  }

  /**
   * Applies the editor's contents to newNote and stores it. It returns false only when the
   * instance-type rules refuse the change, so callers keep the editor open. Blank text returns
   * true without storing anything for a new note, and deletes an existing note. The note id
   * (getFontSize) is what goes into the task lists, and the type code (getMaxRows) picks the list:
   * 10 through addDayListId, 30 through addParallelId, 40 through addInstanceNoteId.
   */
  private boolean saveNote(final boolean editing, final ViewSettings original,
      // Original can be null:
      final ViewSettings newNote,
      boolean showTitle) {
    boolean changeNotify = false;
    boolean changeReloadNotes = false;
    final String text = editDialog.getTextValue("note");
    // Choice ids 1 and 2, as added in showNoteEditor for both the params group and the type group.
    Integer Key1Value = 1;
    Integer Key2Value = 2;

    HashMap<Integer, Boolean> choices = editDialog.getMultichoiceStates("params");
    if (choices == null) {
      AppUtils.log("e", "choices is null");
    } else {
      newNote.setShowUtnFlag(choices.get(Key1Value));
      newNote.setShowAmdFlag(choices.get(Key2Value));
    }
    if (Main.htmlFeatures) {
      choices = editDialog.getMultichoiceStates("type");
      if (choices == null) {
        AppUtils.log("e", "choices is null for note type");
      } else {
        newNote.setEnableHtmlFlag(choices.get(Key1Value));
        newNote.setSimplifiedHtmlFlag(choices.get(Key2Value));
      }
    }

    // Stores the main task id in the note when that id is positive.
    if (getMainTask() != null && getMainTask().getId() > 0) {
      newNote.setLineSpacing(getMainTask().getId());
    }

    // Type and date handling run only when the module is available; otherwise the type set in
    // showNoteEditor stays, either copied from the note or taken from the default preference.
    final boolean noteModuleActive = Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300);

    if (noteModuleActive) {
      newNote.setMaxRows(typeCodeFromIndex(context,
          editDialog.getSelectedIndex(ActionType.TYPE.name())));
      // Type 30 takes the date picked in the daily group; when singleDate is null the header is
      // left unchanged.
      if (newNote.getMaxRows() == 30) {
        if (singleDate != null) {
          newNote.setHeader(singleDate);
        }
      }
      // Outside instance mode a type-40 note gets today's key as header; in instance mode its
      // header is kept.
      if (newNote.getMaxRows() == 40) {
        if (instanceMode && original != null && original.getMaxRows() != 40) {
          DialogFactory.showOkMessageText(context,
              getContext().getString(R.string.sn_instance_only_day_plan));
          return false;
        }
        if (!instanceMode) {
          newNote.setHeader(Main.currentDateKey);
        }
      }
      // In instance mode a note may be type 40 only if it already was. A new note, or a change to
      // type 40, is refused with a message and false.
      if (instanceMode && newNote.getMaxRows() == 40
          && (original == null || original != null
              && original.getMaxRows() != 40)) {
        DialogFactory.showOkMessageText(context,
            getContext().getString(R.string.sn_instance_only_day_plan));
        return false;
      }
      // Before an existing instance note is edited in instance mode, its day task is located so
      // the id changes below reach the right task.
      if (instanceMode && original != null && original.getMaxRows() == 40) {
        openTaskOfNote(original.getHeader(), original.getFontSize());
      }
    }
    // Type-10 notes get the formatted current date as header.
    if (newNote.getMaxRows() == 10) {
      newNote.setHeader(DateTimeUtils.formatDateNow(context));
    }

    if (AppUtils.isBlank(text)) {
      // Empty
      if (!editing) {
        return true;
      }
      // Seems the user wants to delete the note
      deleteNote(original, editDialog, false);
      dirty = true;
      changeReloadNotes = true;
    } else {
      // Not empty
      newNote.setFooter(text);
      if (editing) {
        // Simply update the existing one
        noteRepository.updateNote(newNote);
        // Keeps the edited note at the same position in the list.
        replaceNote(original, newNote);
        // On a type change the id leaves the old type's list and joins the new type's list; in
        // instance mode type-40 ids also move in the active task. Both changes force a reload.
        if (original != null && newNote.getMaxRows() != original.getMaxRows()) {
          // The note type has changed. This means we must handle
          // deletion of note and addition of other note.
          if (original.getMaxRows() == 10) {
            getMainTask().removeDayListId(original.getFontSize());
          }
          if (original.getMaxRows() == 40) {
            if (instanceMode) {
              getActiveTask().removeInstanceNoteId(original.getFontSize());
            }
            getMainTask().removeInstanceNoteId(original.getFontSize());
          }
          if (original.getMaxRows() == 30) {
            getMainTask().removeParallelId(original.getFontSize());
          }
          if (newNote.getMaxRows() == 10) {
            getMainTask().addDayListId(newNote.getFontSize());
          }
          if (newNote.getMaxRows() == 40) {
            if (instanceMode) {
              getActiveTask().addInstanceNoteId(newNote.getFontSize());
            }
            getMainTask().addInstanceNoteId(newNote.getFontSize());
          }
          if (newNote.getMaxRows() == 30) {
            getMainTask().addParallelId(newNote.getFontSize());
          }
          changeNotify = true;
          changeReloadNotes = true;
        }
        // Update view
        NoteRowView noteView = findNoteView(original.getFontSize());
        // Without a type change no reload happens, so the row is rebound in place here.
        if (noteView != null) {
          noteView.bindNote();
        }
      } else {
        // Create new entry
        noteRepository.addNote(newNote);
        // The id read from newNote after addNote is the one put into the task list.
        if (newNote.getMaxRows() == 10) {
          getMainTask().addDayListId(newNote.getFontSize());
        } else if (newNote.getMaxRows() == 30) {
          getMainTask().addParallelId(newNote.getFontSize());
        } else if (newNote.getMaxRows() == 40) {
          if (instanceMode) {
            getActiveTask().addInstanceNoteId(newNote.getFontSize());
          }
          getMainTask().addInstanceNoteId(newNote.getFontSize());
        }
        addNote(newNote);
        changeNotify = true;
        changeReloadNotes = true;
      }
      // Writes the active task's instance list and the whole main task, marks dirty only when the
      // note differs from the original, then rebuilds the description.
      saveNoteIds();
      noteRepository.updateTask(getMainTask(), false);
      if (!ViewSettings.isSameAs(original, newNote)) {
        dirty = true;
      }
      persistTask();
    }

    // A full reload rebuilds every row; it is needed when a note was added, deleted or changed
    // type.
    if (changeReloadNotes || changeNotify) {
      reloadNotes();
    }

    // Tells the editor's listener that a submit happened, tagged with getUiKey. The new-note
    // button passes false, so a save followed by a fresh editor does not send it.
    if (showTitle) {
      FlexibleDialog.Callback l = editDialog.listener;
      if (l != null) {
        l.onResult(getUiKey(), "__FD_clicked", "SUBMIT");
      }
    }
    return true;
  }

  /**
   * Reads the notes again and re-renders the list. noteViews is emptied at once, but the rows are
   * removed and rebuilt later on the handler; populateNoteList clears the loading title when done.
   * Nothing happens while there is no list container.
   */
  private void reloadNotes() {
    if (listDialog != null) {
      listDialog.setTitle(context.getString(R.string.loading_notes));
    }
    if (container == null) {
      AppUtils.log("e", "mContainer is null");
      return;
    }
    reloadNoteLists();
    noteViews = new ArrayList<NoteRowView>();
    AppUtils.postRunnable(context, getHandler(),
        new Runnable() {

          @Override
          public void run() {
            container.removeAllViews();
            populateNoteList();
          }
        }, true, true);
  }

  /**
   * Reuses the from/to layout for a single date: the to-button and the separator are hidden, and
   * the from-button shows singleDate, which starts from the given header or, when that is null,
   * Main.currentDateKey. A picked date comes back through onResult under the DATE tag.
   */
  private void addSingleDateGroup(FlexibleDialog d, String date) {
    if (d == null || !d.isVisible()) {
      return;
    }
    LinearLayout l = (LinearLayout) AppUtils.inflate(context, null, R.layout.buttons_date_from_to);

    View v = l.findViewById(R.id.to_date);
    if (v != null) {
      v.setVisibility(LinearLayout.GONE);
    }
    v = l.findViewById(R.id.separator);
    if (v != null) {
      v.setVisibility(LinearLayout.GONE);
    }

    singleDate = date == null ? Main.currentDateKey : date;

    dateButton = (Button) l.findViewById(R.id.from_date);
    if (dateButton != null) {
      dateButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          FlexibleDialog.newCalendarDialog(context,
              getRefreshHandler(),
              getHandler(),
              singleDate,
              ActionType.DATE.name());
        }
      });
    }
    dateButton.setText(DateTimeUtils.formatDateString(context, singleDate));

    d.addViewToGroup("groupDaily", l);
  }

  /**
   * Builds the editor's top row: new, share, delete, read aloud and options. Index 0 is the row
   * container and i walks the buttons in array order, so a button that is not wanted is hidden
   * rather than skipped, which keeps the indexes aligned. New-note is hidden for provided lists,
   * for editors opened without title, and when the module is unavailable.
   */
  private void addNoteActions(final boolean editing, final ViewSettings noteBak, final ViewSettings n,
      final boolean showTitle) {
    View[] views = AppUtils.createViewRows(context,
        new int[][] {
            { iconSet.getIcon(IconSet.ICON_ADD), R.string.new_note },
            { iconSet.getIcon(IconSet.ICON_SHARE), R.string.share },
            { iconSet.getIcon(IconSet.ICON_DELETE), R.string.delete },
            { iconSet.getIcon(IconSet.ICON_SPEAK), R.string.read_aloud },
            { iconSet.getIcon(IconSet.ICON_MORE), R.string.toolbar_more },
        });
    if (views == null || views[0] == null) {
      return;
    }
    editDialog.addUpperView(views[0]);
    int i = 1;
    if (views != null && views.length >= 2) {
      if (listProvided || !showTitle || !Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300)) {
        views[i++].setVisibility(View.GONE);
      } else {
        // Passing false for showTitle suppresses the submit callback on this save; the new editor
        // keeps the current showTitle value.
        views[i++].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Save and open a new dialog
            if (saveNote(editing, noteBak, n, false)) {
              FlexibleDialog.dismissDialog(editDialog);
              showNoteEditor(null, showTitle);
            }
          }
        });
      }
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (editDialog == null) {
            return;
          }
          // Shares the text currently in the editor, even if it has not been saved.
          AppUtils.shareText(context,
              context.getString(R.string.notes_share_subject),
              editDialog.getTextValue("note"));
          AppUtils.sendAnalyticsEvent(context, "Usage", "Separate Notes option used",
              String.format("Separate Notes option %s used", "Share 1 note"));
        }
      });
    }
    if (views != null && views.length >= i + 1) {
      // Constructed with editing as the confirm flag, so a note not yet saved is discarded
      // without asking.
      views[i++].setOnClickListener(createDeleteListener(n, editing, editDialog));
    }
    if (Conf.isTtsModuleAvailable(context)) {
      if (views != null && views.length >= i + 1) {
        views[i++].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (editDialog == null) {
              return;
            }
            // Reads the editor's current text aloud through a background task.
            AppUtils.startBackgroundTask(context,
                true,
                editDialog.getTextValue("note"),
                0,
                0,
                200,
                0,
                "",
                null,
                true);
          }
        });
      }
    } else {
      // Without text-to-speech the read button is hidden but still takes its index.
      if (views != null && views.length >= i + 1) {
        views[i++].setVisibility(View.GONE);
      }
    }
    if (views != null && views.length >= i + 1) {
      views[i++].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showNoteOptions(n);
        }
      });
    }
  }

  /**
   * Sets the title on the main task copy and loads the note lists again; nothing is written to the
   * database here.
   */
  public void setTaskTitle(String title) {
    getMainTask().setTitle(title);
    reloadNoteLists();
  }

  /**
   * Creates the row for one note. It attaches the row when a container exists and records it in
   * noteViews even when none does; dayInt is passed to the row, null for the first note of a
   * group.
   */
  public void addNoteView(ViewSettings n, Integer dayInt) {
    if (n == null) {
      AppUtils.log("e", "note is null");
      return;
    }
    if (context == null) {
      AppUtils.log("e", "Context is null");
      return;
    }

    NoteRowView noteView = new NoteRowView(this, n.getFontSize(), container, dayInt);

    if (container != null) {
      container.addView(noteView.getRootView());
    }
    noteViews.add(noteView);
    onNotesChanged();
  }

  /**
   * Renders either presetNotes or notes into the container; an empty source hides the list dialog
   * instead. groupCount counts runs of equal type codes in list order, so types 10, 10, 30, 40
   * give 3. Headers appear when there is more than one run or the list was provided. Each new type
   * gets a spacer (none before the first), a plural header and a smaller spacer, and resets the
   * day gap.
   */
  private void populateNoteList() {
    List<ViewSettings> dataSource;
    if (listProvided) {
      dataSource = presetNotes;
    } else {
      dataSource = getNotes();
    }
    if (dataSource == null || dataSource.size() == 0) {
      FlexibleDialog.hideDialog(listDialog);
      AppUtils.logError("Notes list empty, hiding dialog");
      return;
    }
    AppUtils.logError("populateNoteList START");

    int lastTypeOfRender = -1;
    String nextDayTag = null;
    int i = 0;
    int groupCount = 0;
    int type = -1;
    for (ViewSettings n : dataSource) {
      if (n.getMaxRows() != type) {
        groupCount++;
        type = n.getMaxRows();
      }
    }
    Integer dayInt = null;
    for (ViewSettings n : dataSource) {
      if (isFilterActive() && !n.isAmdShown(context)) {
        continue;
      }
      if ((listProvided || groupCount > 1) && (lastTypeOfRender != n.getMaxRows())) {
        if (i != 0) {
          container.addView(listDialog.createSpacer(32));
        }
        container.addView(listDialog.createPathView(
            getTypePluralHeader(context, n.getMaxRows()),
            null,
            null,
            null,
            theme,
            AppUtils.getThemeId(context) < 10));
        container.addView(listDialog.createSpacer(16));
        lastTypeOfRender = n.getMaxRows();
        dayInt = null;
        i++;
      } else {
        // Inside a group, each note other than type 10 gets the number of days between the
        // previous rendered note's header and its own; the first note gets null.
        if (n.getMaxRows() != 10) {
          if (nextDayTag != null) {
            dayInt = DateTimeUtils.daysBetween(nextDayTag, n.getHeader());
          }
        }
      }
      // Notes skipped by the filter never reach this point, so the gap is measured from the last
      // note actually shown.
      nextDayTag = n.getHeader();
      addNoteView(n, dayInt);
    }
    // Clearing the title ends the loading state set by reloadNotes and showNotesDialog.
    if (listDialog != null) {
      listDialog.setTitle("");
    }
  }

  /**
   * Adds a three-entry type spinner under the options expander, plus two empty date groups.
   * Spinner index maps to type code through typeCodeFromIndex: index 0 to 10, 1 to 30, 2 to 40.
   * For example, type 40 preselects index 2, and a type that matches none leaves index 0. The
   * runnable from createDateGroupSwitcher fills the groups later.
   */
  public void addTypeSpinner(FlexibleDialog d, ViewSettings noteBak, int type) {
    d.addElement("SPACER_MINI", "spacer");
    d.setElementArgument("height", 8);
    d.setExpander("expander");
    d.addElement("multiLineSpinner", ActionType.TYPE.name());
    d.setExpander("expander");
    String[] options = new String[3];
    int selectedPos = 0;
    for (int i = 0; i < 3; i++) {
      options[i] = getTypeName(context, i);
      if (type == typeCodeFromIndex(context, i)) {
        selectedPos = i;
      }
    }
    d.setSelectionRunnable(createDateGroupSwitcher(d, noteBak));
    d.setList(options);
    d.setInitialIntValue(selectedPos);
    d.addElement("group", "groupDaily");
    d.setExpander("expander");
    d.addElement("group", "groupFromTo");
    d.setExpander("expander");
  }

  /**
   * Setup shared by the constructor: theme and icons follow the current theme id, and the
   * repository singleton is kept for all reads and writes.
   */
  private void init(Context ctx, Handler refresh, Handler callbackHandler) {
    context = ctx;

    theme = ThemeHelper.getInstance(context, AppUtils.getThemeId(context));
    iconSet = IconSet.forTheme(context, AppUtils.getThemeId(context));

    noteRepository = GoalistDatabase.getInstance(context);

    handler = callbackHandler;
    refreshHandler = refresh;

    dirty = false;
  }

  public void setUiTag(String tag) {
    this.uiTag = tag;
  }

  public void setNewNoteMode(boolean flag) {
    newNoteMode = flag;
  }

  /**
   * Empty hook, called after each row is added and after all notes are deleted.
   */
  public void onNotesChanged() {}

  public void setFilterActive(boolean flag) {
    this.filterActive = flag;
  }

  /**
   * Maps a type code to a plural header string: 30 and 40 have their own, and any other code gets
   * the general one.
   */
  public static String getTypePluralHeader(Context context, int i) {
    return context.getString(i == 30
        ? R.string.note_type_daily_plural_header
        : (i == 40
            ? R.string.note_type_instance_plural_header
            : R.string.note_type_general_plural_header));
  }

  /**
   * Takes a spinner index, not a type code: 1 and 2 give the daily and instance names, and any
   * other index the general one, in line with typeCodeFromIndex.
   */
  public static String getTypeName(Context context, int i) {
    return context.getString(i == 1
        ? R.string.note_type_daily
        : ((i == 2
            ? R.string.note_type_instance
            : R.string.note_type_general)));
  }

  public boolean isNewNoteMode() {
    return newNoteMode;
  }

  public boolean isFilterActive() {
    return filterActive;
  }

  public void setUnsavedChanges(boolean flag) {
    this.unsavedChanges = flag;
  }

  /**
   * Joins the texts of the loaded type-10 notes that pass isUtnShown, with a blank line between
   * them; two such notes X and Y give X, blank line, Y. notes must already be loaded.
   */
  public String buildDailyNotesText() {
    StringBuilder sb = new StringBuilder("");
    int i = 0;
    for (ViewSettings n : getNotes()) {
      if (n.getMaxRows() == 10) {
        if (!n.isUtnShown(context)) {
          continue;
        }
        if (i++ > 0) {
          sb.append("\n\n");
        }
        sb.append(n.getFooter());
      }
    }
    return sb.toString();
  }

  public boolean hasUnsavedChanges() {
    return unsavedChanges;
  }

  /**
   * Deletes a note from the repository and from whichever main-task id list holds it, tested in
   * the order getNoteIds, getDailyNoteIds, getInstanceNoteIds. For an instance id the owning day
   * task is located first, the id is removed there too, and the instance list is saved. Then the
   * row is refreshed, the note is dropped from the lists, dirty is set and the description is
   * rebuilt. The list dialog closes when no notes remain, and d's listener is told DELETE only
   * when tellMainActivity is true.
   */
  public void deleteNote(ViewSettings note, FlexibleDialog d, boolean tellMainActivity) {
    if (note == null) {
      AppUtils.log("e", "note=" + note);
      return;
    }

    noteRepository.deleteNote(note.getFontSize());

    if (getMainTask() != null) {
      // Edit the note list of the task
      if (getMainTask().getNoteIds().contains(note.getFontSize())) {
        // This is a general note
        getMainTask().removeDayListId(note.getFontSize());
        noteRepository.updateTask(getMainTask(), false);
      } else if (getMainTask().getDailyNoteIds().contains(note.getFontSize())) {
        // This is a daily note
        getMainTask().removeParallelId(note.getFontSize());
        noteRepository.updateTask(getMainTask(), false);
      } else if (getMainTask().getInstanceNoteIds().contains(note.getFontSize())) {
        getMainTask().removeInstanceNoteId(note.getFontSize());
        openTaskOfNote(note.getHeader(), note.getFontSize());
        // getActiveTask is instanceTask when one is set (found just above or earlier), otherwise
        // the main task.
        getActiveTask().removeInstanceNoteId(note.getFontSize());
        saveNoteIds();
      }
    }

    NoteRowView noteView = findNoteView(note.getFontSize());
    if (noteView != null) {
      noteView.refreshLayout();
    }

    removeNoteFromLists(note);
    dirty = true;
    persistTask();
    if (listDialog != null && (getNotes() == null || getNotes().size() == 0)) {
      listDialog.dismiss();
    }

    if (tellMainActivity && d != null) {
      FlexibleDialog.Callback l = d.listener;
      if (l != null) {
        l.onResult(getUiKey(), "__FD_clicked", ActionType.DELETE.name());
      }
    }
  }

  /**
   * Removes only the first match by id from notes and from noteViews, and dismisses the list
   * dialog once no rows are left.
   */
  public void removeNoteFromLists(ViewSettings note) {
    if (notes == null) {
      return;
    }
    for (int i = 0; i < notes.size(); i++) {
      if (notes.get(i).getFontSize() == note.getFontSize()) {
        notes.remove(i);
        break;
      }
    }
    for (int i = 0; i < noteViews.size(); i++) {
      if (noteViews.get(i).getNoteIndex() == note.getFontSize()) {
        noteViews.remove(i);
        break;
      }
    }
    if (noteViews.size() <= 0) {
      if (listDialog != null) {
        listDialog.dismiss();
      }
    }
  }

  public LinearLayout getContainer() {
    return container;
  }

  public Context getContext() {
    return context;
  }

  public String getFilterTag() {
    return filterTag;
  }

  /**
   * Fetches the singleton through the current context on each call instead of using the stored
   * repository.
   */
  public GoalistDatabase getDatabase() {
    return GoalistDatabase.getInstance(getContext());
  }

  /**
   * The listener keeps this manager, the note and d, and asks for confirmation first only when
   * edit is true.
   */
  public View.OnClickListener createDeleteListener(ViewSettings n, boolean edit, FlexibleDialog d) {
    return new DeleteClickListener(this, edit, n, d);
  }

  /**
   * Prefers the day task set by openTaskOfNote; without one, returns the main task.
   */
  public ChecklistTask getActiveTask() {
    if (instanceTask != null) {
      return instanceTask;
    }
    return mainTask;
  }

  public FlexibleDialog getListDialog() {
    return listDialog;
  }

  public Handler getRefreshHandler() {
    return refreshHandler;
  }

  /**
   * An id of 0 or less, or a missing or empty list, gives null; otherwise the loaded notes are
   * searched in order.
   */
  public ViewSettings findNoteById(int fontSize) {
    if (fontSize <= 0 || getNotes() == null || getNotes().size() == 0) {
      return null;
    }
    for (ViewSettings n : getNotes()) {
      if (n.getFontSize() == fontSize) {
        return n;
      }
    }
    return null;
  }

  public View.OnClickListener createShareListener(final ViewSettings note) {
    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Notes with HTML enabled are shared as plain text; all other notes as their stored text.
        AppUtils.shareText(context,
            context.getString(R.string.notes_share_subject),
            note.isEnableHtml(context) ? note.getPlainText() : note.getFooter());
        AppUtils.sendAnalyticsEvent(context, "Usage", "Separate Notes option used",
            String.format("Separate Notes option %s used", "Share 1 note"));
      }
    };
  }

  public List<ViewSettings> getNotes() {
    return notes;
  }

  /**
   * Receives calendar results. The tag names which date the picked key (a String) replaces, and
   * the matching button is relabelled; any speech is silenced first. Other tags are ignored, and a
   * date is ignored while its button has not been built.
   */
  @Override
  public void onResult(String tag, String action, Object result) {
    AppUtils.logError("tag=" + tag + " action=" + action + " data=" + result);
    Ops.silenceSpeech(context);

    if (tag.equals(ActionType.DATE.name()) && dateButton != null) {
      singleDate = (String) result;
      dateButton.setText(DateTimeUtils.formatDateString(context, singleDate));
    } else if (tag.equals(ActionType.DATE_FROM.name()) && fromDateButton != null) {
      fromDate = (String) result;
      fromDateButton.setText(DateTimeUtils.formatDateString(context, fromDate));
    } else if (tag.equals(ActionType.DATE_TO.name()) && toDateButton != null) {
      toDate = (String) result;
      toDateButton.setText(DateTimeUtils.formatDateString(context, toDate));
    }
  }


  /**
   * Converts a spinner index to a type code: 1 gives 30, 2 gives 40, and any other index gives 10.
   * The context is not used.
   */
  public static int typeCodeFromIndex(Context ctx, int i) {
    return (i == 1
        ? 30
        : (i == 2
            ? 40
            : 10));
  }

  public String getMenuKey() {
    return ActionType.SN_MENU.name();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public ChecklistTask getMainTask() {
    return mainTask;
  }

  @Override
  public void onPositive(DialogFragment fragment) {}

  @Override
  public void onNegative(DialogFragment fragment) {}

  public IconSet getIconSet() {
    return iconSet;
  }

  /**
   * Key for the list and editor dialogs and the tag sent with submit and delete callbacks; a blank
   * uiTag falls back to SN_UI.
   */
  public String getUiKey() {
    return AppUtils.isBlank(uiTag) ? ActionType.SN_UI.name() : uiTag;
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Uses the same filter as populateNoteList: with the filter off any note counts, and with it on
   * only notes for which isAmdShown is true.
   */
  public boolean hasVisibleNotes() {
    if (getNotes() == null || getNotes().size() == 0) {
      return false;
    }
    if (!isFilterActive()) {
      return true;
    }
    for (ViewSettings n : getNotes()) {
      if (n.isAmdShown(context)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empty hook, called from createNoteForTask.
   */
  public void onRefresh(boolean editing) {}

  /**
   * Opens an editor for noteBak, or for a new note when it is null. Edits go into the working copy
   * n, so noteBak stays unchanged until saveNote compares and replaces it. A new note takes the
   * main task id and the default type preference. The save button dismisses only when saveNote
   * returns true, so a refused type change leaves the editor open.
   */
  public void showNoteEditor(final ViewSettings noteBak, final boolean showTitle) {
    editDialog = new FlexibleDialog(context);
    editDialog.putArgument("__FD_wider_landscape", "__FD_true");
    editDialog.putArgument("__FD_rightButton", context.getString(R.string.save));
    final boolean editing = (noteBak != null);
    final ViewSettings n = new ViewSettings();

    if (noteBak == null) {
      n.setLineSpacing(getMainTask().getId());
      n.setMaxRows(Conf.getInt(context, PrefKey.SN_DEFAULT_TYPE.name()));
    } else {
      n.copyFrom(noteBak);
    }

    // The top actions and date-group flags are set up only when the module is available; the flags
    // are reset so this editor builds its own date groups.
    if (Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300)) {
      addNoteActions(editing, noteBak, n, showTitle);
      dailyGroupInit = false;
      fromToGroupInit = false;
    }

    editDialog.addElement("SPACER_MINI", "spacer");
    editDialog.setElementArgument("height", 8);

    editDialog.addElement("textInput", "note");
    editDialog.setElementArgument("seamless", true);
    editDialog.setMaxLines(100);
    editDialog.setHintText(context.getString(R.string.edit_notes_dialog_hint));
    if (editing) {
      editDialog.setInitialValue(noteBak.getFooter());
    }
    // The cursor moves to the end and the keyboard opens, except when a filter is active and at most one note exists.
    if (!isFilterActive() || (getNotes() != null && getNotes().size() > 1)) {
      editDialog.setCursorEnd();
      editDialog.setRequestFocus();
    }

    if (Main.htmlFeatures) {
      addEditToolbar("note");
    }

    editDialog.addElement("SPACER_MINI", "spacer");
    editDialog.setElementArgument("height", 16);
    editDialog.addElement("expander", "expander");
    editDialog.setElementArgument("expanderTitle", context.getString(R.string.toolbar_opts));
    editDialog.setElementArgument("expanded", "__FD_false");
    if (Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300)) {
      // The spinner gets the working copy, whose header later seeds the daily date button.
      addTypeSpinner(editDialog, n, n.getMaxRows());
    }
    editDialog.setCancelable(false);
    editDialog.putArgument("__FD_show_check_all", "__FD_false");
    editDialog.addElement("multichoiceDialog", "params");
    editDialog.setExpander("expander");
    // saveNote reads choice ids 1 and 2 back; the initial check states come from the note's own
    // flags.
    editDialog.addChoice("params", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_utn),
        1,
        n.isUtnShown(context));
    editDialog.addChoice("params", context.getString(R.string.show) + " "
        + context.getString(R.string.show_note_amd),
        2,
        n.isAmdShown(context));
    if (Main.htmlFeatures) {
      editDialog.addElement("multichoiceDialog", "type");
      editDialog.setExpander("expander");
      editDialog.addChoice("type",
          context.getString(R.string.enable_html),
          1,
          n.isEnableHtml(context));
      editDialog.addCheckboxItem("type",
          context.getString(R.string.simplified_html),
          2,
          n.isSimplifiedHtml(context),
          true);
    }

    editDialog.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (saveNote(editing, noteBak, n, true)) {
          FlexibleDialog.dismissDialog(editDialog);
        }
      }
    });

    FlexibleDialog.showInBackground(context, editDialog, getUiKey());
  }

  /**
   * Returns the runnable that matches the date groups to the selected type. Type 30 shows the
   * single-date group and hides the range group; types 10 and 40 hide both. Each group is built
   * only the first time it is needed in an editor, guarded by the init flags. The runnable reads
   * editDialog when it runs, so it always uses the current editor.
   */
  public Runnable createDateGroupSwitcher(final FlexibleDialog d, final ViewSettings noteBak) {
    return new Runnable() {
      @Override
      public void run() {
        if (editDialog == null) {
          return;
        }
        int type = typeCodeFromIndex(context,
            editDialog.getSelectedIndex(ActionType.TYPE.name()));
        if (type == 30) {
          editDialog.hideElement("groupFromTo");
          editDialog.showElement("groupDaily");
          if (!dailyGroupInit) {
            addSingleDateGroup(d, noteBak.getHeader());
            dailyGroupInit = true;
          }
        } else if (type == 20) {
          editDialog.hideElement("groupDaily");
          editDialog.showElement("groupFromTo");
          if (!fromToGroupInit) {
            addDateRangeGroup(d);
            fromToGroupInit = true;
          }
        } else {
          editDialog.hideElement("groupDaily");
          editDialog.hideElement("groupFromTo");
        }
      }
    };
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Opens the note list, or an editor instead. Without reopen and with no loaded notes, an empty
   * editor opens; with exactly one note and no module, that note opens in an editor without title.
   * Otherwise any old list dialog is dismissed and a new one is built with a new container and
   * empty noteViews, and its rows are filled when it starts, through the handler. notesToShow and
   * listProvided are stored first because later clicks and reloads read them.
   */
  public void showNotesDialog(final boolean reopen, List<ViewSettings> notesToShow,
      boolean listProvided) {
    presetNotes = notesToShow;
    this.listProvided = listProvided;

    // reopen forces the list even when notes is empty or null.
    if (reopen || getNotes() != null && getNotes().size() != 0) {
      // Go on with opening the list dialog...
    } else {
      // No notes yet: open the editor for a new note
      showNoteEditor(null, true);
      return;
    }
    if (context == null) {
      AppUtils.log("e", "context is null");
      return;
    }

    // Only one note: open it in the editor directly
    if (!reopen && getNotes().size() == 1 && !Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300)) {
      showNoteEditor(getNotes().get(0), false);
      return;
    }

    if (listDialog != null) {
      listDialog.dismiss();
    }

    listDialog = new FlexibleDialog(context);
    listDialog.putArgument("title", context.getString(R.string.loading_notes));
    listDialog.putArgument("__FD_full_width", "__FD_true");
    // The "showNotesThenChecklist" key gets two buttons for the checklist choice; any other key
    // gets a single close button.
    if (AppUtils.equalsNullable(getUiKey(), "showNotesThenChecklist")) {
      listDialog.putArgument("__FD_leftButton", context.getString(R.string.dont_show_checklist));
      listDialog.putArgument("__FD_rightButton", context.getString(R.string.show_checklist));
    } else {
      listDialog.putArgument("__FD_rightButton", context.getString(R.string.close));
      listDialog.putArgument("__FD_leftButton", "__FD_hide");
    }

    listDialog.setContext(context);
    listDialog.setCallbackHandler(handler);

    container = (LinearLayout) AppUtils.inflate(context, null,
        R.layout.checklist_container);
    noteViews = new ArrayList<NoteRowView>();
    listDialog.addElement("view", "container");
    listDialog.setCustomView(container);

    // Reset before the start runnable is installed, so the new dialog populates once even if its
    // start runs again.
    populated = false;
    listDialog.setOnStartRunnable(new Runnable() {
      @Override
      public void run() {
        AppUtils.postRunnable(context, getHandler(), new Runnable() {
          @Override
          public void run() {
            if (populated) {
              // Guard against populating the list twice
              return;
            }
            populateNoteList();
            populated = true;
          }
        }, true, true);
      }
    });

    if (Modules.isModuleAvailable(context, R.integer.mod_sn_id, 300)) {
      // Follows the same layout as the editor row: views[0] is the container and i walks the
      // buttons in array order, hiding buttons rather than skipping them so the indexes stay
      // aligned.
      int i = 1;
      View[] views =
          AppUtils.createViewRows(context,
              new int[][] {
                  { iconSet.getIcon(IconSet.ICON_ADD), R.string.new_note },
                  { iconSet.getIcon(IconSet.ICON_SHARE), R.string.share_all_notes },
                  { iconSet.getIcon(IconSet.ICON_DELETE), R.string.delete_all_notes },
                  { iconSet.getIcon(IconSet.ICON_SPEAK), R.string.read_all_notes },
                  { iconSet.getIcon(IconSet.ICON_MORE), R.string.toolbar_more },
              });
      if (views != null && views[0] != null) {
        listDialog.addUpperView(views[0]);
      }
      if (views != null && views.length >= i + 1) {
        if (listProvided) {
          views[i++].setVisibility(View.GONE);
        } else {
          views[i++].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              showNoteEditor(null, true);
            }
          });
        }
      }
      if (views != null && views.length >= i + 1) {
        // Share-all is hidden for a provided list of at most one note. It joins texts with a ---
        // line, so A and B give A, blank line, ---, blank line, B.
        if (listProvided && (presetNotes == null || presetNotes.size() <= 1)) {
          views[i++].setVisibility(View.GONE);
        } else {
          views[i++].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              FlexibleDialog.dismissDialog(optionsDialog);
              // Reads listProvided when clicked, so it follows the latest showNotesDialog call.
              List<ViewSettings> shown = NoteMgr.this.listProvided ? presetNotes : getNotes();
              if (shown == null) {
                return;
              }
              StringBuilder sb = new StringBuilder();
              for (ViewSettings n : shown) {
                if (sb.length() > 0) {
                  sb.append("\n\n---\n\n");
                }
                sb.append(n.getFooter());
              }
              AppUtils.shareText(context,
                  context.getString(R.string.notes_share_subject),
                  sb.toString());
              AppUtils.sendAnalyticsEvent(context, "Usage", "Separate Notes option used",
                  String.format("Separate Notes option %s used", "Share all notes"));
            }
          });
        }
      }
      if (views != null && views.length >= i + 1) {
        if (listProvided) {
          views[i++].setVisibility(View.GONE);
        } else {
          views[i++].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              FlexibleDialog.hideDialog(optionsDialog);
              if (getNotes() == null) {
                return;
              }
              confirmDialog = DialogFactory.createTitledDialog(context,
                  null,
                  context.getString(R.string.are_you_sure),
                  null,
                  null,
                  context.getString(R.string.remove),
                  new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                      // Iterates over a copy because deleteNote removes each note from notes. Only
                      // the last deletion notifies the listener, so it fires once.
                      List<ViewSettings> copy = new ArrayList<ViewSettings>();
                      for (ViewSettings n : getNotes()) {
                        copy.add(n);
                      }
                      for (int i = 0; i < copy.size(); i++) {
                        ViewSettings n = copy.get(i);
                        deleteNote(n, listDialog, i == copy.size() - 1);
                      }
                      notesDeleted = true;
                      onNotesChanged();
                      if (listDialog != null) {
                        listDialog.dismiss();
                      }
                    }
                  },
                  null);
            }
          });
        }
      }
      if (Conf.isTtsModuleAvailable(context)) {
        if (listProvided && (presetNotes == null || presetNotes.size() <= 1)) {
          // Read-all is hidden under the same rule as share-all for provided lists.
          views[i++].setVisibility(View.GONE);
        } else {
          if (views != null && views.length >= i + 1) {
            views[i++].setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                List<ViewSettings> shown = NoteMgr.this.listProvided ? presetNotes : getNotes();
                if (shown == null) {
                  return;
                }
                for (ViewSettings n : shown) {
                  // Each note's text goes to its own background task, in list order.
                  AppUtils.startBackgroundTask(context,
                      true,
                      n.getFooter(),
                      0,
                      0,
                      200,
                      0,
                      "",
                      null,
                      true);
                }
              }
            });
          }
        }
      } else {
        if (views != null && views.length >= i + 1) {
          views[i++].setVisibility(View.GONE);
        }
      }
      if (views != null && views.length >= i + 1) {
        if (listProvided) {
          views[i++].setVisibility(View.GONE);
        } else {
          views[i++].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showListSettingsDialog();
            }
          });
        }
      }
    }
    FlexibleDialog.showInBackground(context, listDialog, getUiKey());
  }

  /**
   * Shows a caller-supplied list: reopen and listProvided are both true, so no editor shortcut is
   * taken and the add, delete-all and settings buttons are hidden.
   */
  public void showNotes(List<ViewSettings> notesToShow) {
    showNotesDialog(true, notesToShow, true);
  }

  public void reinitialize(Context context, Handler refresh, Handler callbackHandler) {
    setContextAndHandlers(context, refresh, callbackHandler);
  }

  public void onRelease() {}

  /**
   * Writes nothing, so an instance rebuilt through CREATOR gets no state from the Parcel.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  /**
   * Swaps only the context and handlers; theme, icons and repository keep the values set in init.
   */
  public void setContextAndHandlers(Context context, Handler refresh, Handler callbackHandler) {
    this.context = context;
    refreshHandler = refresh;
    handler = callbackHandler;
  }

  public static final Parcelable.Creator<NoteMgr> CREATOR =
      new Parcelable.Creator<NoteMgr>() {
        @Override
        public NoteMgr createFromParcel(Parcel source) {
          return new NoteMgr(source);
        }

        @Override
        public NoteMgr[] newArray(int size) {
          return new NoteMgr[size];
        }
      };

  public void setNotes(List<ViewSettings> notes) {
    this.notes = notes;
  }

  /**
   * Keeps its own ChecklistTask filled by copyFrom instead of the caller's object, then loads the
   * notes its id lists name. context must be set, because copyFrom receives it.
   */
  public void setMainTask(ChecklistTask mainTask) {
    this.mainTask = new ChecklistTask();
    this.mainTask.copyFrom(context, mainTask);
    reloadNoteLists();
  }

  /**
   * Requires mainTask, which is read without a null check. A provided list is fetched again note
   * by note, dropping ids the repository no longer finds. Otherwise notes becomes whatever the
   * repository returns for the three id lists joined, filtered by filterTag.
   */
  public void reloadNoteLists() {
    AppUtils.logError("getNoteIDs=" + mainTask.getNoteIds().toString()
        + "getDailyNoteIDs" + mainTask.getDailyNoteIds().toString()
        + "getInstanceNoteIDs" + mainTask.getInstanceNoteIds().toString());
    if (listProvided) {
      List<ViewSettings> newPresetNotes = new ArrayList<ViewSettings>();
      if (presetNotes != null) {
        for (ViewSettings noteSet : presetNotes) {
          ViewSettings note = noteRepository.findNoteById(noteSet.getFontSize());
          if (note != null) {
            newPresetNotes.add(note);
          }
        }
      }
      presetNotes = newPresetNotes;
    } else {
      setNotes(noteRepository.getNotesByIds(
          AppUtils.joinIntLists(
              mainTask.getNoteIds(),
              mainTask.getDailyNoteIds(),
              mainTask.getInstanceNoteIds()),
          getFilterTag()));
    }
  }

  /**
   * Puts newNote at the index of the first note with original's id; nothing changes when none
   * matches or notes is null.
   */
  public void replaceNote(ViewSettings original, ViewSettings newNote) {
    if (notes == null) {
      return;
    }
    for (int i = 0; i < notes.size(); i++) {
      if (notes.get(i).getFontSize() == original.getFontSize()) {
        notes.remove(i);
        notes.add(i, newNote);
        break;
      }
    }
  }

  public void setInstanceTask(ChecklistTask t) {
    this.instanceTask = t;
  }

  /**
   * Appends to notes, creating the list on first use, and adds a row for the note.
   */
  public void addNote(ViewSettings n) {
    if (notes == null) {
      notes = new ArrayList<ViewSettings>();
    }
    notes.add(n);
    addNoteView(n, null);
  }

  /**
   * Reloads only when a main task exists, because reloadNoteLists reads it.
   */
  public void setFilterTag(String filterTag) {
    this.filterTag = filterTag;
    if (getMainTask() != null) {
      reloadNoteLists();
    }
  }

  /**
   * Prepares this manager for adding notes to task t: the main task becomes a copy with its notes
   * loaded, new-note mode and instance mode are switched on, and the filter is switched off.
   * Nothing in this class turns instanceMode off again, so the type-40 limits in saveNote stay in
   * effect afterwards.
   */
  public void createNoteForTask(Task t) {
    ChecklistTask taskCopy = new ChecklistTask();
    taskCopy.copyFrom(context, t);
    setMainTask(taskCopy);

    setNewNoteMode(true);
    onRefresh(false);
    setFilterActive(false);
    instanceMode = true;
  }
}
