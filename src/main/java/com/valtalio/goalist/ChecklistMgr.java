/*
 * Drives a checklist dialog: it keeps an ordered list of ChecklistRow views, tracks which row has
 * focus, and recomputes a done/total progress figure after every change. showDialog builds the
 * dialog and its action buttons, then fills rows from text kept by saveState, from the database by
 * checklist id, or with one blank row. The options menu and the paste-text input dialog report
 * back through onOptionSelected and onInputResult, which apply the chosen action and store three
 * checklist preferences. buildChecklist turns the rows into a Checklist object, and saveState
 * encodes it so a later showDialog, for example through reset, can rebuild the same rows.
 */
package com.valtalio.goalist;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistRow;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ChecklistMgr implements Parcelable {

  /**
   * Lets Android rebuild an instance from a Parcel through the Parcel constructor.
   */
  public static final Parcelable.Creator<ChecklistMgr> CREATOR = new Parcelable.Creator<ChecklistMgr>() {
    @Override
    public ChecklistMgr createFromParcel(Parcel in) {
      return new ChecklistMgr(in);
    }

    @Override
    public ChecklistMgr[] newArray(int size) {
      return new ChecklistMgr[size];
    }
  };

  private Handler uiHandler;
  private Handler handler;
  private LinearLayout container;
  private View newElemButton;
  private View deleteButton;
  private View shareButton;
  private View checkAllButton;
  private View moreButton;

  private ProgressBar progressBar;
  private TextView progressAmount;

  /**
   * Last computed completion percent, written only by updateProgress and read there to decide
   * whether the dialog may close.
   */
  private int percentDone = 0;
  /**
   * Rows in display order; the same order is used for sharing, reading aloud and building the
   * Checklist.
   */
  private ArrayList<ChecklistRow> items = new ArrayList<>();
  /**
   * Item id of the row holding focus, or -1 when none does; deleteFocused uses it to pick the row
   * to remove.
   */
  private int focusedId = -1;

  private Context context;
  private ThemeHelper settings;

  private String title;
  private FlexibleDialog mainDialog;
  private FlexibleDialog optionsDialog;
  private FlexibleDialog inputDialog;
  private IconSet iconSet;

  /**
   * Encoded item text and encoded state captured by saveState; showDialog prefers these over the
   * database so unsaved edits survive a rebuild.
   */
  private String savedText;
  /**
   * Text typed into a visible input dialog at saveState time; showDialog reopens the input dialog
   * with it and then clears it.
   */
  private String pendingInput;

  private GoalistDatabase database;

  /**
   * True when rows should come from the database by checklistId; loadChecklistId turns it off for
   * a brand new checklist.
   */
  private boolean restoreFromDb;
  private int checklistId;
  private String runKey;

  private ChecklistTask itemSource;

  /**
   * The id is chosen in priority order: parsed from a non-blank runKey, else the given positive
   * id, else a fresh number from the database. Only that last branch, through loadChecklistId,
   * sets restoreFromDb back to false.
   */
  public ChecklistMgr(Context context, Handler uiHandler, Handler handler, int checklistId, String runKey) {
    AppUtils.logDebug("ID=" + checklistId + ", RUN=" + runKey);
    init(context, uiHandler, handler);
    restoreFromDb = true;
    this.runKey = runKey;
    if (!AppUtils.isBlank(this.runKey)) {
      this.checklistId = Checklist.parseChecklistId(this.runKey);
    } else if (checklistId > 0) {
      this.checklistId = checklistId;
    } else {
      loadChecklistId();
    }
  }

  /**
   * Always starts a new checklist with a freshly allocated id and nothing to restore.
   */
  public ChecklistMgr(Context context, Handler uiHandler, Handler handler) {
    init(context, uiHandler, handler);
    loadChecklistId();
  }

  /**
   * The shared text is the intro, a blank line, then the START/END block from buildShareText,
   * which addItemsFromText can read back.
   */
  private void shareChecklist() {
    AppUtils.shareText(
        context,
        context.getString(R.string.share_cl_subject),
        context.getString(R.string.share_cl_intro) + "\n\n" + buildShareText());
  }

  private void onShare() {
    AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
        String.format("Checklist option %s used", "Share"));
    shareChecklist();
  }

  public ChecklistMgr(Parcel in) {
  }

  /**
   * Builds a two-part menu: an action list under the menu tag (uncheck all, delete, read aloud
   * only when a TTS module exists, copy/paste), then a multichoice "opts" block. The checkbox ids
   * 1, 2 and 3 must match the keys onOptionSelected reads to store the enter-new, hide-ticked and
   * close-after-last preferences.
   */
  private void showOptionsMenu() {
    if (context == null) {
      AppUtils.logWithTag("e", "context is null");
      return;
    }
    optionsDialog = new FlexibleDialog(context);
    optionsDialog.setShowTotals(false);
    optionsDialog.addElement("listDialog", getMenuTag());
    optionsDialog.addPathElement(
        getMenuTag(), context.getString(R.string.actions), null, null, null, settings);
    optionsDialog.addButtonRes(getMenuTag(), R.string.uncheck_all);
    optionsDialog.addDivider(getMenuTag());
    optionsDialog.addButtonRes(getMenuTag(), R.string.delete_checklist);
    optionsDialog.addDivider(getMenuTag());
    if (Conf.isTtsModuleAvailable(context)) {
      optionsDialog.addButtonRes(getMenuTag(), R.string.cl_read_aloud);
      optionsDialog.addDivider(getMenuTag());
    }
    optionsDialog.addButtonRes(getMenuTag(), R.string.copy_paste);
    optionsDialog.addDivider(getMenuTag());

    // Closes the action block so the following calls build the separate settings block.
    optionsDialog.beginElement();

    optionsDialog.setType("multichoiceDialog");
    optionsDialog.setContext(context);
    optionsDialog.setTag("opts");
    optionsDialog.putArgument("__FD_show_check_all", "__FD_false");
    optionsDialog.addSpacerView("opts", 24);

    optionsDialog.addPathElement("opts", context.getString(R.string.nav_settings), null, null, null, settings);

    optionsDialog.addCheckbox(
        "opts",
        context.getString(R.string.enter_new),
        1,
        Conf.getBoolean(context, PrefKey.CL_ENTER_NEW.name()));
    optionsDialog.addDivider("opts");
    optionsDialog.addCheckbox(
        "opts",
        context.getString(R.string.hide_ticked),
        2,
        Conf.getBoolean(context, PrefKey.CL_HIDE_TICKED.name()));
    optionsDialog.addDivider("opts");
    optionsDialog.addCheckbox(
        "opts",
        context.getString(R.string.close_after_last),
        3,
        Conf.getBoolean(context, PrefKey.CL_CLOSE_AFTER_LAST.name()));


    FlexibleDialog.showDialog(context, optionsDialog, getMenuTag());
  }

  @Override
  public int describeContents() {
    return 0;
  }


  private void init(Context context, Handler uiHandler, Handler handler) {
    this.context = context;
    this.settings = ThemeHelper.getInstance(this.context, AppUtils.getThemeId(this.context));
    this.iconSet = IconSet.forTheme(this.context, AppUtils.getThemeId(this.context));

    this.database = GoalistDatabase.getInstance(context);
    this.handler = handler;
    this.uiHandler = uiHandler;
  }

  /**
   * Allocates the next free cl_id so a later buildChecklist has a positive id to save under.
   */
  private void loadChecklistId() {
    // Create new as the base
    this.restoreFromDb = false;
    this.checklistId = database.getNextNumber("checklist", "cl_id");
  }

  /**
   * Parses pasted or shared text, one row per line. Blank lines and the START and END marker lines
   * are skipped, and HTML escapes are undone. With isConverted, a leading "- " or "* " bullet is
   * stripped. For example, "START\n- Milk\n- Eggs\nEND" adds rows "Milk" and "Eggs".
   */
  private void addItemsFromText(String input, boolean isConverted) {
    // deleteFocused removes only the row whose id equals focusedId, so the lone blank row is
    // dropped here when it holds focus.
    if (items.size() == 1 && AppUtils.isBlank(items.get(0).getText())) {
      // Single empty elem, remove it
      deleteFocused();
    }

    String[] splitted = input.split("\\n");
    for (String s : splitted) {
      if (!AppUtils.isBlank(s) && !s.equals("START") && !s.equals("END")) {
        s = Backup.unescapeHtml(s);
        if (isConverted) {
          s = s.replaceFirst("^[-*] ", "");
        }
        addElement(s, false, false);
      }
    }
  }

  /**
   * Each row is hidden before the list is replaced, because dropping the references alone would
   * leave their views on screen.
   */
  private void deleteAllItems() {
    for (ChecklistRow item : items) {
      item.hide();
    }
    // Clear all
    items = new ArrayList<>();
  }

  public int countItems() {
    return itemCount();
  }

  /**
   * Each row becomes "- " plus its HTML-escaped text, wrapped in START and END lines; checked
   * state is not included.
   */
  private String buildShareText() {
    StringBuilder result = new StringBuilder();
    result.append("START").append("\n");
    for (ChecklistRow item : items) {
      result.append("- " + Backup.escapeHtml(item.getText()) + "\n");
    }
    result.append("END");
    return result.toString();
  }

  public String getMenuTag() {
    return ActionType.CHECKLIST_MENU.name();
  }

  public ChecklistTask getItemSource() {
    return itemSource;
  }

  public String getTag() {
    return ActionType.CHECKLIST.name();
  }

  public boolean isEnterNewEnabled() {
    return Conf.getBoolean(context, PrefKey.CL_ENTER_NEW.name());
  }

  /**
   * Counts all rows and the checked ones, then updates the bar and a label such as "3/4 - "
   * followed by percentInt(3, 4) and "%". With hide-ticked on, a checked row that is still visible
   * is hidden, and focus and the keyboard are dropped. With it off, every row is shown again,
   * which undoes earlier hiding. An empty list yields 0% instead of dividing by zero.
   */
  public void updateProgress() {
    int done = 0;
    int total = 0;
    for (ChecklistRow item : items) {
      total += 1;
      if (item.isChecked()) {
        done += 1;

        if (Conf.getBoolean(context, PrefKey.CL_HIDE_TICKED.name()) && item.isVisible()) {
          // Remove this from view
          item.hide();
          AppUtils.hideKeyboard(context, container);
          setFocus(-1, false);
        }
      }
      if (!Conf.getBoolean(context, PrefKey.CL_HIDE_TICKED.name())) {
        item.show();
      }
    }
    percentDone = total == 0 ? 0 : AppUtils.percentInt(done, total);

    if (progressBar != null) {
      progressBar.setProgress(percentDone);
    }
    if (progressAmount != null) {
      progressAmount.setText(String.valueOf(done) + "/" + String.valueOf(total) + " - " + String.valueOf(percentDone) + "%");
    }
    // The dialog closes by its positive action only at 100%, only while mainDialog.isVisible() holds, and
    // only with close-after-last on.
    if (percentDone == 100) {
      if (mainDialog != null) {
        if (mainDialog.isVisible()) {
          if (Conf.getBoolean(context, PrefKey.CL_CLOSE_AFTER_LAST.name())) {
            mainDialog.onPositiveClick();
          }
        }
      }
    }
  }

  /**
   * The id is only recorded on gaining focus; losing focus always resets to -1, so the delete
   * button is shown only while some row is focused.
   */
  public void setFocus(int id, boolean hasFocus) {
    AppUtils.logDebug("START id=" + id + ", hasFocus=" + hasFocus);
    if (!hasFocus) {
      // Lost focus
      focusedId = -1;
      if (deleteButton != null) {
        AppUtils.hideViewAsync(context, handler, uiHandler, deleteButton);
      }
      AppUtils.hideKeyboard(context, container);
    } else {
      focusedId = id;
      if (deleteButton != null) {
        AppUtils.postViewToHandlers(context, handler, uiHandler, deleteButton);
      }
    }
  }

  /**
   * Appends a blank, focused row only when the enter-new preference is on.
   */
  public void addNewIfEnabled(int id) {
    if (isEnterNewEnabled()) {
      addElement("", false, true);
    }
  }

  /**
   * Handles the paste-text input dialog. It ignores results when no input dialog exists, when the
   * tag differs, on cancel, or when the trimmed text is blank. Otherwise every line becomes a row,
   * with bullet markers stripped.
   */
  public void onInputResult(String tag, String val, Object selection) {

    if (inputDialog == null) {
      AppUtils.logDebug("mInput is null");
      return;
    }

    if (!tag.equals(getInputTag())) {
      AppUtils.logDebug("Wrong tag: " + tag);
      return;
    }

    String cancelLabel = context.getString(android.R.string.cancel);

    // Did user cancel?
    if (selection.equals(cancelLabel)) {
      return;
    }

    String input = inputDialog.getTrimmedText(tag);
    if (AppUtils.isBlank(input)) {
      return;
    }

    AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
        String.format("Checklist option %s used", "Convert Text Submitted Length=" + String.valueOf(input.length())));

    addItemsFromText(input, true);
  }

  /**
   * Dispatches on the selected label by comparing it with the localized strings, so labels and
   * menu entries must match. After any choice other than cancel, the three checkbox states are
   * written to the preferences. updateProgress then applies a changed hide-ticked setting, and
   * every row is refreshed.
   */
  public void onOptionSelected(String tag, String itemTitle, Object selection) {
    if (optionsDialog == null) {
      AppUtils.logDebug("mOpts is null");
      return;
    }
    if (!tag.equals(getMenuTag())) {
      AppUtils.logDebug("Wrong tag: " + tag);
      return;
    }

    String cancelLabel = context.getString(android.R.string.cancel);

    if (selection.equals(cancelLabel)) {
      return;
    } else if (selection.equals(context.getString(R.string.uncheck_all))) {
      AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
          String.format("Checklist option %s used", "Uncheck All"));
      uncheckAll();
    } else if (selection.equals(context.getString(R.string.check_all))) {
      AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
          String.format("Checklist option %s used", "Check All"));
      checkAll();
    } else if (selection.equals(context.getString(R.string.delete_checklist))) {
      AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
          String.format("Checklist option %s used", "Delete All Items"));
      deleteAllItems();
    } else if (selection.equals(context.getString(R.string.copy_paste))) {
      AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
          String.format("Checklist option %s used", "Convert Text"));
      inputDialog =
          DialogFactory.createInputDialogSimple(
              context,
              iconSet,
              getInputTag(),
              null,
              null,
              null,
              context.getString(R.string.type_1_elem_per_line),
              null,
              null,
              null,
              false);
    } else if (selection.equals(context.getString(R.string.cl_read_aloud))) {

      AppUtils.sendAnalyticsEvent(context, "Usage", "Checklist option used",
          String.format("Checklist option %s used", "Read aloud"));
      // Only unchecked rows are read, each passed to showNotice as its own notice.
      for (ChecklistRow item : items) {
        if (!item.isChecked()) {
          AppUtils.showNotice(context, true, item.getText(), 0, 0, 200, 0, null, true);
        }
      }
    }

    // Store settings
    HashMap<Integer, Boolean> choices = optionsDialog.getMultichoiceStates("opts");

    if (choices == null) {
      AppUtils.logWithTag("e", "choices is null");
      return;
    }

    Conf.putBoolean(context, PrefKey.CL_ENTER_NEW.name(), choices.get(1));
    Conf.putBoolean(context, PrefKey.CL_HIDE_TICKED.name(), choices.get(2));
    Conf.putBoolean(context, PrefKey.CL_CLOSE_AFTER_LAST.name(), choices.get(3));

    updateProgress();

    // Force redraw
    for (ChecklistRow row : items) {
      row.refresh();
    }
  }

  /**
   * Drops the row list and focus, takes the new context and handlers, and rebuilds the dialog.
   * Rows come back from savedText or the database, not from the old list.
   */
  public void reset(Context context, Handler uiHandler, Handler handler) {
    AppUtils.logDebug("START");
    items = new ArrayList<>();
    // Reset focus
    focusedId = -1;
    attach(context, uiHandler, handler);
    showDialog();
  }

  /**
   * Runs only while the main dialog is showing, so a hidden dialog keeps its earlier savedText and
   * runKey. autoDone is false, so no completion event fires here. The two encodings are later fed
   * to parseItems and applyEncodedState in showDialog.
   */
  public void saveState() {
    if (mainDialog != null && mainDialog.isVisible()) {
      Checklist chl = buildChecklist(false);
      if (chl != null) {
        savedText = chl.getEncoded(10);
        runKey = chl.getEncoded(20);
      }
    }
    if (inputDialog != null && inputDialog.isVisible()) {
      pendingInput = inputDialog.getTrimmedText(getInputTag());
      AppUtils.logDebug("HIDING input");
    } else {
      pendingInput = null;
    }
  }

  /**
   * Save structure in Checklist object
   * @return Checklist object containing data or null
   */
  public Checklist buildChecklist(boolean autoDone) {

    Ops.silenceSpeech(context);

    if (this.checklistId <= 0) {
      AppUtils.logWithTag("e", "returning null: CL ID=" + this.checklistId);
      return null;
    }

    Checklist chl = new Checklist();
    chl.setChecklistId(checklistId);

    int added = 0;
    int undone = 0;
    for (ChecklistRow item : items) {
      chl.addItem(item.getText(), item.isChecked());
      ++added;
      if (!item.isChecked()) {
        ++undone;
      }
    }
    if (items.size() != added) {
      AppUtils.logWithTag("e", "returning null: added=" + String.valueOf(added) + ", elems=" + String.valueOf(items.size()));
      return null;
    }

    // Notify the listener if all items are done and auto is ON
    if (autoDone && undone == 0 && title != null && mainDialog != null && mainDialog.listener != null) {
      mainDialog.listener.onResult(title, null, ActionType.CL_DONE.name());
    }

    return chl;
  }

  /**
   * Unchecking also shows each row again, since hide-ticked may have hidden checked rows.
   */
  public void setAllChecked(boolean checked) {
    for (ChecklistRow item : items) {
      item.setChecked(checked);
      if (!checked) {
        item.show();
      }
    }
  }

  /**
   * Only swaps the context and handlers; views already bound keep their old listeners.
   */
  public void attach(Context ctx, Handler uiHandler, Handler handler) {
    this.context = ctx;
    this.uiHandler = uiHandler;
    this.handler = handler;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setItemSource(ChecklistTask itemSource) {
    this.itemSource = itemSource;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public int itemCount() {
    return items.size();
  }

  public String getInputTag() {
    return ActionType.CHECKLIST_INPUT.name();
  }

  public void uncheckAll() {
    setAllChecked(false);
  }

  /**
   * A click adds a blank, focused row and records its id as focused; the id is -1 when there is no
   * context.
   */
  public void setNewElemButton(View button) {
    if (button == null) {
      return;
    }
    this.newElemButton = button;
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            focusedId = addElement("", false, true);
          }
        });
  }

  public void setCheckAllButton(View button) {
    this.checkAllButton = button;
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            checkAll();
          }
        });
  }

  public void setContainer(LinearLayout layout) {
    this.container = layout;
  }

  /**
   * The button starts hidden when visible, because no row is focused yet; setFocus shows and hides
   * it later.
   */
  public void setDeleteButton(View button) {
    if (button == null) {
      return;
    }
    this.deleteButton = button;
    if (deleteButton.getVisibility() == View.VISIBLE) {
      AppUtils.hideViewAsync(context, handler, uiHandler, deleteButton);
    }
    this.deleteButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            deleteFocused();
          }
        });
  }

  /**
   * Restored items are not focused on purpose, though addElement still focuses one whose text is
   * blank.
   */
  public int addItem(Checklist.Item item) {
    return addElement(item.getValue(), item.isDone(), false);
  }

  /**
   * Returns -1 without a context. The row gets the current item count as its index, so the first
   * row gets 0. Its view is attached only when a container is set, and focus is requested for
   * blank text or when asked. updateProgress runs after the append, so adding a row can hide it or
   * close the dialog at 100%.
   */
  public int addElement(String name, boolean checked, boolean focus) {
    AppUtils.logDebug("name=" + name + ", checked=" + checked + ", focus=" + focus);
    if (context == null) {
      AppUtils.logWithTag("e", "Context is null");
      return -1;
    }

    ChecklistRow elem = new ChecklistRow(context, container, uiHandler, handler, this, countItems(), name, checked);

    if (container != null) {
      AppUtils.attachView(container, elem.getView());
      // Empty, focus it
      if (focus || AppUtils.isBlank(name)) {
        elem.requestFocus();
      }
    }

    items.add(elem);

    this.updateProgress();

    return elem.getItemId();
  }

  public void setMoreButton(View button) {
    if (button == null) {
      return;
    }
    this.moreButton = button;
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showOptionsMenu();
          }
        });
  }

  public void setProgressBar(ProgressBar progressBar) {
    if (progressBar == null) {
      return;
    }
    this.progressBar = progressBar;
  }

  public void setProgressAmount(TextView progressAmount) {
    if (progressAmount == null) {
      return;
    }
    this.progressAmount = progressAmount;
  }

  public void setShareButton(View button) {
    if (button == null) {
      return;
    }
    this.shareButton = button;
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onShare();
          }
        });
  }

  /**
   * Clears focus, which hides the delete button and keyboard, then recomputes progress.
   */
  public void refresh() {
    this.setFocus(-1, false);
    this.updateProgress();
  }

  public void checkAll() {
    setAllChecked(true);
  }

  /**
   * Builds the main dialog, wires its buttons, container and progress views, and shows it. Rows
   * are then loaded in priority order: savedText with runKey state, else the database row for
   * checklistId, else one blank row. An empty loaded list also gets a blank row. The context must
   * be a FragmentActivity because of the cast used to show the dialog.
   */
  public FlexibleDialog showDialog() {
    if (context == null) {
      AppUtils.logWithTag("e", "context is null");
      return null;
    }

    if (mainDialog != null) {
      // The previous dialog is passed to dismiss() before it is replaced, so only one main dialog is
      // held at a time.
      mainDialog.dismiss();
    }

    mainDialog = new FlexibleDialog(context);
    mainDialog.putArgument("__FD_wider_landscape", "__FD_true");
    mainDialog.putArgument("__FD_rightButton", context.getString(R.string.save));
    mainDialog.setPositiveListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Ops.silenceSpeech(context);
            FlexibleDialog.hideDialogWhenReady(mainDialog);
          }
        });

    // Create action buttons
    View[] buttons = AppUtils.createViewRows(context,
        new int[]{iconSet.getIcon(IconSet.ICON_ADD), R.string.new_elem},
        new int[]{iconSet.getIcon(IconSet.ICON_DELETE), R.string.delete},
        new int[]{iconSet.getIcon(IconSet.ICON_SHARE), R.string.share},
        new int[]{iconSet.getIcon(IconSet.CHECK_ALL), R.string.check_all},
        new int[]{iconSet.getIcon(IconSet.ICON_MORE), R.string.toolbar_more});

    // The first view from createViewRows is placed above the content; the views after it are bound
    // in the order of the icon and label pairs.
    if (buttons != null && buttons[0] != null) {
      mainDialog.addUpperView(buttons[0]);
    }

    View progressLayout = AppUtils.inflateLayout(context, null, R.layout.checklist_progress);
    if (progressLayout != null) {
      mainDialog.addUpperView(progressLayout);
    }

    LinearLayout containerLayout = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.checklist_container);
    mainDialog.addElement("view", "container");
    mainDialog.setCustomView(containerLayout);

    // Each binding checks the array length, so a shorter array leaves the later buttons unbound.
    if (buttons != null && buttons.length >= 2) {
      setNewElemButton(buttons[1]);
    }
    if (buttons != null && buttons.length >= 3) {
      setDeleteButton(buttons[2]);
    }
    if (buttons != null && buttons.length >= 4) {
      setShareButton(buttons[3]);
    }
    if (buttons != null && buttons.length >= 5) {
      setCheckAllButton(buttons[4]);
    }
    if (buttons != null && buttons.length >= 6) {
      setMoreButton(buttons[5]);
    }

    // The container must be set before any rows are added below, or addElement would not attach
    // their views.
    setContainer(containerLayout);

    if (progressLayout != null) {
      setProgressBar((ProgressBar) progressLayout.findViewById(R.id.checklist_progress));
    }
    if (progressLayout != null) {
      setProgressAmount((TextView) progressLayout.findViewById(R.id.checklist_progress_amount));
    }
    FragmentManager fragMgr = ((FragmentActivity) context).getSupportFragmentManager();

    AppUtils.logDebug("SHOWING UI");

    mainDialog.show(fragMgr, getTag());

    // Load in task
    if (!AppUtils.isBlank(savedText)) {
      restoreFromDb = true;
      Checklist chl = new Checklist();
      chl.parseItems(savedText);
      chl.applyEncodedState(runKey);
      ArrayList<Checklist.Item> elems = chl.getItems();
      AppUtils.logDebug("Got elems: " + elems.size());
      for (Checklist.Item item : elems) {
        addItem(item);
      }
      if (elems.size() == 0) {
        addElement("", false, true);
      }
    } else {
      if (restoreFromDb) {
        Checklist chl = database.getChecklistById(checklistId);
        if (chl == null) {
          AppUtils.logWithTag("e", "Got null checklist for ID=" + checklistId);
        } else {
          chl.applyEncodedState(runKey);
          ArrayList<Checklist.Item> elems = chl.getItems();
          AppUtils.logDebug("Got elems: " + elems.size());
          for (Checklist.Item item : elems) {
            addItem(item);
          }
          if (elems.size() == 0) {
            addElement("", false, true);
          }
        }
      } else {
        addElement("", false, true);
      }
    }

    // Reopens the input dialog with the text saved by saveState, replacing any dialog still held.
    if (pendingInput != null) {
      if (inputDialog != null) {
        inputDialog.dismiss();
      }
      // Launch it
      AppUtils.logDebug("SHOWING input");
      inputDialog = DialogFactory.createInputDialogSimple(context, iconSet, getInputTag(), null, null, null, null, null, pendingInput, null, false);
      pendingInput = null;
    }

    return mainDialog;
  }

  /**
   * Removes the row whose id equals focusedId, hiding its view first. The loop breaks right after
   * removal, since continuing a for-each over a modified ArrayList would throw
   * ConcurrentModificationException. When no row matches, nothing is removed, but refresh still
   * clears focus and recomputes progress.
   */
  public void deleteFocused() {

    for (ChecklistRow item : items) {
      if (item.getItemId() == focusedId) {
        focusedId = -1;
        item.hide();
        items.remove(item);
        break;
      }
    }
    refresh();
  }

}
