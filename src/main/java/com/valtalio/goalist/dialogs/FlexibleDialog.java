/*
 * Builds configurable dialogs from a list of element descriptions. Callers set dialog-wide string
 * options, then add elements one by one; each element is a Bundle of type, tag and settings, and
 * the setters write into the most recently started one. When the fragment is created,
 * readArguments turns the options into button texts and layout flags, and onCreateView runs
 * buildElements, which inflates a view for each element type, registers it by tag and places it in
 * the scrolling container, a group or an expander. Values are read back afterwards through
 * tag-keyed getters over the views and selector objects kept in the per-tag maps. Button clicks,
 * list picks, date picks and calendar days report through the Callback with a tag, a marker string
 * and an extra value. List and multichoice items are gathered in per-tag view lists before showing
 * and attached only when their listDialog or multichoiceDialog element is built.
 */
package com.valtalio.goalist.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the item-selected listener for spinners that have selection rules or a runnable, and
 * as the change listener of every seekbarDuration seek bar. Both routes find their element through
 * the tag stored on the view.
 */
public class FlexibleDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, Parcelable, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, shared by all instances and never reset, starting at 10001. Text and number inputs
     * always take the next value; spinners take it only when they have no explicit id.
     */
    public static int nextViewId = 10001;

    public static final Parcelable.Creator<FlexibleDialog> CREATOR = new Parcelable.Creator<FlexibleDialog>() {
        @Override
        public FlexibleDialog createFromParcel(Parcel parcel) {
            return new FlexibleDialog(parcel);
        }

        @Override
        public FlexibleDialog[] newArray(int size) {
            return new FlexibleDialog[size];
        }
    };

    /**
     * Start point for time buttons and the base that getDateTime clones. Any setting not
     * overwritten there, such as the time zone, comes from this value. It must be replaced before
     * the view is built to affect time buttons.
     */
    public Calendar initialCalendar = AppUtils.getBaseCalendar();
    /**
     * Dialog-wide string options, written by setDialogArgument and its aliases before the fragment
     * is created. readArguments reads them once in onCreate, and ensureMultichoiceGroup also
     * checks the check-all option here directly.
     */
    private Bundle arguments = new Bundle();
    /**
     * Set by onCreateDialog. Every dismiss in the click listeners goes through it, so those
     * listeners rely on the dialog having been created.
     */
    private Dialog dialog;

    private String title, message, error;
    private String leftButtonText, rightButtonText;
    private LinearLayout container2, outerContainer, upperContainer, lowerContainer;
    public ViewGroup container;
    public TextView titleView;
    private View leftButton, rightButton;
    public ScrollView scrollView;
    /**
     * Result receiver. onAttach fills it when the host activity implements Callback; otherwise it
     * keeps whatever a caller assigned. A null listener means no results are reported.
     */
    public Callback listener;
    private boolean noPadding, smallContentPadding;
    private boolean fullWidth, fullHeight, wideLandscape;
    private boolean hasInputs, hasSeekbar;
    /**
     * Cleared on every onCreateView and set by the default left listener and by onCancel.
     */
    private boolean closedByButton;
    private boolean showCountInTitle;
    /**
     * When set, this earlier dialog is dismissed at the end of onCreateView, once the new content
     * has been built.
     */
    public FlexibleDialog parentDialog;
    /**
     * dismissHandler is only handed on to CalendarGrid here. callbackHandler is given to
     * AppUtils.runOnUi and scrollToViewTop for work that has to reach the UI thread.
     */
    public Handler dismissHandler, callbackHandler;
    /**
     * Posted through AppUtils.runOnUi from onStart, so it runs each time the dialog starts, not
     * only once.
     */
    private Runnable startRunnable;
    /**
     * Kept from AppUtils.getThemeId in onCreate; the layout helpers query the theme again rather
     * than reading this field.
     */
    public int themeId;
    public IconSet themeColors;
    public ThemeHelper palette;
    private Context context;

    // ------------------------------------------
    // Objects storing stuff per elements
    // ------------------------------------------
    private Bundle currentArgs;

    /**
     * Layouts made by group and groupFill elements, by tag. buildElements only finds a group for
     * members listed after it, because a group is registered when its own element is built.
     */
    private Map<String, LinearLayout> groups = new HashMap<String, LinearLayout>(); // tag - group
    /**
     * Expander layouts by tag. As with groups, an expander must come before the elements placed in
     * it.
     */
    private Map<String, LinearLayout> expanders = new HashMap<String, LinearLayout>(); // tag - expander
    /**
     * Open state per expander tag, seeded from the element's "expanded" string and flipped on
     * every click.
     */
    private Map<String, Boolean> expandedStates = new HashMap<String, Boolean>(); // tag - expand state

    /**
     * Every element Bundle in insertion order, which is the order buildElements lays them out. Its
     * size also matters: with no cursor or focus option, text and number inputs focus themselves
     * only when the dialog has exactly one element.
     */
    private List<Bundle> elements = new ArrayList<Bundle>();
    /**
     * Element Bundle by tag, filled by addElement and setTag. Helpers that take only a tag use it
     * to learn the element type. A repeated tag maps to the latest element.
     */
    private Map<String, Bundle> bundlesByTag = new HashMap<String, Bundle>();
    
    /**
     * One DurationState per seekbarDuration tag. onProgressChanged and getDurationMinutes look it
     * up by the tag stored on the seek bar.
     */
    public Map<String, DurationState> durations = new HashMap<String, DurationState>();
    /**
     * The view each getter reads by tag. For most types it is the input view itself. inputSN,
     * inputSNS, inputSSNS, listDialog and multichoiceDialog instead register the container they
     * were added to.
     */
    private Map<String, View> viewsByTag = new HashMap<String, View>();
    /**
     * Per date or time tag, five ints: year, Calendar month (January is 0), day of month, hour of
     * day and minute.
     */
    private Map<String, int[]> dateTimeValues = new HashMap<String, int[]>();
    /**
     * Button elements by tag, so setButtonStyle can restyle them after building.
     */
    private Map<String, Button> buttons = new HashMap<String, Button>();
    /**
     * Scratch values set and read through the setStored and getStored methods, independent of any
     * element.
     */
    private Map<String, Integer> intValues = new HashMap<String, Integer>();
    private Map<String, String> stringValues = new HashMap<String, String>();
    private Map<String, Object> objectValues = new HashMap<String, Object>();
    private Map<String, Long> longValues = new HashMap<String, Long>();
    /**
     * Views handed in with setCustomView, attached by view elements of the same tag.
     */
    private Map<String, View> customViews = new HashMap<String, View>();
    /**
     * Click listener per element tag, used by text, button and image elements. For text elements
     * it also selects the clickable layout.
     */
    private Map<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
    /**
     * Per list tag, one listener keyed by item text. setItemListener replaces the tag's whole map
     * on each call.
     */
    private Map<String, Map<String, View.OnClickListener>> itemListeners = new HashMap<String, Map<String, View.OnClickListener>>(); // tag
    /**
     * Per spinner tag, a sparse array from position to the [action, target tag] pairs added by
     * addSelectionAction.
     */
    private Map<String, SparseArray<List<String[]>>> selectionActions = new HashMap<String, SparseArray<List<String[]>>>();
    /**
     * Per spinner tag, a runnable posted on any selection. It is consulted only when the tag has
     * no selection actions.
     */
    private Map<String, Runnable> selectionRunnables = new HashMap<String, Runnable>();
    /**
     * Name label views of SOUND elements, updated by setLabelText.
     */
    private Map<String, TextView> soundNameViews = new HashMap<String, TextView>();

    private List<View> upperViews = new ArrayList<View>();
    private List<View> lowerViews = new ArrayList<View>();
    
    /**
     * Views gathered per listDialog tag before building, attached in order by
     * addListDialogContent.
     */
    public HashMap<String, ArrayList<View>> listItems = new HashMap<String, ArrayList<View>>(); // tag to list of views
    /**
     * Views gathered per multichoiceDialog tag, including any check-all row and separators,
     * attached in order by addMultichoiceDialogContent.
     */
    public HashMap<String, ArrayList<View>> multichoiceItems = new HashMap<String, ArrayList<View>>(); // tag to list of views
    /**
     * Per multichoice tag, checkbox key to checked state. Each checkbox's change listener keeps it
     * current, and refreshSelectionTotals counts it.
     */
    public HashMap<String, HashMap<Integer, Boolean>> checkedStates = new HashMap<String, HashMap<Integer, Boolean>>(); // tag: map of checkbox key, checked
    /**
     * Listener per multiLineSpinner tag, given to the Spinner form when it is built.
     */
    private Map<String, AdapterView.OnItemSelectedListener> spinnerListeners = new HashMap<String, AdapterView.OnItemSelectedListener>(); // tag - listener

    /**
     * Eight views per audio tag: the _on and _off views for record, play, pause and stop at
     * indices 0 to 7.
     */
    private Map<String, View []> audioButtons = new HashMap<String, View[]>();
    /**
     * Objects stored by setObject, per element tag and then by name. addAudioControls needs the
     * recorder under "AUDIO_OBJ".
     */
    private Map<String, Map<String, Object>> audioObjects = new HashMap<String, Map<String, Object>>();
    /**
     * Read by ensureMultichoiceGroup. readArguments can switch it off, but only once onCreate has
     * run.
     */
    private boolean showCheckAll = true;
    
    /**
     * When set, replaces defaultLeftListener on the left button and makes onCancel perform a
     * left-button click instead of its own handling.
     */
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    /**
     * Button forms of multiLineSpinner elements by tag. getSelectedIndex falls back to these
     * because they are not stored in viewsByTag.
     */
    private HashMap<String, MultiChoiceButtons> multiLineSpinners = new HashMap<String, MultiChoiceButtons>();
    /**
     * Horizontal button forms use three button slots, vertical forms five.
     */
    private int typeHorizontal = 1;
    private int typeVertical = 2;
    /**
     * Selector objects per RATING, WEEKDAYS, MONTHDAYS and HOURS tag; the matching getters return
     * their values.
     */
    private HashMap<String, RatingSelector> ratings = new HashMap<String, RatingSelector>();
    private HashMap<String, WeekdaysSelector> weekdays = new HashMap<String, WeekdaysSelector>();
    private HashMap<String, MonthDaysSelector> monthDays = new HashMap<String, MonthDaysSelector>();
    private HashMap<String, HoursSelector> hours = new HashMap<String, HoursSelector>();
    
    /**
     * State behind one seekbarDuration element. Seek bar progress counts steps of
     * AppUtils.getTaskMinDuration above min, so minutes = progress × step + min. The calendar is
     * reused to show the from or to time.
     */
    public class DurationState {
        public SeekBar seekBar;
        public TextView fromView;
        public TextView durationView;
        public TextView toView;
        public Calendar calendar;
        public long startTime;
        public long endTime;
        /**
         * Initial duration in minutes; the element's initialValue replaces it.
         */
        public int minutes = AppUtils.getTaskMinDuration(FlexibleDialog.this.context);
        /**
         * Overwritten by addDurationSeekbar with the element's "min", which reads as 0 when unset.
         */
        public int min = AppUtils.getTaskMinDuration(FlexibleDialog.this.context);
        /**
         * Also overwritten from the element. A value of 0 there makes addDurationSeekbar use its
         * full-day step count.
         */
        public int max = AppUtils.minutesPerDay;
    }
    
    /**
     * Left-button handler when no custom one is set. It dismisses, marks the close as a button
     * close, then tells the Callback onNegative followed by an onResult carrying the left button's
     * text as extra.
     */
    public View.OnClickListener defaultLeftListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            closedByButton = true;
            if (listener != null) {
                listener.onNegative(FlexibleDialog.this);
                listener.onResult(getTag(), "__FD_clicked", leftButtonText);
            }
        }

    };

    /**
     * Right-button handler when no custom one is set. It delegates to onPositiveClick, so other
     * code can finish the dialog the same way.
     */
    public View.OnClickListener defaultRightListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onPositiveClick();
        }

    };

    // ------------------------------------------
    // Callback public interface
    // ------------------------------------------
    public interface Callback {

        /**
         * button carries a marker string: "__FD_clicked" for buttons and list items,
         * "__FD_cal_clicked" for calendar days, "__FD_date_set" for date pickers. extra holds the
         * button text, the item text or a yyyy-MM-dd string, or null for date pickers.
         */
        public void onResult(String tag, String button, Object extra);
        public void onPositive(DialogFragment dialog);
        public void onNegative(DialogFragment dialog);
    }

    public FlexibleDialog() {
        new HashMap<>();
    }
    
    /**
     * Sets the context at construction, so builder calls that resolve string resources, such as
     * setTextRes or addButtonRes, work before the fragment is attached.
     */
    @SuppressLint("ValidFragment")
    public FlexibleDialog(Context ctx) {
        new HashMap<>();
        context = ctx;
    }
    
    @SuppressLint("ValidFragment")
    public FlexibleDialog(Parcel in) {
        new HashMap<>();
    }

    /**
     * Keeps the created dialog for the dismiss calls and stops touches outside the window from
     * closing it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * setRetainInstance(true) keeps this instance, with all element maps and built views, across
     * configuration changes. readArguments runs here, so every setDialogArgument call has to
     * happen before the fragment is created. The context becomes the host activity, replacing any
     * set earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        FragmentActivity activity = getActivity();
        context = activity;
        themeColors = IconSet.forTheme(activity, AppUtils.getThemeId(activity));
        int theme = themeId = AppUtils.getThemeId(context);
        palette = ThemeHelper.getInstance(context, theme);
        setStyle(0, R.style.FlexibleDialogTheme);
        readArguments();
        // Unless the left button is hidden, the dialog is made non-cancelable, so a back press
        // does nothing. With the left button hidden, a back press cancels the dialog and reaches
        // onCancel.
        if (!leftButtonText.equals("__FD_hide")) {
            setCancelable(false);
        }
    }

    /**
     * Needed before onCreate by builders that read resources; onCreate later replaces it with the
     * host activity.
     */
    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Stores a dialog-wide option such as "title", "__FD_leftButton" or "__FD_full_width". Flag
     * options count as on only with the value "__FD_true".
     */
    public void setDialogArgument(String key, String value) {
        arguments.putString(key, value);
    }

    /**
     * Like every element setter below, writes into currentArgs. currentArgs stays null until
     * beginElement or addElement runs, so these setters need one of those calls first, and they
     * always change the most recently started element. This one places the element in the named
     * expander's inner container.
     */
    public void setExpander(String tag) {
        currentArgs.putString("expander", tag);
    }
    
    /**
     * Places the current element inside the group with this tag instead of the main container.
     */
    public void setGroup(String tag) {
        currentArgs.putString("group", tag);
    }
    
    /**
     * Needed after beginElement, since buildElements reads the type of every element.
     */
    public void setType(String type) {
        currentArgs.putString("type", type);
    }
    
    /**
     * Resolves the string at once, so context has to be set.
     */
    public void setTextRes(int textResId) {
        currentArgs.putString("text", context.getString(textResId));
    }
    
    public void setTextValue(String text) {
        currentArgs.putString("text", text);
    }
    
    /**
     * Options for spinners and button choices. isShortList decides from their count and lengths
     * which form a multiLineSpinner takes.
     */
    public void setList(String[] list) {
        currentArgs.putStringArray("list", list);
    }
    
    /**
     * Only the presence of the key counts, so even a false value picks the autolink layout.
     */
    public void setAutolink(boolean autolink) {
        currentArgs.putBoolean("autolink", autolink);
    }
    
    /**
     * Read by separator elements and path headers; when absent, the theme decides the padding.
     */
    public void setPadded(boolean isPadded) {
        currentArgs.putBoolean("PADDED", isPadded);
    }
    
    /**
     * Duration seek bars read min and max in minutes; a max of 0, or none, means a full-day range.
     */
    public void setMin(int min) {
        currentArgs.putInt("min", min);
    }
    
    public void setMax(int max) {
        currentArgs.putInt("max", max);
    }
    
    /**
     * Also registers the current Bundle under the tag so tag-based helpers find it. Setting a
     * second tag leaves both tags pointing to the same Bundle.
     */
    public void setTag(String tag) {
        currentArgs.putString("tag", tag);
        bundlesByTag.put(tag, currentArgs);
    }
    
    /**
     * Only the value "__FD_true" counts. It is passed to AppUtils.setNavigationClick along with
     * goto navigation for text and error elements.
     */
    public void setFinish(String finish) {
        currentArgs.putString("finish", finish);
    }
    
    /**
     * Target for AppUtils.setNavigationClick on text and error elements; for text elements a link
     * takes precedence over it.
     */
    public void setGoto(int goto_id) {
        currentArgs.putInt("goto", goto_id);
    }

    /**
     * Key looked up in the palette to color the divider of a separator element.
     */
    public void setCC(String cc) {
        currentArgs.putString("CC", cc);
    }

    /**
     * Third header part of a separator element, after H1 and H2.
     */
    public void setH3(String h3) {
        currentArgs.putString("H3", h3);
    }

    public void setH3Res(int res) {
        currentArgs.putString("H3", context.getString(res));
    }

    /**
     * Epoch millis at which a duration seek bar's range starts; the seek bar then shows the
     * derived end time.
     */
    public void setStartTime(long startTime) {
        currentArgs.putLong("startTime", startTime);
    }

    /**
     * Text added with createIntroText just above most element types.
     */
    public void setIntro(String intro) {
        currentArgs.putString("intro", intro);
    }

    /**
     * Hint for text and number inputs. Number inputs use it only when their layout has no step
     * buttons.
     */
    public void setHintText(String hint) {
        currentArgs.putString("hint", hint);
    }

    public void setHintResource(int res) {
        currentArgs.putString("hint", context.getString(res));
    }

    /**
     * Text elements with a link get AppUtils.bindClickOpenLink, which takes precedence over goto
     * and click listeners.
     */
    public void setLink(String link) {
        currentArgs.putString("link", link);
    }

    /**
     * Drawable for an image element, used only when no "src" is given.
     */
    public void setDrawable(int res) {
        currentArgs.putInt("drawable", res);
    }

    /**
     * Read by button elements only: 1 sends the button to the fixed upper area, 2 to the lower
     * one, and any other value keeps it in place.
     */
    public void setDestContainer(int dest) {
        currentArgs.putInt("DEST_CONTAINER", dest);
    }

    /**
     * Explicit view id for text, number and spinner inputs; without it they take the next
     * nextViewId.
     */
    public void setViewId(int id) {
        currentArgs.putInt("id", id);
    }

    /**
     * Inputs check only that the key exists; the stored marker value is not compared.
     */
    public void setRequestFocus() {
        currentArgs.putString("REQUEST_FOCUS", "__FD_true");
    }

    /**
     * Moves the cursor to the end of a text or number input's initial text.
     */
    public void setCursorEnd() {
        currentArgs.putString("SET_CURSOR_END", "__FD_true");
    }

    /**
     * Read by textInput elements only.
     */
    public void setMaxLength(int maxLength) {
        currentArgs.putInt("maxLength", maxLength);
    }

    /**
     * Applied by textInput elements only.
     */
    public void setMaxLines(int maxLines) {
        currentArgs.putInt("maxLines", maxLines);
    }

    /**
     * Overloads for keys that have no dedicated setter, such as "seamless", "orientation" or
     * "forceVerticalSpinner".
     */
    public void setElementArgument(String key, int value) {
        currentArgs.putInt(key, value);
    }

    public void setElementArgument(String key, String value) {
        currentArgs.putString(key, value);
    }

    public void setElementArgument(String key, boolean value) {
        currentArgs.putBoolean(key, value);
    }

    public void setElementArgument(String key, String[] value) {
        currentArgs.putStringArray(key, value);
    }

    // -----------------------
    // Adding dialog elements
    // -----------------------
    public void addViewToGroup(final String groupTag, final View view) {
        // Adds a view to an already built group, posting the attach to the UI thread. Before
        // buildElements has registered the group, the call only logs.
        final LinearLayout group = (LinearLayout)viewsByTag.get(groupTag);
        if (group == null) {
            AppUtils.logWithTag("e", "group is null");
            return;
        }
        // run on UI
        Runnable job = new Runnable() {
            @Override
            public void run() {
                AppUtils.attachView(group, view);
            }
        };
        AppUtils.runOnUi(context, callbackHandler, job);
    }

    /**
     * Views listed here are attached in onCreateView to the fixed area above the scrolling
     * content. That area is shown only when the list is not empty.
     */
    public void addUpperView(View view) {
        upperViews.add(view);
    }

    /**
     * Same for the fixed area below the content.
     */
    public void addLowerView(View view) {
        lowerViews.add(view);
    }

    /**
     * Uses the current element's tag, so setTag or addElement must come first.
     */
    public void setSpinnerListener(AdapterView.OnItemSelectedListener listener) {
        String tag = currentArgs.getString("tag");
        spinnerListeners.put(tag, listener);
        // Only the Spinner form reports to this listener, so a short list is not turned into buttons.
        currentArgs.putBoolean("forceSpinner", true);
    }
    
    /**
     * Adds a plain text item to the listDialog with this tag, not a button element; iconRes 0
     * selects the text-only layout.
     */
    public void addButton(final String tag, final String text) {
        addListItem(tag, text, 0);
    }
    
    /**
     * Resolves the text now, so context must be set.
     */
    public void addButtonRes(final String tag, final int textRes) {
        addListItem(tag, context.getString(textRes), 0);
    }
    
    /**
     * Each call replaces the tag's map, keeping only this one action. addListItem looks the
     * listener up by item text, so action must equal the item's text, and the listener has to be
     * set before the items are added.
     */
    public void setItemListener(final String tag, final String action, final View.OnClickListener listener) {
        Map<String, View.OnClickListener> listenerByTag = new HashMap<String, View.OnClickListener>();
        listenerByTag.put(action, listener);
        itemListeners.put(tag, listenerByTag);
    }
    
    /**
     * Attaches to the current element's tag; text, button and image elements pick it up when
     * built.
     */
    public void setItemClickListener(final View.OnClickListener listener) {
        String tag = currentArgs.getString("tag");
        clickListeners.put(tag, listener);
    }
    
    /**
     * Icon item for a listDialog tag; the icon is shown for ids above 0.
     */
    public void addButton(final String tag, final int textRes, int iconRes) {
        addListItem(tag, context.getString(textRes), iconRes);
    }
    
    /**
     * Removes all children of the tag's view on the UI thread. Unknown tags are ignored, and the
     * view has to be a LinearLayout.
     */
    public void clearElement(final String tag) {
        final LinearLayout container = (LinearLayout)viewsByTag.get(tag);
        if (container == null) {
            return;
        }
        Runnable job = new Runnable() {

            @Override
            public void run() {
                container.removeAllViews();
            }
        };
        AppUtils.runOnUi(context, callbackHandler, job);
    }
    
    /**
     * Adds a top-level checkbox with this key and checked state to the multichoiceDialog item list
     * of the tag.
     */
    public void addCheckbox(final String tag, final String text, final int key, final boolean checked) {
        addCheckboxItem(tag, text, key, checked, false);
    }
    
    /**
     * Plain separator in the tag's list, keeping the layout's own background.
     */
    public void addCheckAllSeparator(final String tag) {
        addSeparator(tag, 0);
    }
    
    /**
     * Appends a separator to a listDialog or multichoiceDialog item list. The tag's element has to
     * exist already, since its type picks the list. A nonzero res replaces the separator
     * background, and for other element types the view is not used.
     */
    public void addSeparator(final String tag, final int res) {
        Bundle args = bundlesByTag.get(tag);
        View view = LayoutInflater.from(context).inflate(R.layout.fd_list_separator, container);
        if (res > 0) {
            view.setBackgroundResource(res);
        }
        if (!args.containsKey("type")) {
            AppUtils.logWithTag("e", "Error, type missing, probably wrong tag used");
            return;
        }
        if (args.getString("type").equals("listDialog")) {
            ensureListEntry(tag);
            listItems.get(tag).add(view);
        }
        else if (args.getString("type").equals("multichoiceDialog")) {
            ensureMultichoiceGroup(tag);
            multichoiceItems.get(tag).add(view);
        }
    }
    
    /**
     * Sets the tag's view GONE. Unknown tags are logged; errors on a null view are only printed.
     */
    public void hideElement(String tag) {
        if (viewsByTag.containsKey(tag)) {
            try {
                viewsByTag.get(tag).setVisibility(View.GONE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            AppUtils.logWithTag("e", "No such tag: "+tag);
        }
    }
    
    /**
     * Sets the tag's view VISIBLE. An unknown tag throws inside and only prints a stack trace.
     */
    public void showView(String tag) {
        try {
            viewsByTag.get(tag).setVisibility(View.VISIBLE);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds record, play, pause and stop controls for an audioCtrl element around the
     * AudioRecorder stored as "AUDIO_OBJ" through setObject. PLAY_FILENAME names the file to play
     * and RECORD_FILENAME the file to record; without the latter the element is read-only.
     */
    public void addAudioControls(LinearLayout container, Bundle obj) {
        String tag = obj.getString("tag");
        if (tag == null) {
            AppUtils.logWithTag("e", "createAudioControlElement tag is null");
            return;
        }
        // setObject must have been called while this element was current, otherwise no controls
        // are built.
        if (!audioObjects.containsKey(tag) || !audioObjects.get(tag).containsKey("AUDIO_OBJ")) {
            AppUtils.logWithTag("e", "createAudioControlElement Audio obj not passed");
            return;
        }
        final AudioRecorder rec = (AudioRecorder) audioObjects.get(tag).get("AUDIO_OBJ");
        rec.setTag(tag);
        
        // Kept in an array so the listeners share them. Once recording starts, index 0 is switched
        // to the recorded file, so play then plays the new recording.
        final String[] fileNames = new String[2];
        fileNames[0] = obj.getString("PLAY_FILENAME");
        fileNames[1] = obj.getString("RECORD_FILENAME");

        // create buttons and add to container
        LinearLayout controls = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.fd_audio_control_buttons);

        // Even indices hold each control's _on view, odd indices its _off view;
        // updateAudioControls flips these pairs by index.
        View[] buttonsArray = new View[8];
        buttonsArray[0] = controls.findViewById(R.id.record_on);
        buttonsArray[1] = controls.findViewById(R.id.record_off);
        buttonsArray[2] = controls.findViewById(R.id.play_on);
        buttonsArray[3] = controls.findViewById(R.id.play_off);
        buttonsArray[4] = controls.findViewById(R.id.pause_on);
        buttonsArray[5] = controls.findViewById(R.id.pause_off);
        buttonsArray[6] = controls.findViewById(R.id.stop_on);
        buttonsArray[7] = controls.findViewById(R.id.stop_off);

        audioButtons.put(tag, buttonsArray);
        
        // Read-only means no record target was given, so the record pair is hidden.
        boolean readOnly = (fileNames[1] == null);
        
        if (readOnly) {
            audioButtons.get(tag)[0].setVisibility(View.GONE);
            audioButtons.get(tag)[1].setVisibility(View.GONE);
        }

        // attach onClick listeners
        if (readOnly) {
            // Read-only controls still get a record target, the recorder's temporary path, even
            // though their record buttons are not shown.
            fileNames[1] = rec.getTempRecordingPath();
        }
        
        View.OnClickListener recListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Recording starts only when the recorder neither plays nor records. The format
                // comes from the AUDIO_REC_FORMAT setting.
                if (!rec.isPlaying() && !rec.isRecording()) {
                    rec.startRecording(fileNames[1], Conf.getInt2(context, PrefKey.AUDIO_REC_FORMAT.name()));
                    fileNames[0] = fileNames[1];    
                }
            }
        };

        View.OnClickListener playListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Starts playback when nothing plays or playback is paused, never during
                // recording.
                if ((!rec.isPlaying() || rec.isPaused()) && !rec.isRecording()) {
                    rec.startPlaying(fileNames[0]);
                }
            }
        };

        View.OnClickListener pauseListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Pauses only playback that is running and not already paused.
                if (!rec.isPaused() && rec.isPlaying()) {
                    rec.pause();
                }
            }
        };

        View.OnClickListener stopListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Both checks run, so whichever of playback and recording is active is stopped.
                if (rec.isPlaying()) {
                    rec.stopPlaying();
                }
                if (rec.isRecording()) {
                    rec.stopRecording();
                }
            }
        };
        
        // Only the _on views get listeners; the _off views have no click action here.
        audioButtons.get(tag)[0].setOnClickListener(recListener);
        audioButtons.get(tag)[2].setOnClickListener(playListener);
        audioButtons.get(tag)[4].setOnClickListener(pauseListener);
        audioButtons.get(tag)[6].setOnClickListener(stopListener);

        container.addView(controls);
    }
    
    /**
     * Reflects a recorder event on the button pairs, posted to the UI thread of the context, which
     * must be an Activity. It does nothing while the dialog is not visible. type is the recorder
     * state, event is EVENT_START or EVENT_STOP.
     */
    public void updateAudioControls(final String tag, final int type, final int event, final Object extra) {
        
        if (!isVisible()) {
            return;
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    View [] buttonViews = audioButtons.get(tag);
                    // extra must be a Boolean saying whether the record pair is managed. Any other
                    // value makes the cast throw, and the update is only logged.
                    boolean canRecord = (Boolean) extra;
                    
                    // Start of playing or recording: record and play switch to their _off views
                    // and stop to _on. Pause is offered only while playing.
                    if (type == AudioRecorder.STATE_PLAYING || type == AudioRecorder.STATE_RECORDING) {
                        if (event == AudioRecorder.EVENT_START) {
                            if (canRecord) {
                                buttonViews[0].setVisibility(View.GONE);
                                buttonViews[1].setVisibility(View.VISIBLE);
                            }
                            buttonViews[2].setVisibility(View.GONE);
                            buttonViews[3].setVisibility(View.VISIBLE);
                            if (type == AudioRecorder.STATE_RECORDING) {
                                buttonViews[4].setVisibility(View.GONE);
                                buttonViews[5].setVisibility(View.VISIBLE);
                            }
                            else {
                                buttonViews[4].setVisibility(View.VISIBLE);
                                buttonViews[5].setVisibility(View.GONE);
                            }
                            buttonViews[6].setVisibility(View.VISIBLE);
                            buttonViews[7].setVisibility(View.GONE);
                        }
                    }
                    
                    // Stop restores the idle set: record and play on, pause and stop off.
                    if (type == AudioRecorder.STATE_PLAYING || type == AudioRecorder.STATE_RECORDING) {
                        if (event == AudioRecorder.EVENT_STOP) {
                            if (canRecord) {
                                buttonViews[0].setVisibility(View.VISIBLE);
                                buttonViews[1].setVisibility(View.GONE);
                            }
                            buttonViews[2].setVisibility(View.VISIBLE);
                            buttonViews[3].setVisibility(View.GONE);
                            buttonViews[4].setVisibility(View.GONE);
                            buttonViews[5].setVisibility(View.VISIBLE);
                            buttonViews[6].setVisibility(View.GONE);
                            buttonViews[7].setVisibility(View.VISIBLE);
                        }
                    }
                    
                    // Paused: play becomes available again, pause goes off and stop stays on.
                    if (type == AudioRecorder.STATE_PAUSED) {
                        if (event == AudioRecorder.EVENT_START) {
                            if (canRecord) {
                                buttonViews[0].setVisibility(View.GONE);
                                buttonViews[1].setVisibility(View.VISIBLE);
                            }
                            buttonViews[2].setVisibility(View.VISIBLE);
                            buttonViews[3].setVisibility(View.GONE);
                            buttonViews[4].setVisibility(View.GONE);
                            buttonViews[5].setVisibility(View.VISIBLE);
                            buttonViews[6].setVisibility(View.VISIBLE);
                            buttonViews[7].setVisibility(View.GONE);
                        }
                    }
                }
                
                catch (Exception e) {
                    AppUtils.logMessage(context, "e", "processAudioCtrlCallback:", e);
                }
            }
        });
    }
    
    /**
     * A blank value is skipped and leaves any earlier initialValue of the element in place.
     */
    public void setInitialValue(String initialValue) {
        if (AppUtils.isBlank(initialValue)) {
            return;
        }
        currentArgs.putString("initialValue", initialValue);
    }
    
    /**
     * All three setters share the key "initialValue", and each element type reads it with one
     * type. Time buttons read int minutes; ratings and spinners read int values or positions; date
     * pickers read a long of epoch millis; text inputs and calendars read strings.
     */
    public void setInitialIntValue(int initialValue) {
        currentArgs.putInt("initialValue", initialValue);
    }
    
    public void setInitialLongValue(long initialValue) {
        currentArgs.putLong("initialValue", initialValue);
    }

    /**
     * Adds an optional intro and the rating row, registering the selector by tag for
     * getRatingValue.
     */
    private void addRatingElement(LinearLayout parentLayout, Bundle obj) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        RatingSelector rs = new RatingSelector(obj);
        ratings.put(obj.getString("tag"), rs);
        parentLayout.addView(rs.getView());
    }

    /**
     * Returns 0 when no rating element has this tag.
     */
    public int getRatingValue(String tag) {
        RatingSelector rs = ratings.get(tag);
        if (rs != null) {
            return rs.getRating();
        }
        return 0;
    }
    
    /**
     * Ten cells showing a rating. The first rating cells get the SELECTED_BG background and the
     * rest UNSELECTED_BG, e.g. rating 4 colors cells 0 to 3, and the count view shows the number.
     */
    public class RatingSelector {

        private int rating = 0;
        private LinearLayout layout;

        public RatingSelector(Bundle obj) {
            if (obj == null) {
                return;
            }
            if (obj.containsKey("initialValue")) {
                rating = obj.getInt("initialValue");
            }
            // A negative start value becomes 0. Values above 10 are kept and simply color all ten
            // cells.
            if (rating < 0) {
                rating = 0;
            }
            layout = (LinearLayout)AppUtils.inflateLayout(context, container2, R.layout.fd_rating);

            final int [] buttonIdsArray = new int [] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
                    R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10,
                    };
            
            final int [] colorIdsArray = new int [] { R.id.btn1color, R.id.btn2color, R.id.btn3color, R.id.btn4color, R.id.btn5color,
                    R.id.btn6color, R.id.btn7color, R.id.btn8color, R.id.btn9color, R.id.btn10color,
                    };

            final TextView countView = (TextView)layout.findViewById(R.id.count);
            countView.setText(""+rating);

            if (layout == null) {
                return;
            }
            for (int n=0; n < 10; n++) {
                int colorResId = themeColors.getIcon(IconSet.UNSELECTED_BG);
                if (n <= rating-1) {
                    colorResId = themeColors.getIcon(IconSet.SELECTED_BG);
                }
                final int rank = n;
                LinearLayout buttonContainer = (LinearLayout)layout.findViewById(buttonIdsArray[n]);
                if (buttonContainer != null) {
                    TextView text = (TextView)buttonContainer.findViewById(colorIdsArray[n]);
                    text.setBackgroundResource(colorResId);
                    buttonContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // tapping the first button again clears a rating of 1
                            if (rating == 1 && rank == 0) {
                                rating = 0;
                            }
                            else {
                                // Any other cell sets the rating to its position plus one, e.g.
                                // the third cell gives 3; then all ten cells are recolored from
                                // the new value.
                                rating = rank + 1;
                            }
                            countView.setText(""+rating);

                            for (int k=0; k < 10; k++) {
                                int colorResId = themeColors.getIcon(IconSet.UNSELECTED_BG);
                                if (k <= rating-1) {
                                    colorResId = themeColors.getIcon(IconSet.SELECTED_BG);
                                }
                                LinearLayout buttonContainer = (LinearLayout)layout.findViewById(buttonIdsArray[k]);
                                if (buttonContainer != null) {
                                    TextView text = (TextView)buttonContainer.findViewById(colorIdsArray[k]);
                                    text.setBackgroundResource(colorResId);
                                }
                            }
                        }
                    });
                }
            }
        }

        public int getRating() {
            return rating;
        }
        
        public View getView() {
            return layout;
        }
    }

    /**
     * Seeds the five date-time values of a tag from epoch millis, or from the current time when
     * initialValue is 0 or less. It shows the date on the button when one is given.
     */
    public void setDate(String dateTag, Button button, long initialValue) {
        int [] array = new int[5];
        dateTimeValues.put(dateTag, array);
        Calendar calendar = Calendar.getInstance();
        if (initialValue > 0) {
            calendar.setTimeInMillis(initialValue);
        }
        dateTimeValues.get(dateTag)[0] = calendar.get(Calendar.YEAR);
        dateTimeValues.get(dateTag)[1] = calendar.get(Calendar.MONTH);
        dateTimeValues.get(dateTag)[2] = calendar.get(Calendar.DAY_OF_MONTH);
        dateTimeValues.get(dateTag)[3] = calendar.get(Calendar.HOUR_OF_DAY);
        dateTimeValues.get(dateTag)[4] = calendar.get(Calendar.MINUTE);
        if (button != null) {
            button.setText(DateTimeUtils.buildDateString(context, calendar, null, null, true, true, true, false, false, false, false));
        }
    }

    /**
     * Builds a Calendar from the tag's five stored values on a clone of initialCalendar, with
     * seconds and milliseconds zeroed. The tag needs stored values from a date or time element or
     * from setDate; otherwise the lookup returns null and the call throws.
     */
    public Calendar getDateTime(String tag) {
        Calendar calendar = (Calendar) initialCalendar.clone();
        calendar.set(Calendar.YEAR, dateTimeValues.get(tag)[0]);
        calendar.set(Calendar.MONTH, dateTimeValues.get(tag)[1]);
        calendar.set(Calendar.DAY_OF_MONTH, dateTimeValues.get(tag)[2]);
        calendar.set(Calendar.HOUR_OF_DAY, dateTimeValues.get(tag)[3]);
        calendar.set(Calendar.MINUTE, dateTimeValues.get(tag)[4]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Binds the host activity as the Callback on every attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachCallback(activity);
    }

    /**
     * A host that does not implement Callback leaves listener unchanged, so a listener assigned
     * directly is kept.
     */
    public void attachCallback(Activity activity) {
        try {
            listener = (Callback) activity;
        }
        catch (ClassCastException e) {
        }
    }
    
    public Callback getCallback() {
        return listener;
    }

    /**
     * The element tag comes from the spinner's view tag. Selection actions win over a runnable for
     * the same tag. This listener is bound only when one of them exists, or through the estimation
     * prefix spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        final String tag = (String) parent.getTag();
        if (selectionActions.containsKey(tag)) {
            applyChoiceActions(tag, pos);
        }
        else if (selectionRunnables.containsKey(tag)) {
            runChoiceCallback(tag, pos);
        }
    }

    /**
     * Runs each [action, target] pair registered for the chosen position: "__FD_hide" hides the
     * target tag and "__FD_show" shows it. Other action strings do nothing, and positions with no
     * rules are skipped.
     */
    public void applyChoiceActions(final String tag, final int pos) {
        List<String[]> actions = selectionActions.get(tag).get(pos);
        if (actions != null) {
            for (String [] action : actions) {
                if (action[0].equals("__FD_hide")) {
                    hideElement(action[1]);
                }
                if (action[0].equals("__FD_show")) {
                    showView(action[1]);
                }
            }
        }
    }

    /**
     * The runnable receives no position; it reads the choice itself, for example with
     * getSelectedIndex.
     */
    public void runChoiceCallback(final String tag, final int pos) {
        Runnable listener = selectionRunnables.get(tag);
        if (listener != null) {
            AppUtils.runOnUi(context, callbackHandler, listener);
        }
    }

    /**
     * Adds a rule to the current element's tag so that picking position shows or hides targetTag;
     * e.g. (1, "__FD_hide", "note") hides the note element when the second option is chosen.
     * Several rules for one position run in the order added.
     */
    public void addSelectionAction(int position, String action, String targetTag) {
        String tag = currentArgs.getString("tag");
        if (!selectionActions.containsKey(tag)) {
            selectionActions.put(tag, new SparseArray<List<String[]>>());
        }
        if (selectionActions.get(tag).indexOfKey(position) < 0) {
            selectionActions.get(tag).put(position, new ArrayList<String[]>());
        }
        selectionActions.get(tag).get(position).add(new String[] { action, targetTag });
    }

    /**
     * Ignored at selection time when the same tag also has selection actions.
     */
    public void setSelectionRunnable(Runnable runnable) {
        String tag = currentArgs.getString("tag");
        selectionRunnables.put(tag, runnable);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    // ------------------------------------------
    // Logic
    // ------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills fields from the option Bundle. Buttons default to the platform OK and Cancel strings,
     * which needs the fragment attached. Boolean options turn on only for "__FD_true", and absent
     * keys keep the current values.
     */
    public void readArguments() {
        rightButtonText = getString(android.R.string.ok);
        leftButtonText = getString(android.R.string.cancel);
        
        if (arguments.containsKey("title")) {
            title = arguments.getString("title");
        }
        if (arguments.containsKey("message")) {
            message = arguments.getString("message");
        }
        if (arguments.containsKey("error")) {
            error = arguments.getString("error");
        }
        if (arguments.containsKey("__FD_leftButton")) {
            leftButtonText = arguments.getString("__FD_leftButton");
        }
        if (arguments.containsKey("__FD_rightButton")) {
            rightButtonText = arguments.getString("__FD_rightButton");
        }
        if (arguments.containsKey("__FD_container_no_padding")) {
            noPadding = arguments.getString("__FD_container_no_padding").equals("__FD_true");
        }
        if (arguments.containsKey("__FD_show_check_all")) {
            showCheckAll = arguments.getString("__FD_show_check_all").equals("__FD_true");
        }
        if (arguments.containsKey("__FD_container_small_content_padding")) {
            smallContentPadding = arguments.getString("__FD_container_small_content_padding").equals("__FD_true");
        }
        if (arguments.containsKey("__FD_full_width")) {
            fullWidth = arguments.getString("__FD_full_width").equals("__FD_true");
        }
        if (arguments.containsKey("__FD_full_height")) {
            fullHeight = arguments.getString("__FD_full_height").equals("__FD_true");
        }
        if (arguments.containsKey("__FD_wider_landscape")) {
            wideLandscape = arguments.getString("__FD_wider_landscape").equals("__FD_true");
        }
    }

    /**
     * With a custom left listener, the cancel becomes a left-button click, so both close paths
     * share that code. Otherwise the Callback hears onNegative, and the close counts as a button
     * close before the normal cancel handling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (leftClickListener != null) {
            leftButton.performClick();
        }
        else {
            if (listener != null) {
                listener.onNegative(this);
            }
            closedByButton = true;
            super.onCancel(dialog);    
        }
    }

    public boolean isClosedByButton() {
        return closedByButton;
    }
    
    /**
     * Lays out the error text, then the message, then each element in insertion order; with no
     * elements, message or error it only logs. Each element starts in container2. Its "group",
     * "expander" and "listExpander" keys are applied in that order, so the last one present wins,
     * and an unknown name logs and keeps the earlier choice.
     */
    public void buildElements(LinearLayout container2) {
        LinearLayout currentContainer = container2;
        
        if (elements.size() == 0 && message == null && error == null) {
            AppUtils.logWithTag("e", "You have not provided any elements to display");
            return;
        }
        
        if (error != null) {
            container2.addView(createErrorText(error));
        }
        
        if (message != null) {
            container2.addView(createIntroText(message));
        }

        for (Bundle obj : elements) {
            
            if (obj.containsKey("group")) {
                String groupTag = obj.getString("group");
                if (groups.containsKey(groupTag)) {
                    currentContainer = groups.get(groupTag);
                }
                else {
                    AppUtils.logWithTag("e", "Non-existing group: "+groupTag);
                }
            }
            if (obj.containsKey("expander")) {
                String expanderTag = obj.getString("expander");
                if (expanders.containsKey(expanderTag)) {
                    currentContainer = AppUtils.findExpanderContainer(expanders.get(expanderTag));
                }
                else {
                    AppUtils.logWithTag("e", "Non-existing expander: "+expanderTag);
                }
            }
            if (obj.containsKey("listExpander")) {
                String expanderTag = obj.getString("listExpander");
                if (expanders.containsKey(expanderTag)) {
                    currentContainer = AppUtils.findExpanderContainer(expanders.get(expanderTag));
                }
                else {
                    AppUtils.logWithTag("e", "Non-existing expander: "+expanderTag);
                }
            }

            // Each type is compared separately. An element runs the block for its own type string,
            // and an unknown type adds nothing.
            if (obj.getString("type").equals("group")) {
                LinearLayout horizontalContainer = addGroup(currentContainer, obj);
                currentContainer.addView(horizontalContainer);
                viewsByTag.put(obj.getString("tag"), horizontalContainer);
            }

            if (obj.getString("type").equals("expander")) {
                LinearLayout expander = addExpander(currentContainer, obj);
                currentContainer.addView(expander);
                viewsByTag.put(obj.getString("tag"), expander);
            }
            
            if (obj.getString("type").equals("listExpander")) {
                LinearLayout listExpander = addListExpander(currentContainer, obj);
                currentContainer.addView(listExpander);
                viewsByTag.put(obj.getString("tag"), listExpander);
            }

            if (obj.getString("type").equals("groupFill")) {
                LinearLayout horizontalFillContainer = addGroupLayout(currentContainer, obj, true);
                currentContainer.addView(horizontalFillContainer);
                viewsByTag.put(obj.getString("tag"), horizontalFillContainer);
            }

            // view elements attach the view given with setCustomView under the same tag; a missing
            // view only prints a stack trace.
            if (obj.getString("type").equals("view")) {
                try {
                    AppUtils.attachView(currentContainer, customViews.get(obj.getString("tag")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // separator elements become a path header built from H1, H2, H3 and CC.
            if (obj.getString("type").equals("separator")) {
                addHeaderPath(currentContainer, obj);
            }

            if (obj.getString("type").equals("SPACER_MINI")) {
                addSpacer(currentContainer, obj);
            }

            if (obj.getString("type").equals("button")) {
                addButton(currentContainer, obj);
            }

            // audioCtrl requires the recorder set with setObject for this tag.
            if (obj.getString("type").equals("audioCtrl")) {
                addAudioControls(currentContainer, obj);
            }

            if (obj.getString("type").equals("image")) {
                viewsByTag.put(obj.getString("tag"), addImage(currentContainer, obj));
            }

            // A link takes precedence over goto navigation, and goto over a click listener. A
            // click listener still selects the clickable layout either way.
            if (obj.getString("type").equals("text")) {
                String tag = obj.getString("tag");
                boolean autolink = obj.containsKey("autolink");
                boolean clickable = clickListeners.containsKey(tag);
                TextView textView = addTextView(currentContainer, obj, false, clickable, autolink);
                viewsByTag.put(tag, textView);
                if (obj.containsKey("link")) {
                    AppUtils.bindClickOpenLink(context, textView, obj.getString("link"));
                }
                else if (obj.containsKey("goto")) {
                    boolean finish = obj.containsKey("finish") ? obj.getString("finish").equals("__FD_true") : false;
                    AppUtils.setNavigationClick(context, textView, obj.getInt("goto"), 
                            obj.getString(ActionType.CALLER.name()), obj.getInt(ActionType.FOCUS_MOD_ID_RES_ID.name(), -1), finish);
                }
                else if (clickable) {
                    textView.setOnClickListener(clickListeners.get(tag));
                }
            }

            // textFilling views use the filling layouts and are not registered by tag, so getters
            // cannot find them.
            if (obj.getString("type").equals("textFilling")) {
                String tag = obj.getString("tag");
                boolean autolink = obj.containsKey("autolink");
                addTextView(currentContainer, obj, true, clickListeners.containsKey(tag), autolink);
            }

            if (obj.getString("type").equals("error")) {
                TextView text = createErrorText(obj.getString("text"));
                boolean finish = obj.containsKey("finish") ? obj.getString("finish").equals("__FD_true") : false;
                if (obj.containsKey("goto")) {
                    AppUtils.setNavigationClick(context, text, obj.getInt("goto"), 
                            obj.getString(ActionType.CALLER.name()), obj.getInt(ActionType.FOCUS_MOD_ID_RES_ID.name(), -1), finish);
                }
                currentContainer.addView(text);
            }

            // Check-all rows and text inputs mark the dialog as having inputs, which makes
            // applyLayoutWidth choose the wider layout.
            if (obj.getString("type").equals("checkUncheckAll")) {
                viewsByTag.put(obj.getString("tag"), addCheckUncheckAll(currentContainer, obj));
                hasInputs = true;
            }

            if (obj.getString("type").equals("textInput")) {
                viewsByTag.put(obj.getString("tag"), addTextInput(currentContainer, obj));
                hasInputs = true;
            }

            // A checkbox-less sub row.
            if (obj.getString("type").equals("MULTICHOICE_SUB_IMG")) {
                currentContainer.addView(createMultichoiceSub());
            }

            if (obj.getString("type").equals("numberInput")) {
                viewsByTag.put(obj.getString("tag"), addNumberInput(currentContainer, obj));
            }

            if (obj.getString("type").equals("BETWEEN")) {
                viewsByTag.put(obj.getString("tag"), addBetweenNumbers(currentContainer, obj));
            }

            if (obj.getString("type").equals("duration")) {
                viewsByTag.put(obj.getString("tag"), addDurationEdit(currentContainer, obj));
            }

            if (obj.getString("type").equals("spinnerDuration")) {
                viewsByTag.put(obj.getString("tag"), addDurationSpinners(currentContainer, obj));
            }

            // A seek bar also asks for the wider layout.
            if (obj.getString("type").equals("seekbarDuration")) {
                viewsByTag.put(obj.getString("tag"), addDurationSeekbar(currentContainer, obj));
                hasSeekbar = true;
            }

            if (obj.getString("type").equals("SOUND")) {
                viewsByTag.put(obj.getString("tag"), addNotificationSound(currentContainer, obj));
            }

            if (obj.getString("type").equals("divider")) {
                currentContainer.addView(createDivider(obj.getString("text")));
            }

            // Chooses the form of a multiLineSpinner. A short list of two or three items becomes
            // horizontal buttons unless a Spinner is forced; forceVerticalSpinner gives vertical
            // buttons; everything else becomes a real Spinner. Only the Spinner form goes into
            // viewsByTag, while button forms live in multiLineSpinners.
            final String tag = obj.getString("tag");
            if (obj.getString("type").equals("multiLineSpinner") && !obj.getBoolean("forceSpinner", false)
                    && !obj.getBoolean("forceVerticalSpinner", false)
                    && isShortList(obj)) {
                addMultiChoiceButtons(currentContainer, obj, typeHorizontal);
            }
            else if (obj.getString("type").equals("multiLineSpinner") && obj.getBoolean("forceVerticalSpinner", false)) {
                addMultiChoiceButtons(currentContainer, obj, typeVertical);    
            }
            else if (obj.getString("type").equals("multiLineSpinner")) {
                Spinner spinner = addMultiLineSpinner(currentContainer, obj);
                viewsByTag.put(tag, spinner);
                try {
                    // The dialog listens only when selection rules or a runnable exist for the
                    // tag. In that case it replaces a listener given by setSpinnerListener.
                    if (selectionActions.containsKey(tag) || selectionRunnables.containsKey(tag)) {
                        spinner.setOnItemSelectedListener(this);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (obj.getString("type").equals("labelSpinner")) {
                viewsByTag.put(obj.getString("tag"), addLabelSpinner(currentContainer, obj));
            }

            if (obj.getString("type").equals("RATING")) {
                addRatingElement(currentContainer, obj);
            }

            if (obj.getString("type").equals("WEEKDAYS")) {
                addWeekdaysElement(currentContainer, obj);
            }

            if (obj.getString("type").equals("MONTHDAYS")) {
                addMonthDaysElement(currentContainer, obj);
            }

            if (obj.getString("type").equals("HOURS")) {
                addHoursElement(currentContainer, obj);
            }

            // Spinner filled with palette colors; initialValue is matched as a string item.
            if (obj.getString("type").equals("colorSpinner")) {
                LinearLayout colorSpinner = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_color_spinner, container);
                Spinner spinner = (Spinner) colorSpinner.findViewById(R.id.fd_color_spinner);
                AppUtils.createColorSpinner(context, palette, spinner);
                if (obj.containsKey("initialValue")) {
                    AppUtils.selectSpinnerItem(spinner, obj.getString("initialValue"));
                }
                currentContainer.addView(colorSpinner);
                viewsByTag.put(obj.getString("tag"), spinner);
            }

            // For inputSSNS, inputSNS and inputSN, the container they were added to is registered,
            // and getInputSNValue finds the fields by id inside it.
            if (obj.getString("type").equals("inputSSNS")) {
                String elementTag = obj.getString("tag");
                addInputSSNS(currentContainer, obj);
                viewsByTag.put(elementTag, currentContainer);
            }

            if (obj.getString("type").equals("inputSNS")) {
                String elementTag = obj.getString("tag");
                addInputSNS(currentContainer, obj);
                viewsByTag.put(elementTag, currentContainer);
            }
            
            if (obj.getString("type").equals("inputSN")) {
                String elementTag = obj.getString("tag");
                addInputSN(currentContainer, obj);
                viewsByTag.put(elementTag, currentContainer);
            }

            obj.getString("type").equals("deadline");

            // Date and time elements register their button, and their values live in
            // dateTimeValues under the tag.
            if (obj.getString("type").equals("date")) {
                viewsByTag.put(obj.getString("tag"), addDatePicker(currentContainer, obj));
            }

            if (obj.getString("type").equals("time")) {
                viewsByTag.put(obj.getString("tag"), addTimeButton(currentContainer, obj));
            }

            if (obj.getString("type").equals("estimation")) {
                viewsByTag.put(obj.getString("tag"), addEstimation(currentContainer, obj));
            }

            if (obj.getString("type").equals("calendar")) {
                viewsByTag.put(obj.getString("tag"), addCalendar(currentContainer, obj));
            }

            // Attaches the items collected for the tag before building.
            if (obj.getString("type").equals("listDialog")) {
                String elementTag = obj.getString("tag");
                addListDialogContent(currentContainer, obj);
                viewsByTag.put(elementTag, currentContainer);
            }

            if (obj.getString("type").equals("multichoiceDialog")) {
                String elementTag = obj.getString("tag");
                addMultichoiceDialogContent(currentContainer, obj);
                viewsByTag.put(elementTag, currentContainer);
            }

            if (obj.getString("type").equals("userPass")) {
                viewsByTag.put(obj.getString("tag"), addUserPassword(currentContainer, obj));
            }
            
            // Hidden elements are built and then set GONE through viewsByTag, so the type must
            // register a view under its tag. A missing tag only logs.
            if (obj.getBoolean("hidden")) {
                if (obj.getString("tag") == null) {
                    AppUtils.logMessage(context, "e", "Tag missing, can't hide element", null);
                }
                else {
                    viewsByTag.get(obj.getString("tag")).setVisibility(View.GONE);
                }
            }
            // each element starts again in the main container
            currentContainer = container2;
        }
    }

    /**
     * True for two or three items of at most 20 characters each. ["Yes", "No"] qualifies; four
     * items, or any item of 21 characters, do not.
     */
    private boolean isShortList(Bundle obj) {
        if (obj == null) {
            return false;
        }
        String[] list = obj.getStringArray("list");
        if (list != null && list.length >= 2 && list.length <= 3) {
            for (String item : list) {
                if (item.length() > 20) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept as the parent for the inflations done while building.
        this.container = container;
        
        // A fresh view starts as not closed by a button.
        closedByButton = false;

        outerContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_container, this.container);
        container2 = (LinearLayout) outerContainer.findViewById(R.id.fd_container);
        scrollView = (ScrollView) outerContainer.findViewById(R.id.fd_scroll_view);

        // No-padding removes all content padding. Small content padding, checked next, overrides
        // it when both are set.
        if (noPadding) {
            container2.setPadding(0, 0, 0, 0);
        }
        
        if (smallContentPadding) {
            int padding = (int) context.getResources().getDimension(R.dimen.fd_container_padding);
            // A padding dimension p becomes p left and right and 2p top and bottom, e.g. 8 px
            // gives 8, 16, 8, 16.
            container2.setPadding(padding, 2*padding, padding, 2*padding);    
        }

        // A failure while building is logged, and the dialog shows what was built up to that
        // point.
        try {
            buildElements(container2);
        }
        catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }
        
        // The fixed areas outside the scroll view take the views from addUpperView and
        // addLowerView. Button elements with DEST_CONTAINER 1 or 2 add themselves to those lists
        // while building, which is why buildElements runs first.
        upperContainer = (LinearLayout) outerContainer.findViewById(R.id.upper_not_scrollable);
        if (upperContainer != null) {
            if (upperViews != null && upperViews.size() > 0) {
                upperContainer.setVisibility(View.VISIBLE);
                for(View view : upperViews) {
                    AppUtils.attachView(upperContainer, view);
                }
            }
        }
        
        lowerContainer = (LinearLayout) outerContainer.findViewById(R.id.lower_not_scrollable);
        if (lowerContainer != null) {
            if (lowerViews != null && lowerViews.size() > 0) {
                lowerContainer.setVisibility(View.VISIBLE);
                for(View view : lowerViews) {
                    AppUtils.attachView(lowerContainer, view);
                }
            }
        }

        titleView = (TextView) outerContainer.findViewById(R.id.fd_container_title);
        // The title option goes in the middle slot, so refreshSelectionTotals can add its count as
        // the third part.
        updateTitle(null, title, null);
        // Counts appear only when setShowTotals(true) was called and multichoice states exist.
        refreshSelectionTotals();

        LinearLayout innerLayout = (LinearLayout) outerContainer.findViewById(R.id.inner);
        // Without full-width or full-height options, applyLayoutWidth chooses the width; otherwise
        // the two options are applied as given.
        if (!fullWidth && !fullHeight) {
            applyLayoutWidth(innerLayout);
        }
        else {
            setLayoutSize(innerLayout, fullWidth, fullHeight);
        }

        // Custom listeners replace the defaults, and "__FD_hide" texts hide buttons.
        View buttonsView = createButtonsView(context, this.container,
                leftButtonText, rightButtonText,
                leftClickListener != null ? leftClickListener : defaultLeftListener,
                rightClickListener != null ? rightClickListener : defaultRightListener);

        // Kept so onCancel can perform a click on the left button.
        rightButton = findRightButton(buttonsView);
        leftButton = findLeftButton(buttonsView);
        innerLayout.addView(buttonsView);

        // The parent is dismissed only now, after the new dialog's content exists.
        if (parentDialog != null) {
            parentDialog.dismiss();
        }
        
        return outerContainer;
    }

    /**
     * When getFirstCount is below getSecondCount, the inner layout gets 80% of getSecondCount for
     * dialogs with inputs, a seek bar or the wider-landscape option, and 60% for others; e.g. 1000
     * gives 800 or 600. Otherwise such dialogs use full width unless AppUtils.isLimitReached, and
     * the rest keep their layout width.
     */
    public void applyLayoutWidth(LinearLayout innerLayout) {
        int secondCount = AppUtils.getSecondCount(context);
        int firstCount = AppUtils.getFirstCount(context);
        
        boolean forceWideCol = wideLandscape || hasSeekbar || hasInputs;
        
        if (firstCount < secondCount) {
            if (forceWideCol) {
                AppUtils.setLayoutSize(innerLayout, (int)(secondCount*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            else {
                AppUtils.setLayoutSize(innerLayout, (int)(secondCount*0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        else {
            if (forceWideCol && !AppUtils.isLimitReached(context)) {
                setLayoutSize(innerLayout, true, false);
            }
        }
    }

    /**
     * Full width is getSecondCount less 16 dp, and full height is getFirstCount less 40 dp. An
     * unset flag keeps WRAP_CONTENT on that side.
     */
    public void setLayoutSize(LinearLayout container, boolean fullWidth, boolean fullHeight) {
        int width = !fullWidth ? android.widget.LinearLayout.LayoutParams.WRAP_CONTENT : 
                AppUtils.getSecondCount(context) - AppUtils.dpToPx(context, 16);
        int height = fullHeight ? AppUtils.getFirstCount(context) - AppUtils.dpToPx(context, 40) : android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
        AppUtils.setLayoutSize(container, width, height);
    }
    
    /**
     * For a retained instance, the dismiss message is cleared before the view goes. Destroying the
     * view, as on a configuration change, then does not dismiss the kept dialog.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    /**
     * Turns off window animations, then posts the start runnable each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        
        Runnable runnable = startRunnable;
        if (runnable != null) {
            AppUtils.runOnUi(context, callbackHandler, runnable);
        }
    }
    
    /**
     * Handler handed on to calendar grids.
     */
    public void setDialogHandler(Handler handler) {
        dismissHandler = handler;
    }
    
    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Dialog to dismiss once this one has built its view.
     */
    public void setParentDialog(FlexibleDialog dialog) {
        parentDialog = dialog;
    }

    /**
     * Takes the left button's place and also handles cancel through onCancel.
     */
    public void setLeftClickListener(View.OnClickListener listener) {
        leftClickListener = listener;
    }

    /**
     * Takes the place of defaultRightListener on the right button.
     */
    public void setRightClickListener(View.OnClickListener listener) {
        rightClickListener = listener;
    }

    /**
     * For extra buttons: dismisses, then reports onPositive and an onResult whose extra is the
     * given string.
     */
    public View.OnClickListener createDismissListener(final String extra) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              dialog.dismiss();
              if (listener != null) {
                  listener.onPositive(FlexibleDialog.this);
                  listener.onResult(getTag(), "__FD_clicked", extra);
              }
            }
        };
    }
    
    /**
     * Dismisses, then reports onPositive and an onResult carrying the right button's text. Custom
     * listeners can call it to finish the same way.
     */
    public void onPositiveClick() {
        dialog.dismiss();
        if (listener != null) {
            listener.onPositive(this);
            listener.onResult(getTag(), "__FD_clicked", rightButtonText);
        }
    }

    public void setOnStartRunnable(Runnable runnable) {
        startRunnable = runnable;
    }

    //-------------------------------------------------------------------------
    // MODULE: buttons
    //-------------------------------------------------------------------------

    public static View createButtonsView(Context context, ViewGroup container, String leftText, String rightText,
            View.OnClickListener leftListener, View.OnClickListener rightListener) {
        // Theme ids of 10 and above use the material button layout. A text of "__FD_hide" hides
        // that side's container, and with both sides hidden the whole row is GONE. A null listener
        // leaves that button without a handler. The check-all rows reuse this method.
        int layoutId = AppUtils.getThemeId(context) >= 10 ? R.layout.fd_buttons_material : R.layout.fd_buttons;
        View view = LayoutInflater.from(context).inflate(layoutId, container);
        LinearLayout leftContainer = (LinearLayout) view.findViewById(R.id.fd_button_left_container);
        Button leftButton = findLeftButton(view);
        LinearLayout rightContainer = (LinearLayout) view.findViewById(R.id.fd_button_right_container);
        Button rightButton = findRightButton(view);
        boolean anyVisible = false;
        if (leftText.equals("__FD_hide")) {
            leftContainer.setVisibility(View.GONE);
        }
        else {
            leftButton.setText(leftText);
            if (leftListener != null) {
                leftButton.setOnClickListener(leftListener);
            }
            anyVisible = true;
        }
        if (rightText.equals("__FD_hide")) {
            rightContainer.setVisibility(View.GONE);
        }
        else {
            rightButton.setText(rightText);
            if (rightListener != null) {
                rightButton.setOnClickListener(rightListener);
            }
            anyVisible = true;
        }
        if (!anyVisible) {
            view.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The left id also tells createCheckAllListener that uncheck was pressed.
     */
    public static int getLeftButtonId() {
        return R.id.fd_button_left;
    }

    public static Button findLeftButton(View view) {
        return (Button) view.findViewById(getLeftButtonId());
    }

    public static int getRightButtonId() {
        return R.id.fd_button_right;
    }

    public static Button findRightButton(View view) {
        return (Button) view.findViewById(getRightButtonId());
    }

    /**
     * Polls on a lowest-priority thread every 100 ms, up to ten times (about one second). It calls
     * dismiss() once isVisible() turns true, and after the tenth check it gives up without further notice.
     */
    public static void hideDialog(final FlexibleDialog fd) {
        if (fd == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(19);
                    // wait up to a second for the dialog to be added
                    for (int waited = 0; waited < 1000; waited += 100) {
                        if (fd != null && fd.isVisible()) {
                            fd.dismiss();
                            return;
                        }
                        AppUtils.logWithTag("e", "FD hideDialog waiting...");
                        Thread.sleep(100);
                    }
                }
                catch (Exception e) {
                    AppUtils.logError("e", "Error", e);
                }
            }
        }).start();
    }

    /**
     * False for null; otherwise whether the fragment is visible now.
     */
    public static boolean isDialogActive(FlexibleDialog fd) {
        if (fd == null) {
            return false;
        }
        return fd.isVisible();
    }

    /**
     * Dismisses only a visible dialog. Unlike close, it leaves a dialog that is still being added
     * alone.
     */
    public static void dismissIfActive(FlexibleDialog fd) {
        if (fd != null && fd.isVisible()) {
            fd.dismiss();
        }
    }
    
    /**
     * Creates and starts showing a button-less, full-width, unpadded dialog with one calendar
     * element, and the title argument becomes that element's initial value. A day tap dismisses
     * and reports "__FD_cal_clicked" with a yyyy-MM-dd string under tag.
     */
    public static FlexibleDialog newCalendarDialog(Context ctx, Handler dialogHandler, Handler handler, String title, String tag) {
        FlexibleDialog fd = new FlexibleDialog(ctx);
        fd.setDialogArgument("__FD_leftButton", "__FD_hide");
        fd.setDialogArgument("__FD_rightButton", "__FD_hide");
        fd.setDialogArgument("__FD_full_width", "__FD_true");
        fd.setContext(ctx);
        fd.setDialogHandler(dialogHandler);
        fd.setCallbackHandler(handler);
        fd.setDialogArgument("__FD_container_no_padding", "__FD_true");
        fd.addElement("calendar", tag);
        fd.setInitialValue(title);
        showInBackground(ctx, fd, tag);
        return fd;
    }
    
    /**
     * ctx must be a FragmentActivity, otherwise the cast fails on the worker thread and is only
     * logged. The isVisible() check keeps an already-active dialog from being shown again.
     */
    public static void showInBackground(final Context ctx, final FlexibleDialog fd, final String tag) {
        
        // Null arguments return without showing anything.
        if (ctx == null || fd == null || tag == null) return;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fragmentManager = ((FragmentActivity)ctx).getSupportFragmentManager();
                    if (fragmentManager != null && fd != null && !fd.isVisible()) {
                        fd.show(fragmentManager, tag);
                    }
                }
                catch(Exception e) {
                    AppUtils.logError("e", "Error", e);
                }
            }
        }).start();
    }
    
    // ------------------------------------------
    // Elements
    // ------------------------------------------
    
    public void setHidden(boolean hidden) {
        // Only a true value hides. buildElements reads it with getBoolean, so an unset key leaves
        // the element shown.
        currentArgs.putBoolean("hidden", hidden);
    }
    
    /**
     * Starts an element with no type or tag. setType and setTag must follow, since buildElements
     * reads every element's type.
     */
    public void beginElement() {
        currentArgs = new Bundle();
        elements.add(currentArgs);
    }
    
    /**
     * Starts an element and registers it under tag. Later element setters modify this Bundle until
     * the next element begins.
     */
    public void addElement(String type, String tag) {
        currentArgs = new Bundle();
        currentArgs.putString("type", type);
        currentArgs.putString("tag", tag);
        elements.add(currentArgs);
        bundlesByTag.put(tag, currentArgs);
    }
    
    /**
     * Heights of 1 dp or less become 1 dp, e.g. 0 gives 1 dp.
     */
    public View createSpacerView(int heightDp) {
        if (heightDp <= 1) heightDp = 1;
        TextView spacer = new TextView(context);
        spacer.setHeight(AppUtils.dpToPx(context, heightDp));
        return spacer;
    }

    /**
     * Static form for callers without an instance, with the same height rule.
     */
    public static View createSpacer(Context context, int heightDp) {
        if (heightDp <= 1) heightDp = 1;
        TextView spacer = new TextView(context);
        spacer.setHeight(AppUtils.dpToPx(context, heightDp));
        return spacer;
    }
    
    /**
     * Appends a spacer to a listDialog or multichoiceDialog item list; other types drop it.
     */
    public void addSpacerView(final String tag, final int heightDp) {
        Bundle args = bundlesByTag.get(tag);
        View view = createSpacerView(heightDp);
        if (args.getString("type").equals("listDialog")) {
            ensureListEntry(tag);
            listItems.get(tag).add(view);
        }
        else if (args.getString("type").equals("multichoiceDialog")) {
            ensureMultichoiceGroup(tag);
            multichoiceItems.get(tag).add(view);
        }
    }
    
    /**
     * Replaces the image of an image element from a URI. A wrong tag or view type only prints a
     * stack trace.
     */
    public void loadImage(final String tag, final String uri) {
        try {
            ImageView imageView = (ImageView) viewsByTag.get(tag);
            AppUtils.setImageFromUri(imageView, uri);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown tags are ignored, and the view has to be a TextView.
     */
    public void setViewText(String tag, String text) {
        View view = viewsByTag.get(tag);
        if (view == null) {
            return;
        }
        ((TextView) view).setText(text);
    }

    public View getCustomView(String tag) {
        return customViews.get(tag);
    }

    /**
     * Stores the view under the current element's tag, for a view element to attach.
     */
    public void setCustomView(View view) {
        customViews.put(currentArgs.getString("tag"), view);
    }

    public View getElementView(String tag) {
        return viewsByTag.get(tag);
    }

    // ---------------------
    // stored values
    // ---------------------

    public void setStoredInt(String key, int value) {
        // Scratch values kept in the dialog by key, unrelated to element tags.
        intValues.put(key, value);
    }

    public void setStoredLong(String key, long value) {
        longValues.put(key, value);
    }

    public void setStoredString(String key, String value) {
        stringValues.put(key, value);
    }

    /**
     * A missing key unboxes null and throws, which the catch turns into defaultValue.
     */
    public int getStoredInt(String key, int defaultValue) {
        try {
            return intValues.get(key).intValue();
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public long getStoredLong(String key, long defaultValue) {
        try {
            return longValues.get(key).longValue();
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null value and a missing key both give defaultValue.
     */
    public String getStoredString(String key, String defaultValue) {
        String value = stringValues.get(key);
        return value != null ? value : defaultValue;
    }

    public Object getObject(String key, Object defaultValue) {
        Object value = objectValues.get(key);
        return value != null ? value : defaultValue;
    }

    // ---------------------
    // title
    // ---------------------
    public void updateTitle(final String h1, final String h2, final String h3) {

        // Before onCreateView sets titleView, calls only log.
        if (titleView == null) {
            AppUtils.logWithTag("e", "mTitleTV == null ??");
            return;
        }

        // Joins the non-empty parts with no separator, e.g. "Tasks" and " (2/5)" give "Tasks
        // (2/5)". When all parts are empty or null, the title view is hidden.
        StringBuilder title = new StringBuilder();
        if (h1 != null) {
            if (!h1.equals("")) {
                title.append(h1);
            }
        }
        if (h2 != null) {
            if (!h2.equals("")) {
                title.append(h2);
            }
        }
        if (h3 != null) {
            if (!h3.equals("")) {
                title.append(h3);
            }
        }
        if (! title.toString().equals("")) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title.toString());
        }
        else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the text shown now. refreshSelectionTotals puts back the title option kept
     * from readArguments.
     */
    public void setTitle(String text) {
        updateTitle(text, null, null);
    }

    /**
     * Must be on before the view is built for counts to appear.
     */
    public void setShowTotals(boolean showTotals) {
        this.showCountInTitle = showTotals;
    }
    
    // ---------------------
    // groups
    // ---------------------
    
    public LinearLayout addGroup(LinearLayout container, Bundle obj) {
        // Never uses a filling layout.
        return addGroupLayout(container, obj, false);
    }

    /**
     * Orientation defaults to vertical, and the filling variant applies only to horizontal groups.
     * minHeight is a dimension resource id converted to pixels. The layout is registered in groups
     * before it is added, so later members find it.
     */
    public LinearLayout addGroupLayout(LinearLayout container, Bundle obj, boolean filling) {
        String orientation = obj.containsKey("orientation") ? obj.getString("orientation") : "vertical";
        String tag = obj.getString("tag");

        int layoutId;
        if (orientation.equals("horizontal")) {
            layoutId = filling ? R.layout.fd_ll_horizontal_fill : R.layout.fd_ll_horizontal;
        }
        else {
            layoutId = R.layout.fd_ll_vertical;
        }

        LinearLayout layout = (LinearLayout) AppUtils.inflateLayout(context, null, layoutId);
        if (layout != null && obj.containsKey("minHeight")) {
            layout.setMinimumHeight((int)context.getResources().getDimension(obj.getInt("minHeight")));
        }
        groups.put(tag, layout);
        return layout;
    }
    
    // ---------------------
    // expanders
    // ---------------------
    
    public LinearLayout addListExpander(LinearLayout container, Bundle obj) {
        // Reads expanderTitle, expanded ("__FD_true" opens it) and an optional expanderIcon. A
        // click anywhere on this expander flips its state, and an expander that opens is scrolled
        // to the top of the scroll view.
        final String tag = obj.getString("tag");
        String title = obj.getString("expanderTitle") != null ? obj.getString("expanderTitle") : "";
        String expandedString = obj.getString("expanded");
        boolean expanded = expandedString != null ? expandedString.equals("__FD_true") : false;
        expandedStates.put(tag, expanded);
        int iconRes = obj.containsKey("expanderIcon") ? obj.getInt("expanderIcon") : 0;
        
        final LinearLayout expander = AppUtils.createExpander(context, themeColors, 101, title, expanded, iconRes, 10, false); 

        expander.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                expandedStates.put(tag, !expandedStates.get(tag));
                AppUtils.setTaskVisibility(context, themeColors, 101, expandedStates.get(tag), 
                        AppUtils.findExpanderContainer(expander), 
                        AppUtils.findExpanderUpDownIcon(expander));
                if (expandedStates.get(tag)) {
                    AppUtils.scrollToViewTop(scrollView, expander, callbackHandler);
                }
            }
        });
        expanders.put(tag, expander);
        return expander;
    }

    /**
     * Same state handling as a list expander, but only the header reacts to clicks, and
     * "__FD_visible" can set the initial visibility.
     */
    public LinearLayout addExpander(LinearLayout container, Bundle obj) {
        final String tag = obj.getString("tag");
        String title = obj.getString("expanderTitle") != null ? obj.getString("expanderTitle") : "";
        String expandedString = obj.getString("expanded");
        boolean expanded = expandedString != null ? expandedString.equals("__FD_true") : false;
        expandedStates.put(tag, expanded);
        final LinearLayout expander = AppUtils.createExpanderLayout(context, themeColors, title, expanded, 11, false);
        
        if (obj.containsKey("__FD_visible")) {
            if (obj.getString("__FD_visible").equals("__FD_true")) {
                expander.setVisibility(View.VISIBLE);
            }
            else {
                expander.setVisibility(View.GONE);
            }
        }
        
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                expandedStates.put(tag, !expandedStates.get(tag));
                AppUtils.setTaskVisibilityInLayout(context, themeColors, expander, expandedStates.get(tag), 102);
                if (expandedStates.get(tag)) {
                    AppUtils.scrollToViewTop(scrollView, expander, callbackHandler);
                }
            }
        };
        AppUtils.findExpanderHeader(expander).setOnClickListener(onClickListener);
        expanders.put(tag, expander);
        return expander;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }
    
    // ------------------------------------------
    // Elements
    // ------------------------------------------
    
    public View addCheckUncheckAll(LinearLayout layout, Bundle obj) {
        // Needs UNCHECK_ALL_LISTENER and CHECK_ALL_LISTENER from getObject. If either is missing
        // it logs and returns null, and null is stored for the tag.
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }

        Object uncheckListener = getObject("UNCHECK_ALL_LISTENER", null);
        Object checkListener = getObject("CHECK_ALL_LISTENER", null);
        
        if (uncheckListener == null) {
            AppUtils.logWithTag("e", "uncheck listener is null");
            return null;
        }
        if (checkListener == null) {
            AppUtils.logWithTag("e", "check listener is null");
            return null;
        }
        
        View view = createCheckAllView(context, container, (View.OnClickListener) uncheckListener, (View.OnClickListener) checkListener);
        layout.addView(view);
        return view;
    }

    /**
     * Adds the view only when a layout is given.
     */
    public TextView addTextView(LinearLayout layout, Bundle obj, boolean filling, boolean clickable, boolean autolink) {
        String text = obj.getString("text");
        TextView view = createTextView(text, filling, clickable, autolink);

        if (layout != null) {
            layout.addView(view);
        }
        return view;
    }
    
    public TextView createTextView(String text, boolean filling, boolean clickable, boolean autolink) {
        // Filling texts choose the clickable, then autolink, then plain layout. Non-filling texts
        // choose clickable or plain, so autolink has no effect on them.
        int layoutId = filling ? (clickable ? R.layout.fd_text_view_fill_clickable : 
            (autolink ? R.layout.fd_text_view_fill_autolink : R.layout.fd_text_view_fill)) :
                (clickable ? R.layout.fd_text_view_clickable : R.layout.fd_text_view);
        TextView text1 = (TextView) LayoutInflater.from(context).inflate(layoutId, null);
        text1.setText(text);
        return text1;
    }

    /**
     * Error texts use their own layout.
     */
    public TextView createErrorText(String text) {
        TextView errorView = (TextView) LayoutInflater.from(context).inflate(R.layout.fd_text_view_error, container);
        errorView.setText(text);
        return errorView;
    }
    
    /**
     * Intro texts are non-filling, so the autolink flag passed here does not change the layout.
     */
    public TextView createIntroText(String text) {
        return createTextView(text, false, false, true);
    }

    public TextView createDivider(String text) {
        TextView divider = (TextView) LayoutInflater.from(context).inflate(R.layout.fd_divider, container);
        divider.setText(text);
        return divider;
    }

    /**
     * Defaults to 2 dp when no height is set.
     */
    public void addSpacer(LinearLayout container, Bundle obj) {
        container.addView(createSpacerView(obj.containsKey("height") ? obj.getInt("height") : 2));
    }

    /**
     * Chooses a layout in this order: seamless big centered (TEXT_BIG and TEXT_CENTER, all caps),
     * seamless with a floating label (needs floating and a hint), seamless, labeled when text is
     * set, or plain. Returns the EditText, which is what getTextValue reads.
     */
    public EditText addTextInput(LinearLayout layout, Bundle obj) {
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        boolean withText = obj.containsKey("text");
        boolean seamless = obj.containsKey("seamless");
        boolean floating = obj.containsKey("floating");
        String hint = null;
        View view;
        EditText inputView = null;
        boolean captialize = false;
        boolean bigCentered = false;
        if (obj.containsKey("hint")) {
            hint = obj.getString("hint");
        }
        if (seamless && obj.containsKey("TEXT_BIG") && obj.containsKey("TEXT_CENTER")) {
            inputView = (EditText) LayoutInflater.from(context).inflate(R.layout.fd_edit_text_seamless_big_centered, container);
            view = inputView;
            captialize = true;
            bigCentered = true;
        }
        else if (seamless && floating && hint != null) {
            TextInputLayout inputLayout = (TextInputLayout)LayoutInflater.from(context).inflate(R.layout.fd_edit_text_seamless_floating, container);
            inputLayout.setHint(hint);
            inputView = (EditText)inputLayout.findViewById(R.id.input);
            view = inputLayout;
        }
        else if (seamless) {
            inputView = (EditText) LayoutInflater.from(context).inflate(R.layout.fd_edit_text_seamless, container);
            view = inputView;
        }
        else if (withText) {
            view = LayoutInflater.from(context).inflate(R.layout.fd_edit_text_with_txt, container);
            TextView label = (TextView)view.findViewById(R.id.label);
            if (label != null) {
                label.setText(obj.getString("text"));
            }
            inputView = (EditText)view.findViewById(R.id.input);
        }
        else {
            inputView = (EditText) LayoutInflater.from(context).inflate(R.layout.fd_edit_text, container);
            view = inputView;
        }
        // TEXT_BOLD applies only to seamless inputs.
        if (seamless && obj.containsKey("TEXT_BOLD")) {
            inputView.setTextAppearance(context, R.style.Bold);
        }
        if (seamless && captialize && bigCentered && inputView != null) {
            inputView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }
        if (obj.containsKey("maxLength")) {
            inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(obj.getInt("maxLength"))});
        }
        if (obj.containsKey("maxLines")) {
            inputView.setMaxLines(obj.getInt("maxLines"));
        }

        // A generated id is taken even when an explicit id is used instead.
        int generatedId = nextViewId++;
        inputView.setId(obj.containsKey("id") ? obj.getInt("id") : generatedId);

        if (obj.containsKey("hint")) {
            inputView.setHint(obj.getString("hint"));
        }

        // Text inputs read initialValue as a string, so a value stored with setInitialIntValue is
        // not shown.
        if (obj.containsKey("initialValue") && (obj.getString("initialValue")) != null) {
            inputView.setText(""+obj.getString("initialValue"));
        }
        
        if (obj.containsKey("SET_CURSOR_END")) {
            inputView.setSelection(inputView.getText().length());
        }
        if (obj.containsKey("REQUEST_FOCUS")) {
            AppUtils.showKeyboard(context, inputView);
        }
        // With no cursor or focus option, a dialog whose only element is this input puts the
        // cursor at the end and shows the keyboard.
        if (!obj.containsKey("SET_CURSOR_END") && !obj.containsKey("REQUEST_FOCUS") && elements.size() == 1) {
            inputView.setSelection(inputView.getText().length());
            AppUtils.showKeyboard(context, inputView);
        }
        
        layout.addView(view);
        return inputView;
    }
    
    /**
     * Two number fields side by side. NUMBER1 and NUMBER2 may be an int, a long, a string or any
     * object, shown through its string form.
     */
    public View addBetweenNumbers(LinearLayout layout, Bundle obj) {
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.fd_between, container);
        EditText input1 = (EditText) view.findViewById(R.id.number1);
        EditText input2 = (EditText) view.findViewById(R.id.number2);
        
        if (obj.containsKey("NUMBER1")) {
            try {
                Object number1 = obj.get("NUMBER1");
                if (number1 != null) {
                    String value1 = "";
                    if (number1 instanceof Integer) {
                        value1 = ""+obj.getInt("NUMBER1");
                    }
                    else if (number1 instanceof Long) {
                        value1 = ""+obj.getLong("NUMBER1");
                    }
                    else if (number1 instanceof String) {
                        value1 = obj.getString("NUMBER1");
                    }
                    else {
                        value1 = number1.toString();
                    }
                    input1.setText(value1);
                }
            }
            catch (Exception e) {
                AppUtils.logError("e", "Error", e);
            }
        }
        
        if (obj.containsKey("NUMBER2")) {
            try {
                Object number2 = obj.get("NUMBER2");
                if (number2 != null) {
                    String value2 = "";
                    if (number2 instanceof Integer) {
                        value2 = ""+obj.getInt("NUMBER2");
                    }
                    else if (number2 instanceof Long) {
                        value2 = ""+obj.getLong("NUMBER2");
                    }
                    else if (number2 instanceof String) {
                        value2 = obj.getString("NUMBER2");
                    }
                    else {
                        value2 = number2.toString();
                    }
                    input2.setText(value2);
                }
            }
            catch (Exception e) {
                AppUtils.logError("e", "Error", e);
            }
        }
        
        // Same single-element focus rule as text inputs, applied to the first field.
        if (!obj.containsKey("SET_CURSOR_END") && !obj.containsKey("REQUEST_FOCUS") && elements.size() == 1) {
            input1.setSelection(input1.getText().length());
            AppUtils.showKeyboard(context, input1);
        }

        layout.addView(view);
        return view;
    }

    // one input box
    public EditText addNumberInput(LinearLayout layout, Bundle obj) {
        // Layouts are seamless (big centered with TEXT_BIG and TEXT_CENTER), labeled when text is
        // set, or plain. Minus and plus buttons, when present, step the number by one through
        // AppUtils.attachTouchListener. Here seamless is read as a boolean value, not by presence.
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        boolean seamless = obj.containsKey("seamless") ? obj.getBoolean("seamless") : false;
        boolean withText = obj.containsKey("text");
        int layoutId = seamless ? R.layout.fd_edit_number_seamless : (withText ? R.layout.fd_edit_number_with_txt : R.layout.fd_edit_number);
        if (seamless && obj.containsKey("TEXT_BIG") && obj.containsKey("TEXT_CENTER")) {
            layoutId = R.layout.fd_edit_number_seamless_big_centered;
        }
        View view = LayoutInflater.from(context).inflate(layoutId, container);
        EditText textNumber = (EditText) view.findViewById(R.id.number);
        TextView text = null;
        if (withText) {
            text = (TextView) view.findViewById(R.id.txt);
        }
        ImageButton minusButton = (ImageButton) view.findViewById(R.id.minus);
        ImageButton plusButton = (ImageButton) view.findViewById(R.id.plus);
        if (minusButton != null) {
            AppUtils.attachTouchListener(minusButton, textNumber, -1);
        }
        if (plusButton != null) {
            AppUtils.attachTouchListener(plusButton, textNumber, +1);
        }
        
        String defaultHint = "0";
        // Layouts with step buttons always show the hint "0"; only a layout without them uses the
        // element's hint.
        if (minusButton == null && plusButton == null) {
            if (obj.containsKey("hint")) {
                defaultHint = obj.getString("hint");
            }
        }
        textNumber.setHint(defaultHint);
        
        int generatedId = nextViewId++;

        textNumber.setId(obj.containsKey("id") ? obj.getInt("id") : generatedId);

        if (text != null && withText) {
            text.setVisibility(View.VISIBLE);
            text.setText(obj.getString("text"));
        }
        
        if (obj.containsKey("initialValue")) {
            try {
                // initialValue may be an int, a long or a string; other objects are shown through
                // toString.
                Object initialValue = obj.get("initialValue");
                if (initialValue != null) {
                    String value = "";
                    if (initialValue instanceof Integer) {
                        value = ""+obj.getInt("initialValue");
                    }
                    else if (initialValue instanceof Long) {
                        value = ""+obj.getLong("initialValue");
                    }
                    else if (initialValue instanceof String) {
                        value = obj.getString("initialValue");
                    }
                    else {
                        value = initialValue.toString();
                    }
                    textNumber.setText(value);
                }
            }
            catch (Exception e) {
                AppUtils.logError("e", "Error", e);
            }
        }
        
        if (obj.containsKey("SET_CURSOR_END")) {
            textNumber.setSelection(textNumber.getText().length());
        }
        
        if (obj.containsKey("REQUEST_FOCUS")) {
            AppUtils.showKeyboard(context, textNumber);
        }
        
        if (!obj.containsKey("SET_CURSOR_END") && !obj.containsKey("REQUEST_FOCUS") && elements.size() == 1) {
            textNumber.setSelection(textNumber.getText().length());
            AppUtils.showKeyboard(context, textNumber);
        }
        
        layout.addView(view);
        return textNumber;
    }
    
    /**
     * Trimmed text of the tag's EditText. An unknown tag gives "" with a log, and a view that is
     * not an EditText makes the cast throw.
     */
    public String getTextValue(String tag) {
        if (!viewsByTag.containsKey(tag)) {
            AppUtils.logWithTag("e", "ERROR: Wrong tag: "+tag);
            return "";
        }
        return ((EditText) viewsByTag.get(tag)).getText().toString().trim();
    }

    /**
     * Same result as getTextValue.
     */
    public String getTrimmedText(String tag) {
        if (!viewsByTag.containsKey(tag)) {
            AppUtils.logWithTag("e", "ERROR: Wrong tag: "+tag);
            return "";
        }
        return ((EditText) viewsByTag.get(tag)).getText().toString().trim();
    }

    /**
     * Parses the trimmed text, e.g. " 42 " gives 42, while "", "4.5" or an unknown tag gives
     * defaultValue.
     */
    public int getIntValue(String tag, int defaultValue) {
        try {
            return Integer.valueOf(getTextValue(tag));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Shows the keyboard on the username field at once; the initial texts come from userInit and
     * passInit.
     */
    public LinearLayout addUserPassword(LinearLayout layout, Bundle obj) {
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.username_password);
        EditText usernameEdit = (EditText) view.findViewById(R.id.up_username);
        usernameEdit.setSelection(usernameEdit.getText().length());
        AppUtils.showKeyboard(context, usernameEdit);
        EditText passwordEdit = (EditText) view.findViewById(R.id.up_password);
        if (obj.containsKey("userInit") && (obj.getString("userInit")) != null) {
            usernameEdit.setText(""+obj.getString("userInit"));
        }
        if (obj.containsKey("passInit") && (obj.getString("passInit")) != null) {
            passwordEdit.setText(""+obj.getString("passInit"));
        }
        layout.addView(view);
        return view;
    }
    
    /**
     * Returns the trimmed username and password, both "" for an unknown tag.
     */
    public String[] getUsernamePassword(String tag) {
        String[] result = new String[2];
        result[0] = ""; 
        result[1] = ""; 
        if (!viewsByTag.containsKey(tag)) {
            AppUtils.logWithTag("e", "ERROR: Wrong tag: "+tag);
            return result;
        }
        LinearLayout usernamePassword = ((LinearLayout) viewsByTag.get(tag));
        EditText usernameText = (EditText) usernamePassword.findViewById(R.id.up_username);
        EditText passwordText = (EditText) usernamePassword.findViewById(R.id.up_password);
        result[0] = usernameText.getText().toString().trim(); 
        result[1] = passwordText.getText().toString().trim(); 
        return result;
    }

    /**
     * Label plus spinner, where initialValue is the position. If the layout has no spinner, a new
     * detached Spinner is returned so callers still get a non-null view.
     */
    public Spinner addLabelSpinner(LinearLayout layout, Bundle obj) {
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.fd_label_spinner);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        
        if (spinner == null) {
            return new Spinner(context);
        }
        
        if (obj.containsKey("list")) {
            AppUtils.setSpinnerItems(context, spinner, obj.getStringArray("list"));
        }
        if (obj.containsKey("initialValue")) {
            AppUtils.setSpinnerPosition(spinner, obj.getInt("initialValue"));
        }
        
        TextView label = (TextView) view.findViewById(R.id.label);
        if (label != null && obj.containsKey("text")) {
            label.setText(obj.getString("text"));
        }
        layout.addView(view);
        return spinner;
    }
    
    // ---------------------
    // inputs spinner / number
    // ---------------------

    public LinearLayout addInputSN(LinearLayout layout, Bundle obj) {
        // A spinner and a number field. The row and both views carry the element tag, and the
        // number starts at 1 unless inputSN_NInitialValue is set.
        String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_input_sn, container);
        view.setTag(tag);
        Spinner spinner = (Spinner) view.findViewById(R.id.fd_input_sn_spinner);
        EditText numberEdit = (EditText) view.findViewById(R.id.fd_input_sn_number);
        spinner.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner, obj.getStringArray("inputSNList"));
        numberEdit.setTag(tag);
        if (obj.containsKey("inputSN_SInitialValue")) {
            AppUtils.setSpinnerPosition(spinner, obj.getInt("inputSN_SInitialValue"));
        }
        numberEdit.setText(obj.containsKey("inputSN_NInitialValue") ? "" + obj.getInt("inputSN_NInitialValue") : "1");
        layout.addView(view);
        return layout;
    }

    /**
     * Two spinners around a number. The number starts at 1, and the second spinner's initial
     * position is applied only together with a number initial value.
     */
    public LinearLayout addInputSNS(LinearLayout layout, Bundle obj) {
        String tag = obj.getString("tag");
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_input_sns, container);
        view.setTag(tag);
        Spinner spinner1 = (Spinner) view.findViewById(R.id.fd_input_sns_spinner1);
        EditText numberEdit = (EditText) view.findViewById(R.id.fd_input_sns_number);
        Spinner spinner2 = (Spinner) view.findViewById(R.id.fd_input_sns_spinner2);
        spinner1.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner1, obj.getStringArray("inputSNSs1List"));
        numberEdit.setTag(tag);
        spinner2.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner2, obj.getStringArray("inputSNSs2List"));
        if (obj.containsKey("inputSNSs1InitialValue")) {
            AppUtils.setSpinnerPosition(spinner1, obj.getInt("inputSNSs1InitialValue"));
        }
        if (obj.containsKey("inputSNSNumberInitialValue")) {
            numberEdit.setText("" + obj.getInt("inputSNSNumberInitialValue"));
            if (obj.containsKey("inputSNSs2InitialValue")) {
                AppUtils.setSpinnerPosition(spinner2, obj.getInt("inputSNSs2InitialValue"));
            }
        }
        else {
            numberEdit.setText("1");
        }
        layout.addView(view);
        return layout;
    }

    /**
     * Three spinners and a number, each with an optional initial position; the number defaults to
     * 1.
     */
    public LinearLayout addInputSSNS(LinearLayout layout, Bundle obj) {
        String tag = obj.getString("tag");
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_input_ssns, container);
        view.setTag(tag);
        Spinner spinner1 = (Spinner) view.findViewById(R.id.fd_input_ssns_spinner1);
        Spinner spinner2 = (Spinner) view.findViewById(R.id.fd_input_ssns_spinner2);
        Spinner spinner3 = (Spinner) view.findViewById(R.id.fd_input_ssns_spinner3);
        EditText numberEdit = (EditText) view.findViewById(R.id.fd_input_ssns_number);
        spinner1.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner1, obj.getStringArray("inputSSNSs1List"));
        spinner2.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner2, obj.getStringArray("inputSSNSs2List"));
        spinner3.setTag(tag);
        AppUtils.setSpinnerItems(context, spinner3, obj.getStringArray("inputSSNSs3List"));
        numberEdit.setTag(tag);
        if (obj.containsKey("inputSSNSs1InitialValue")) {
            AppUtils.setSpinnerPosition(spinner1, obj.getInt("inputSSNSs1InitialValue"));
        }
        if (obj.containsKey("inputSSNSs2InitialValue")) {
            AppUtils.setSpinnerPosition(spinner2, obj.getInt("inputSSNSs2InitialValue"));
        }
        if (obj.containsKey("inputSSNSs3InitialValue")) {
            AppUtils.setSpinnerPosition(spinner3, obj.getInt("inputSSNSs3InitialValue"));
        }
        numberEdit.setText(obj.containsKey("inputSSNSNumberInitialValue")
                ? "" + obj.getInt("inputSSNSNumberInitialValue") : "1");
        layout.addView(view);
        return layout;
    }

    /**
     * Serializes two maps through KeyValueStore: S with the spinner position as a string, and N
     * with the number, which is 1 when the field does not parse. For example, position 2 and "3"
     * give {S="2"} and {N=3}.
     */
    public String getInputSNValue(String tag) {
        KeyValueStore kv = new KeyValueStore();
        List<Map<String, Object>> listOfKeys = new ArrayList<Map<String, Object>>();
        LinearLayout parent = ((LinearLayout) viewsByTag.get(tag));
        Spinner spinner = (Spinner) parent.findViewById(R.id.fd_input_sn_spinner);
        EditText numberEdit = (EditText) parent.findViewById(R.id.fd_input_sn_number);
        
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("S", ""+spinner.getSelectedItemPosition());
        listOfKeys.add(map1);
        
        Map<String, Object> map2 = new HashMap<String, Object>();
        int number = 1;
        try {
            number = Integer.valueOf(numberEdit.getText().toString());  
        }
        catch (Exception e) {
        }
        
        map2.put("N", number);
        listOfKeys.add(map2);
        
        return kv.serializeMapList(listOfKeys);
    }
    
    // ---------------------
    // estimation
    // ---------------------
    
    public LinearLayout addEstimation(LinearLayout layout, Bundle obj) {
        // An upper estimate of a number plus a unit spinner, and a lower estimate of a prefix
        // spinner with an optional middle number and unit spinner. A missing prefixInitialValue
        // reads as 0 and leaves the number empty.
        final String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_estimation, this.container);
        container.setTag(tag);
        
        // upper estimate
        EditText upperEstimateEdit = (EditText) container.findViewById(R.id.fd_estimation_prefix);
        if (obj.getInt("prefixInitialValue") > 0) {
            upperEstimateEdit.setText(""+obj.getInt("prefixInitialValue"));
        }
        
        Spinner upperEstimateSpinner = (Spinner) container.findViewById(R.id.fd_estimation_spinner);
        upperEstimateSpinner.setTag(tag);
        if (obj.getInt("suffixInitialValue") > -1) {
            AppUtils.setSpinnerPosition(upperEstimateSpinner, obj.getInt("suffixInitialValue"));
        }
        
        // lower estimate
        Spinner lowerEstimatePrefixSpinner = (Spinner) container.findViewById(R.id.fd_estimation_lower_prefix_spinner);
        lowerEstimatePrefixSpinner.setTag(tag);
        
        final EditText lowerEstimateMiddleEdit = (EditText) container.findViewById(R.id.fd_estimation_lower_middle);
        final Spinner lowerEstimateSuffixSpinner = (Spinner) container.findViewById(R.id.fd_estimation_lower_suffix_spinner);
        lowerEstimatePrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first prefix hides the middle and suffix fields; any other shows them.
                lowerEstimateMiddleEdit.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
                lowerEstimateSuffixSpinner.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
                // Passes the event on, so selection rules or a runnable registered for this tag
                // still run.
                FlexibleDialog.this.onItemSelected(parent, view, pos, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                FlexibleDialog.this.onNothingSelected(parent);
            }
        });

        // init spinners
        ArrayAdapter<CharSequence> upperSpinnerAdapter = ArrayAdapter.createFromResource(context, 
                R.array.fd_estimation_suffixes, android.R.layout.simple_spinner_item);
        upperSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        upperEstimateSpinner.setAdapter(upperSpinnerAdapter);

        if (obj.containsKey("suffixInitialValue")) {
            upperEstimateSpinner.setSelection(obj.getInt("suffixInitialValue"));
        }

        ArrayAdapter<CharSequence> spinnerPrefixAdapter = ArrayAdapter.createFromResource(context, 
                R.array.fd_estimation_lower_prefixes, android.R.layout.simple_spinner_item);
        spinnerPrefixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lowerEstimatePrefixSpinner.setAdapter(spinnerPrefixAdapter);
        
        ArrayAdapter<CharSequence> spinnerSuffixAdapter = ArrayAdapter.createFromResource(context, 
                R.array.fd_estimation_lower_suffixes, android.R.layout.simple_spinner_item);
        spinnerSuffixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lowerEstimateSuffixSpinner.setAdapter(spinnerSuffixAdapter);

        // Applied after the adapters exist, so positions refer to the loaded arrays.
        applyEstimation(obj, lowerEstimatePrefixSpinner, lowerEstimateMiddleEdit, lowerEstimateSuffixSpinner);
        layout.addView(container);
        return container;
    }

    /**
     * lowerEstimationInitialValue is a KeyValueStore string with prefix, middle and suffix ints.
     * Prefix 0, also when absent, hides the middle and suffix; otherwise all three are applied,
     * with middle defaulting to 1 and suffix to 0. Without a stored value, the fields hide when
     * the prefix spinner shows its first item.
     */
    public void applyEstimation(Bundle obj, Spinner lowerEstimatePrefixSpinner, EditText lowerEstimateMiddleEdit,
            Spinner lowerEstimateSuffixSpinner) {
        if (obj.containsKey("lowerEstimationInitialValue")) {
            KeyValueStore kv = new KeyValueStore();
            kv.load(obj.getString("lowerEstimationInitialValue"));
            if (lowerEstimatePrefixSpinner != null && kv.getInt("prefix", 0) == 0) {
                // if first option then disable middle and suffix
                lowerEstimateMiddleEdit.setVisibility(View.GONE);
                lowerEstimateSuffixSpinner.setVisibility(View.GONE);
            }
            else {
                if (lowerEstimatePrefixSpinner != null) {
                    lowerEstimatePrefixSpinner.setSelection(kv.getInt("prefix", 0));
                }
                lowerEstimateMiddleEdit.setText(""+kv.getInt("middle", 1));
                lowerEstimateSuffixSpinner.setSelection(kv.getInt("suffix", 0));
            }
        }
        else {
            // first item selected: disable middle and suffix
            if (lowerEstimatePrefixSpinner != null && 
                    lowerEstimatePrefixSpinner.getSelectedItemPosition() == 0) {
                lowerEstimateMiddleEdit.setVisibility(View.GONE);
                lowerEstimateSuffixSpinner.setVisibility(View.GONE);
            }            
        }
    }

    // ---------------------
    // calendar
    // ---------------------

    public static LinearLayout createCalendarContainer(Context context) {
        // Height is 82% of getFirstCount, unless that is below the width (getSecondCount less 2),
        // in which case 82% of the width is used. For example, 1000 and 600 give width 998 and
        // height 492, so the height becomes 818.
        LinearLayout layout = new LinearLayout(context);
        int width = AppUtils.getSecondCount(context) - 2;
        int height = (int) (AppUtils.getFirstCount(context) * 0.82);
        AppUtils.setLayoutSize(layout, ViewGroup.LayoutParams.MATCH_PARENT, height < width ? (int) (width * 0.82) : height);
        return layout;
    }

    /**
     * The initialValue string goes to CalendarGrid as the start date. Previous, next and the info
     * area change the month and refill the cells, and a day tap reports the date.
     */
    public LinearLayout addCalendar(LinearLayout parentView, Bundle obj) {
        String initialValue = obj.containsKey("initialValue") ? obj.getString("initialValue") : null;
        final String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            parentView.addView(createIntroText(obj.getString("intro")));
        }
        
        final LinearLayout undergrid = new LinearLayout(context);

        // calculate grid cell and set size for grid
        int width = (int) ((AppUtils.getSecondCount(context)-2)*0.82);
        int height = AppUtils.getFirstCount(context);
        // With getSecondCount 1000 the width is 818. With getFirstCount 600, 818 exceeds 504, so
        // the grid height becomes 472; otherwise it would equal the width.
        AppUtils.setLayoutSize(undergrid, ViewGroup.LayoutParams.MATCH_PARENT, width > height - 96 ? height - 128 : width);
        
        final CalendarGrid grid = new CalendarGrid(context, dismissHandler, callbackHandler, undergrid, initialValue);
        parentView.addView(grid.inflateView());
        
        grid.getPrevButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grid.previousMonth();
                fillCalendar(grid, undergrid, tag, grid.getCurrentDate());
            }
        });

        grid.getNextButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grid.nextMonth();
                fillCalendar(grid, undergrid, tag, grid.getCurrentDate());
            }
        });

        grid.getInfoContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grid.resetToNow();
                fillCalendar(grid, undergrid, tag, grid.getCurrentDate());
            }
        });
        
        fillCalendar(grid, undergrid, tag, initialValue);
        parentView.addView(undergrid);
        return undergrid;
    }

    /**
     * Builds, without showing, a button-less, full-width, unpadded dialog of view elements tagged
     * header, historyContainer and, when given, bottomView. Null listeners leave the grid's own
     * handlers on its buttons.
     */
    public static FlexibleDialog newHistoryDialog(Context context, Handler dialogHandler, Handler activityHandler,
            CalendarGrid calendarGrid, LinearLayout undergrid, View bottomView,
            View.OnClickListener previousMonth, View.OnClickListener nextMonth, View.OnClickListener goTodayListener) {
        FlexibleDialog dialog = new FlexibleDialog(context);
        dialog.setDialogArgument("__FD_leftButton", "__FD_hide");
        dialog.setDialogArgument("__FD_rightButton", "__FD_hide");

        dialog.setContext(context);
        dialog.setDialogHandler(dialogHandler);
        dialog.setCallbackHandler(activityHandler);
        dialog.setDialogArgument("__FD_container_no_padding", "__FD_true");
        dialog.setDialogArgument("__FD_full_width", "__FD_true");
              
        dialog.addElement("view", "header");

        dialog.setCustomView(calendarGrid.inflateView());
        if (previousMonth != null) {
            calendarGrid.getPrevButton().setOnClickListener(previousMonth);    
        }
        if (nextMonth != null) {
            calendarGrid.getNextButton().setOnClickListener(nextMonth);    
        }
        if (goTodayListener != null) {
            calendarGrid.getInfoContainer().setOnClickListener(goTodayListener);    
        }

        calendarGrid.setDialog(dialog);

        dialog.addElement("view", "historyContainer");
        dialog.setCustomView(undergrid);
        
        if (bottomView != null) {
            dialog.addElement("view", "bottomView");
            dialog.setCustomView(bottomView); 
        }
        
        return dialog;
    }
    
    /**
     * Fills 42 cells, rows 2 to 7 by columns 1 to 7, starting from grid.getFirstOfMonthCalendar
     * and advancing one day per cell. Layouts go by precedence: today's key, then grid.getToday(),
     * then isSpilloverDay columns inside and outside the month, then other-month days, else a
     * normal day.
     */
    private void fillCalendar(CalendarGrid grid, final LinearLayout undergrid,
            final String tag, String date) {
        final Calendar cal = grid.getFirstOfMonthCalendar();
        String todayDateSring = DateTimeUtils.getTodayKey(getActivity());
        
        for (int i=2; i <= 7; i++) {
            for (int j=1; j <= 7; j++) {
                final boolean weekend = grid.isSpilloverDay(j);
                String day = DateTimeUtils.formatWithPattern(context, cal, "d");
                final String dateString = DateTimeUtils.formatWithPattern(context, cal, "yyyy-MM-dd");
                boolean thisMonth = grid.isInMonth(dateString);
                
                int layoutId = R.layout.grid_cal_cell_normal_day;
                                
                if (dateString.equals(todayDateSring)) {
                    layoutId = R.layout.grid_cal_cell_today;
                }
                else if (dateString.equals(grid.getToday())) {
                    layoutId = R.layout.grid_cal_cell_init_day;
                }
                // weekend in this month
                else if (thisMonth && weekend) {
                    layoutId = R.layout.grid_cal_cell_weekend;
                }
                // weekend in other month
                else if (!thisMonth && weekend) {
                    layoutId = R.layout.grid_cal_cell_weekend_om;
                }
                // other month
                else if (!thisMonth) {
                    layoutId = R.layout.grid_cal_cell_normal_day_om;
                }

                // Each listener keeps its own yyyy-MM-dd string. A tap dismisses and reports it as
                // "__FD_cal_clicked" under the element tag.
                final View.OnClickListener dayListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onResult(tag, "__FD_cal_clicked", dateString);
                        }
                    }
                };
                
                // Advanced after the date strings were taken, so the next cell shows the next day.
                cal.add(Calendar.DATE, 1);
                LinearLayout cellContainer = (LinearLayout) AppUtils.inflateLayout(context, undergrid, layoutId);
                if (cellContainer != null) {
                    LinearLayout feedback = (LinearLayout) cellContainer.findViewById(R.id.feedback);
                    TextView text = (TextView) cellContainer.findViewById(R.id.text);
                    if (text != null) {
                        text.setText(day);    
                    }
                    if (feedback != null) {
                        feedback.setOnClickListener(dayListener);
                    }
                    // Cells without a feedback view get no click handler.
                    grid.replaceCell(i, j, cellContainer);
                }
            }
        }
    }
    
    // ---------------------
    // time button picker
    // ---------------------
    
    public Button addTimeButton(LinearLayout layout, Bundle obj) {
        // Time button starting at initialCalendar plus initialValue minutes, e.g. 90 gives a time
        // 1.5 hours later. Tapping it opens a TimePickerDialog.
        final String tag = obj.getString("tag");
        int [] array = new int[5];
        dateTimeValues.put(tag, array);
        View buttonsContainer = AppUtils.inflateLayout(context, null, R.layout.fd_text_button);
        if (buttonsContainer == null) {
            return null;
        }
        final Button buttonView = (Button) buttonsContainer.findViewById(R.id.button);
        if (buttonView == null) {
            return null;
        }
        
        Calendar calendar = (Calendar) initialCalendar.clone();
        
        if (obj.containsKey("initialValue")) {
            try {
                calendar.add(Calendar.MINUTE, obj.getInt("initialValue"));
            }
            catch (Exception e) {
                AppUtils.logWithTag("e", "initialValue must be an integer");
                return buttonView;
            }
        }
        dateTimeValues.get(tag)[0] = calendar.get(Calendar.YEAR);
        dateTimeValues.get(tag)[1] = calendar.get(Calendar.MONTH);
        dateTimeValues.get(tag)[2] = calendar.get(Calendar.DAY_OF_MONTH);
        dateTimeValues.get(tag)[3] = calendar.get(Calendar.HOUR_OF_DAY);
        dateTimeValues.get(tag)[4] = calendar.get(Calendar.MINUTE);
        buttonView.setText(DateTimeUtils.buildDateString(context, calendar, null, null, false, false, false, true, true, false, false));
        
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                dateTimeValues.get(tag)[3] = hourOfDay;
                dateTimeValues.get(tag)[4] = minutes;
                // The label is rebuilt from a fresh calendar with the stored date, so only hour
                // and minute change.
                Calendar calendar = Calendar.getInstance();
                calendar.set(dateTimeValues.get(tag)[0], dateTimeValues.get(tag)[1], dateTimeValues.get(tag)[2], hourOfDay, minutes);
                buttonView.setText(DateTimeUtils.buildDateString(context, calendar, null, null, false, false, false, true, true, false, false));
            }
        };

        // The picker is created once, with the start time and the device's 12 or 24 hour setting.
        // Later picks update dateTimeValues and the label.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, dateTimeValues.get(tag)[3], dateTimeValues.get(tag)[4],
                DateFormat.is24HourFormat(getActivity()));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerDialog.show();
            }
        });
        
        layout.addView(buttonsContainer);
        return buttonView;
    }
    
    // ---------------------
    // date button picker
    // ---------------------
    
    public Button addDatePicker(LinearLayout layout, Bundle obj) {
        // initialValue is epoch millis read as a long; without one, setDate starts at the current
        // date.
        String tag = obj.getString("tag");
        
        Button button = (Button) AppUtils.inflateLayout(context, null, R.layout.fd_button);

        long initialValue;
        if (obj.containsKey("initialValue")) {
            try {
                initialValue = obj.getLong("initialValue");
            }
            catch (Exception e) {
                AppUtils.logWithTag("e", "initialValue must be a long");
                initialValue = 0;
            }
        }
        else {
            initialValue = 0;
        }

        final DatePickerDialog datePickerDialog = createDatePicker(context, tag, initialValue, button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        
        layout.addView(button);
        return button;
    }
    
    /**
     * setDate runs first because the picker opens at the values it stores.
     */
    public DatePickerDialog createDatePicker(Context context, String tag, long initMillis, Button buttonView) {
        setDate(tag, buttonView, initMillis);
        return new DatePickerDialog(context, createDateSetListener(tag, buttonView), 
                dateTimeValues.get(tag)[0], dateTimeValues.get(tag)[1], dateTimeValues.get(tag)[2]);
    }
    
    /**
     * Picking the stored date again changes nothing. A new date updates the stored year, month and
     * day, keeps hour and minute, relabels the button and reports "__FD_date_set" with a null
     * extra.
     */
    public DatePickerDialog.OnDateSetListener createDateSetListener(final String tag, final Button buttonView) {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                if (year == dateTimeValues.get(tag)[0] && monthOfYear == dateTimeValues.get(tag)[1] && dayOfMonth == dateTimeValues.get(tag)[2]) {
                    return;
                }
                dateTimeValues.get(tag)[0] = year;
                dateTimeValues.get(tag)[1] = monthOfYear;
                dateTimeValues.get(tag)[2] = dayOfMonth;           
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                if (buttonView != null) {
                    buttonView.setText(DateTimeUtils.buildDateString(context, calendar, null, null, true, true, true, false, false, false, false));    
                }
                if (listener != null) {
                    listener.onResult(tag, "__FD_date_set", null);
                }
            }
        };
    }

    // ---------------------
    // spinner
    // ---------------------

    public String getSpinnerSelectedText(String tag) {
        // Returns null when no view has this tag; the view must be a Spinner.
        Spinner spinner = (Spinner) viewsByTag.get(tag);
        if (spinner != null) {
            return spinner.getSelectedItem().toString();
        }
        return null;
    }
    
    /**
     * Returns -1 for an unknown tag.
     */
    public int getSpinnerPosition(String tag) {
        Spinner spinner = (Spinner) viewsByTag.get(tag);
        if (spinner != null) {
            return spinner.getSelectedItemPosition();
        }
        return -1;
    }

    /**
     * Tries a real Spinner first, then the button form. A view of another type under the tag makes
     * the cast throw and gives -1 with a log, as does a tag in neither map.
     */
    public int getSelectedIndex(String tag) {
        if (viewsByTag.containsKey(tag) || multiLineSpinners.containsKey(tag)) {
            Spinner spinner;
            try {
                spinner = (Spinner) viewsByTag.get(tag);
            }
            catch (Exception e) {
                AppUtils.logMessage(context, "e", "Wrong tag for spinner: " + tag, null);
                return -1;
            }
            if (spinner != null) {
                return spinner.getSelectedItemPosition();
            }
            MultiChoiceButtons choiceButtons = multiLineSpinners.get(tag);
            if (choiceButtons != null) {
                return choiceButtons.getSelectedIndex();
            }
            return -1;
        }
        AppUtils.logMessage(context, "e", "No such tag for spinner: " + tag, null);
        return -1;
    }
    
    // ---------------------
    // spinner multi choice compact
    // ---------------------
    
    public Spinner addMultiLineSpinner(LinearLayout layout, Bundle obj) {
        // Without a list, the spinner stays empty and initialValue is checked against a one-entry
        // placeholder, so only 0 survives. With a list, an out-of-range value such as 7 for four
        // items falls back to 0, not to the last item.
        String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            layout.addView(createIntroText(obj.getString("intro")));
        }
        Spinner spinner = (Spinner) LayoutInflater.from(context).inflate(R.layout.fd_multiline_spinner, container);
        spinner.setTag(tag);
        String [] list = new String[] { "-" };
        if (obj.containsKey("list")) {
            list = obj.getStringArray("list");
            AppUtils.setSpinnerItems(context, spinner, list);
        }
        if (obj.containsKey("initialValue")) {
            int initValue = obj.getInt("initialValue");
            if (initValue < 0) {
                initValue = 0;
            }
            if (initValue > list.length-1) {
                initValue = 0;
            }
            spinner.setSelection(initValue);
        }
        
        int id;
        if (obj.containsKey("id")) {
            id = obj.getInt("id");
        }
        else {
            id = nextViewId++;
        }
        spinner.setId(id);
        // Listener from setSpinnerListener; buildElements may replace it when selection rules
        // exist.
        if (spinnerListeners.get(tag) != null) {
            spinner.setOnItemSelectedListener(spinnerListeners.get(tag));
        }
        layout.addView(spinner);
        return spinner;
    }
    
    /**
     * A spinner for callers to place themselves; it is not registered under any tag.
     */
    public Spinner createSpinner(String[] list, int initialValue) {
        Spinner spinner = (Spinner) LayoutInflater.from(context).inflate(R.layout.fd_multiline_spinner, container);
        AppUtils.setSpinnerItems(context, spinner, list);
        spinner.setSelection(initialValue);
        spinner.setId(nextViewId++);
        return spinner;
    }

    // ---------------------
    // list of horizontal buttons
    // ---------------------
    
    private void addMultiChoiceButtons(LinearLayout parentLayout, Bundle obj, int type) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        // Registered in multiLineSpinners so getSelectedIndex can read it.
        MultiChoiceButtons spinner = new MultiChoiceButtons(obj, type);
        multiLineSpinners.put(obj.getString("tag"), spinner);
        parentLayout.addView(spinner.getView());
    }
    
    /**
     * Button form of a choice. Options fill the first option slots of the layout, and the selected
     * one gets CHOICE_SELECTED_BG. The initial index is clamped to the list, e.g. 5 with three
     * options becomes 2, and the tag's selection rules fire for that initial choice too.
     */
    public class MultiChoiceButtons {
        private int selectedIndex = 0;
        private String [] options;
        private LinearLayout layout; 
 
        public MultiChoiceButtons(Bundle obj, int type) {
            if (obj == null) {
                return;
            }
            
            final String tag = obj.getString("tag");
            options = obj.getStringArray("list");
            // An empty list leaves no layout, so getView returns null.
            if (options == null || options.length == 0) {
                AppUtils.logWithTag("e", "Empty list");
                return;
            }
            selectedIndex = obj.getInt("initialValue");
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            if (selectedIndex > options.length-1) {
                selectedIndex = options.length-1;
            }
            
            // Lower-case layouts are the default.
            boolean lowercase = obj.getBoolean("lowercase", true);
            int layoutId;
            
            if (type == typeHorizontal) {
                layoutId = lowercase ? R.layout.fd_multichoice_buttons_lc : R.layout.fd_multichoice_buttons;    
            }
            else if (type == typeVertical) {
                layoutId = lowercase ? R.layout.fd_multichoice_vertical_buttons_lc : R.layout.fd_multichoice_vertical_buttons;
            }
            else {
                AppUtils.logWithTag("e", "Wrong type of buttons: "+type);
                layoutId = 0;
            }

            layout = (LinearLayout)AppUtils.inflateLayout(context, container2, layoutId);
            
            if (layout != null && obj.containsKey("minHeight")) {
                layout.setMinimumHeight((int)context.getResources().getDimension(obj.getInt("minHeight")));
            }
            
            final int [] buttonIdsArrayForThree = new int [] { R.id.btn1, R.id.btn2, R.id.btn3 };
            final int [] buttonIdsArrayForFive = new int [] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5 };
            
            // Three slots for horizontal buttons, five for vertical ones.
            final int [] buttonIdsArray = (type == typeVertical) ? buttonIdsArrayForFive : buttonIdsArrayForThree;
            if (layout == null) {
                return;
            }

            for (int n=0; n < options.length; n++) {
                int colorResId = themeColors.getIcon(IconSet.CHOICE_NORMAL_BG);
                if (n == selectedIndex) {
                    colorResId = themeColors.getIcon(IconSet.CHOICE_SELECTED_BG);
                    
                    // notify initial value
                    notifySelection(tag, n);
                }
                final int index = n;
                TextView text = (TextView)layout.findViewById(buttonIdsArray[n]);
                if (text != null) {
                    text.setText(options[n]);    
                    text.setBackgroundResource(colorResId);
                    text.setVisibility(View.VISIBLE);
                    text.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clears the previous selection's background before marking the tapped
                            // one.
                            TextView prevText = (TextView)layout.findViewById(buttonIdsArray[selectedIndex]);
                            // unselect previous
                            if (prevText != null) {
                                prevText.setBackgroundResource(themeColors.getIcon(IconSet.CHOICE_NORMAL_BG));
                            }
                            // select next
                            selectedIndex = index;
                            TextView text = (TextView)layout.findViewById(buttonIdsArray[selectedIndex]);
                            if (text != null) {
                                text.setBackgroundResource(themeColors.getIcon(IconSet.CHOICE_SELECTED_BG));
                            }
                            
                            // notify
                            notifySelection(tag, index);
                        }

                    });
                }
            }
        }

        /**
         * Same precedence as onItemSelected: selection actions, else the runnable.
         */
        private void notifySelection(String tag, int index) {
            if (selectionActions.containsKey(tag)) {
                applyChoiceActions(tag, index);
            }
            else if (selectionRunnables.containsKey(tag)) {
                runChoiceCallback(tag, index);
            }
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }
        
        public View getView() {
            return layout;
        }
    }

    // ---------------------
    // list dialog
    // ---------------------
    
    public void ensureListEntry(String tag) {
        // Creates the tag's item list on first use.
        if (listItems == null) {
            listItems = new HashMap<String, ArrayList<View>>();
        }
        if (listItems.get(tag) == null) {
            listItems.put(tag, new ArrayList<View>());
        }
    }

    /**
     * iconResId 0 gives a plain text item; any other value uses the icon layout. With
     * itemListeners for the tag, the listener matching the item text is used; otherwise a click
     * dismisses and reports the item text as "__FD_clicked".
     */
    public void addListItem(final String tag, String text, int iconResId) {
        ensureListEntry(tag);
        final String clickedItem = text;
        View textElement;
        if (iconResId == 0) {
            textElement = createTextElement(text);    
        }
        else {
            textElement = createIconText(text, iconResId);    
        }
        if (itemListeners.containsKey(tag)) {
            textElement.setOnClickListener(itemListeners.get(tag).get(clickedItem));
        }
        else {
            textElement.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onResult(tag, "__FD_clicked", clickedItem);
                    }
                }
            });
        }
        listItems.get(tag).add(textElement);
    }

    /**
     * Attaches the collected views in order; a tag with no items adds nothing.
     */
    public LinearLayout addListDialogContent(LinearLayout parentContainer, Bundle obj) {
        String tag = obj.getString("tag");
        if (listItems.get(tag) != null) {
            for (View v : listItems.get(tag)) {
                AppUtils.attachView(parentContainer, v);
            }
        }
        return parentContainer;
    }

    public void addPathElement(String tag, String h1, String h2, String h3, String cc, ThemeHelper palette) {
        Bundle obj = bundlesByTag.get(tag);
        // PADDED decides the padding; without it, themes below 10 are padded.
        boolean padded = obj.containsKey("PADDED") ? obj.getBoolean("PADDED") : AppUtils.getThemeId(context) < 10;
        addPathElementView(tag, h1, h2, h3, cc, palette, padded);
    }
    
    /**
     * Adds the header to the item list of a listDialog or multichoiceDialog tag.
     */
    public void addPathElementView(String tag, String h1, String h2, String h3, String cc, ThemeHelper palette, boolean padded) {
        Bundle obj = bundlesByTag.get(tag);
        View event = createPathView(h1, h2, h3, cc, palette, padded);
        if (obj.getString("type").equals("listDialog")) {
            ensureListEntry(tag);
            listItems.get(tag).add(event);
        }
        else if (obj.getString("type").equals("multichoiceDialog")) {
            ensureMultichoiceGroup(tag);
            multichoiceItems.get(tag).add(event);
        }
    }
    
    /**
     * Shows h1, h2 and h3 in order, each only when non-empty. cc colors the divider from the
     * palette's "deselected" map, key "color_code", and needs a palette as well. Themes below 10
     * show a shadow.
     */
    public View createPathView(String h1, String h2, String h3, String cc, ThemeHelper palette, boolean padded) {
        int layoutId = padded ? R.layout.path_header_item_list : R.layout.path_header_item_no_padding;
        View pathView = LayoutInflater.from(context).inflate(layoutId, container);

        // order: first h1, then h2, then h3
        if (h1 != null && !h1.equals("")) {
            ((TextView) pathView.findViewById(R.id.path1)).setText(h1);    
        }
        else {
            pathView.findViewById(R.id.path1).setVisibility(View.GONE);
        }
        
        if (h2 != null && !h2.equals("")) {
            ((TextView) pathView.findViewById(R.id.path2)).setText(h2);
        }
        else {
            pathView.findViewById(R.id.path2).setVisibility(View.GONE);
        }

        if (h3 != null && !h3.equals("")) {
            ((TextView) pathView.findViewById(R.id.path3)).setText(h3);
        }
        else {
            pathView.findViewById(R.id.path3).setVisibility(View.GONE);
        }

        TextView dividerCC = ((TextView) pathView.findViewById(R.id.divider_cc));
        if (cc != null && palette != null) {
            dividerCC.setBackgroundResource((Integer) ((Map) palette.getColorMap(cc).get("deselected")).get("color_code"));
        }
        else {
            dividerCC.setVisibility(View.GONE);
        }

        if (AppUtils.getThemeId(context) < 10) {
            pathView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        }
        return pathView;
    }

    /**
     * Path header for separator elements. It is padded unless PADDED says otherwise or the theme
     * id is 10 or more. If any of its views is missing, nothing is added, and blank parts are
     * hidden.
     */
    public void addHeaderPath(LinearLayout parentLayout, Bundle obj) {
        if (parentLayout == null || obj == null) {
            return;
        }
        
        boolean padded = true;
        if (obj.containsKey("PADDED")) {
            padded = obj.getBoolean("PADDED");
        }
        else if (AppUtils.getThemeId(context) >= 10) {
            padded = false;
        }
        
        int headerLayout = padded ? R.layout.path_header_item : R.layout.path_header_item_no_padding;
        View pathView = LayoutInflater.from(context).inflate(headerLayout, container);
        if (pathView == null) {
            return;
        }
        TextView path1View = (TextView) pathView.findViewById(R.id.path1);
        TextView path2View = (TextView) pathView.findViewById(R.id.path2);
        TextView path3View = (TextView) pathView.findViewById(R.id.path3);
        TextView dividerCC = ((TextView) pathView.findViewById(R.id.divider_cc));
        if (path1View == null || path2View == null || path3View == null || dividerCC == null) {
            return;
        }

        String path1 = obj.getString("H1");
        String path2 = obj.getString("H2");
        String path3 = obj.getString("H3");
        String cc = obj.getString("CC");
        
        // order: first h1, then h2, then h3
        if (!AppUtils.isBlank(path1)) {
            path1View.setText(path1);    
        }
        else {
            path1View.setVisibility(View.GONE);
        }
        
        if (!AppUtils.isBlank(path2)) {
            path2View.setText(path2);
        }
        else {
            path2View.setVisibility(View.GONE);
        }

        if (!AppUtils.isBlank(path3)) {
            path3View.setText(path3);
        }
        else {
            path3View.setVisibility(View.GONE);
        }

        // Uses the palette field set in onCreate.
        if (!AppUtils.isBlank(cc)) {
            dividerCC.setBackgroundResource((Integer) ((Map) palette.getColorMap(cc).get("deselected")).get("color_code"));
        }
        else {
            dividerCC.setVisibility(View.GONE);
        }

        if (AppUtils.getThemeId(context) < 10) {
            pathView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        }
        parentLayout.addView(pathView);
    }

    /**
     * Plain text item for lists.
     */
    public TextView createTextElement(String text) {
        TextView text1 = (TextView) LayoutInflater.from(context).inflate(R.layout.fd_list_elem_text, container);
        text1.setText(text);
        return text1;
    }
    
    /**
     * Text is set only when not blank, and the icon only for ids above 0.
     */
    public LinearLayout createIconText(String text, int iconResId) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_list_elem_icon_text, container);
        if (!AppUtils.isBlank(text)) {
            ((TextView)layout.findViewById(R.id.text)).setText(text);    
        }
        if (iconResId > 0) {
            ((ImageView)layout.findViewById(R.id.icon)).setImageResource(iconResId);    
        }
        return layout;
    }

    // ---------------------
    // multichoice dialog
    // ---------------------
    
    public void ensureStateEntry(String tag) {
        // Creates an empty state map for a tag on first use; a null tag gets none.
        if (checkedStates == null) {
            checkedStates = new HashMap<String, HashMap<Integer, Boolean>>();
        }
        if (tag != null && checkedStates.get(tag) == null) {
            final HashMap<Integer, Boolean> states = new HashMap<Integer, Boolean>();
            checkedStates.put(tag, states);
        }
    }

    /**
     * Maps checkbox key to checked state; null for a tag with no checkboxes.
     */
    public HashMap<Integer, Boolean> getMultichoiceStates(String tag) {
        return checkedStates.get(tag);
    }

    /**
     * On first use of a tag, creates its state map and item list and starts the list with a
     * check-all row. This is skipped when the "__FD_show_check_all" option is "__FD_false" or
     * showCheckAll is off. Themes below 10 get a separator first.
     */
    public void ensureMultichoiceGroup(String tag) {
        ensureStateEntry(tag);
        if (multichoiceItems.get(tag) == null) {
            multichoiceItems.put(tag, new ArrayList<View>());
            // The option is read here directly because showCheckAll is set only by readArguments
            // in onCreate, so items added before then would still see its default.
            if (arguments.containsKey("__FD_show_check_all") && arguments.getString("__FD_show_check_all").equals("__FD_false")) {
                return;
            }
            if (!showCheckAll) {
                return;
            }
            // The list already exists at this point, so addSeparator's own ensureMultichoiceGroup
            // call finds it and does not recurse.
            if (AppUtils.getThemeId(context) < 10) {
                addCheckAllSeparator(tag);
            }
            // One listener serves both buttons and tells them apart by view id.
            multichoiceItems.get(tag).add(createCheckAllView(context, container, createCheckAllListener(tag), createCheckAllListener(tag)));
        }
    }
    
    /**
     * Sets every checkbox in the tag's item list: the left button unchecks, any other button
     * checks. Each checkbox's change listener then updates checkedStates and the title count;
     * views without a checkbox are skipped.
     */
    public View.OnClickListener createCheckAllListener(final String tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = true;
                int id = view.getId();
                if (id == R.id.fd_button_left) {
                    checked = false;
                }
                else {
                    view.getId();
                }
                for (View v : multichoiceItems.get(tag)) {
                    View checkBox = v.findViewById(R.id.checkbox);
                    if (checkBox != null && checkBox instanceof CheckBox) {
                        ((CheckBox)checkBox).setChecked(checked);
                    }
                }
            }
        };
    }
    
    /**
     * sub selects the indented layout. The initial state is set before the change listener is
     * attached, so it does not trigger a count refresh. The state is then stored under key, and a
     * repeated key overwrites the earlier state.
     */
    public void addCheckboxItem(final String tag, final String text, final int key, final boolean checked, final boolean sub) {
        int layoutId = sub ? R.layout.fd_multichoice_subelem_text : R.layout.fd_multichoice_elem_text;
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(layoutId, container);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedStates.get(tag).put(key, isChecked);
                refreshSelectionTotals();
            }
        });
        ensureMultichoiceGroup(tag);
        multichoiceItems.get(tag).add(view);
        checkedStates.get(tag).put(key, checked);
    }
    
    /**
     * Uncheck-all on the left and check-all on the right, built with createButtonsView; a null
     * context gives null.
     */
    public static View createCheckAllView(Context context, ViewGroup container, 
            View.OnClickListener uncheckAll, View.OnClickListener checkAll) {
        
        if (context == null) {
            AppUtils.logWithTag("e", "ctx=null");
            return null;
        }
        return createButtonsView(context, container, 
                context.getString(R.string.uncheck_all), context.getString(R.string.check_all), uncheckAll, checkAll);
    }
    
    /**
     * A sub row with its checkbox hidden, used by MULTICHOICE_SUB_IMG elements.
     */
    public LinearLayout createMultichoiceSub() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_multichoice_subelem_text, container);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.GONE);
        return view;
    }
    
    /**
     * Attaches the tag's collected views, including the check-all row, in order.
     */
    public LinearLayout addMultichoiceDialogContent(LinearLayout container, Bundle obj) {
        String tag = obj.getString("tag");
        if (multichoiceItems.get(tag) != null) {
            for (View v : multichoiceItems.get(tag)) {
                AppUtils.attachView(container, v);
            }
        }
        return container;
    }

    /**
     * Acts only with setShowTotals(true) and at least one multichoice tag. It counts the checked
     * keys per tag and shows them after the title, e.g. 2 of 5 gives " (2/5)". With several tags,
     * each update overwrites the previous one, so the tag iterated last stays shown.
     */
    public void refreshSelectionTotals() {
        if (checkedStates == null || checkedStates.size() == 0) {
            return;
        }
        if (!showCountInTitle) {
            return;
        }
        for (Map.Entry<String, HashMap<Integer, Boolean>> entry : checkedStates.entrySet()) {
            String key = entry.getKey();
            int total = 0;
            for (Map.Entry<Integer, Boolean> entry2 : checkedStates.get(key).entrySet()) {
                boolean checked = entry2.getValue();
                if (checked) {
                    total++;
                }
            }
            updateTitle(null, title, String.format(" (%d/%d)", total, checkedStates.get(key).size()));
        }
    }

    // ---------------------
    // buttons
    // ---------------------

    public Button addButton(LinearLayout layout, Bundle obj) {
        // DEST_CONTAINER 1 or 2 sends the button to the fixed upper or lower list. Purpose "onoff"
        // and size "medium" select other layouts. Buttons are registered by tag for
        // setButtonStyle.
        String tag = obj.getString("tag");
        // getInt gives 0 when the key is absent, which means the button stays in place.
        int destContainer = obj.getInt("DEST_CONTAINER");
        if (obj.containsKey("DEST_CONTAINER")) {
            if (destContainer == 1) {
                layout = upperContainer;
            }
            else if (destContainer == 2) {
                layout = lowerContainer;
            }
        }
        String size = obj.containsKey("size") ? obj.getString("size") : "default";
        int layoutId;
        if ((obj.containsKey("purpose") ? obj.getString("purpose") : "default").equals("onoff")) {
            layoutId = R.layout.fd_button_on_off;
        }
        else if (size.equals("medium")) {
            layoutId = R.layout.fd_button_medium_expandable;
        }
        else {
            layoutId = R.layout.fd_button;
        }
        Button button = (Button) AppUtils.inflateLayout(context, layout, layoutId);
        if (obj.containsKey("text")) {
            button.setText("" + obj.getString("text"));
        }
        if (clickListeners.containsKey(tag)) {
            button.setOnClickListener(clickListeners.get(tag));
        }
        buttons.put(tag, button);
        if (destContainer == 0) {
            layout.addView(button);
        }
        else if (destContainer == 1) {
            addUpperView(button);
        }
        else if (destContainer == 2) {
            addLowerView(button);
        }
        return button;
    }

    public void setButtonStyleRes(String tag, int textRes, int style) {
        setButtonStyle(tag, AppUtils.getStringOrDefault(context, textRes, null), style);
    }

    /**
     * Text is replaced when not null. Style 1 uses ALT_BUTTON_BG, style 2 SELECTED_BG, and any
     * other value keeps the background. Blank or unknown tags are ignored.
     */
    public void setButtonStyle(String tag, String text, int style) {
        if (AppUtils.isBlank(tag)) {
            return;
        }
        if (!buttons.containsKey(tag)) {
            return;
        }
        if (text != null) {
            buttons.get(tag).setText(text);
        }
        int backgroundResId = -1;
        if (style == 1) {
            backgroundResId = themeColors.getIcon(IconSet.ALT_BUTTON_BG);
        }
        else if (style == 2) {
            backgroundResId = themeColors.getIcon(IconSet.SELECTED_BG);
        }
        if (backgroundResId > 0) {
            buttons.get(tag).setBackgroundResource(backgroundResId);
        }
    }
    
    // ---------------------
    // text notification sound
    // ---------------------
    
    public LinearLayout addNotificationSound(LinearLayout parentLayout, Bundle obj) {
        // Shows the resolved name of the initialValue sound URI, or of null when none is set.
        // Tapping the label or the name opens the sound chooser, and setLabelText shows the choice
        // later.
        final String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        
        LinearLayout userMessage = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_notif_sound, container);
        if (userMessage == null) {
            return null;
        }
        TextView buttonView = (TextView) userMessage.findViewById(R.id.soundLabel);
        final TextView labelView = (TextView) userMessage.findViewById(R.id.soundName);
        if (buttonView != null && labelView != null) {
            soundNameViews.put(tag, labelView);

            if (obj.containsKey("initialValue")) {
                String soundUri = (String) obj.get("initialValue");
                labelView.setText(AppUtils.resolveSoundName(context, soundUri));
            }
            else {
                labelView.setText(AppUtils.resolveSoundName(context, null));
            }
            
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showChooseSoundDialog(context);
                }
            };
            
            buttonView.setOnClickListener(buttonListener);
            labelView.setOnClickListener(buttonListener);
            
            parentLayout.addView(userMessage);
        }
        return userMessage;
    }

    /**
     * Unknown tags are ignored, and the text is resolved to a display name first.
     */
    public void setLabelText(String tag, String text) {
        TextView textView = soundNameViews.get(tag);
        if (textView == null) {
            return;
        }
        textView.setText(AppUtils.resolveSoundName(context, text));
    }

    // ---------------------
    // weekdays
    // ---------------------
    
    private void addWeekdaysElement(LinearLayout parentLayout, Bundle obj) {
        // Registers the selector by tag for getWeekdaysValue.
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        WeekdaysSelector ws = new WeekdaysSelector(obj);
        weekdays.put(obj.getString("tag"), ws);
        parentLayout.addView(ws.getView());
    }

    public String getWeekdaysValue(String tag) {
        WeekdaysSelector ws = weekdays.get(tag);
        if (ws != null) {
            return ws.getValue();
        }
        return "";
    }
    
    /**
     * Seven day cells. initialValue is a string of single-digit weekday ids, e.g. "26": each
     * character is mapped to a display position by getWeekDayIndex, and non-digits are skipped.
     * getValue joins the ids of the selected positions in display order, so its order may differ
     * from the input.
     */
    public class WeekdaysSelector {
        boolean [] selectedWeekdays = new boolean[] {false,false,false,false,false,false,false};
        private LinearLayout layout;

        public WeekdaysSelector(Bundle obj) {
            if (obj == null) {
                return;
            }
            String initialValue = obj.getString("initialValue");
            if (initialValue == null) {
                initialValue = "";
            }
            layout = (LinearLayout)AppUtils.inflateLayout(context, container2, R.layout.fd_weekdays);

            if (layout == null) {
                return;
            }
            
            if (!AppUtils.isBlank(initialValue)) {
                String [] digits = initialValue.split("");
                int dayIdx;
                for (String digit : digits) {
                    try {
                        int weekdayId = Integer.valueOf(digit);
                        dayIdx = DateTimeUtils.getWeekDayIndex(context, weekdayId);
                        selectedWeekdays[dayIdx] = true;
                    } catch (Exception e) {
                    }
                }
            }
            
            int [] buttonIdsArray = new int [] { R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5,
                    R.id.day6, R.id.day7 
                    };
            
            int [] colorIdsArray = new int [] { R.id.day1color, R.id.day2color, R.id.day3color, R.id.day4color, R.id.day5color,
                    R.id.day6color, R.id.day7color 
                    };

            // Each cell shows its day name and toggles its flag and background on tap.
            for (int n=0; n < 7; n++) {
                int colorResId = themeColors.getIcon(IconSet.UNSELECTED_BG);
                if (selectedWeekdays[n]) {
                    colorResId = themeColors.getIcon(IconSet.SELECTED_BG);
                }
                final int index = n;
                LinearLayout buttonContainer = (LinearLayout)layout.findViewById(colorIdsArray[n]);
                if (buttonContainer != null) {
                    final TextView text = (TextView)buttonContainer.findViewById(buttonIdsArray[n]);
                    text.setBackgroundResource(colorResId);
                    text.setText(DateTimeUtils.getWeekdayName(DateTimeUtils.getWeekDayAt(context, n), true));
                    text.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectedWeekdays[index] = !selectedWeekdays[index];
                            int colorResId = themeColors.getIcon(selectedWeekdays[index] ? IconSet.SELECTED_BG : IconSet.UNSELECTED_BG);
                            text.setBackgroundResource(colorResId);
                        }
                    });
                }
            }
        }

        public View getView() {
            return layout;
        }
        
        /**
         * Single-digit ids are joined with no separator; nothing selected gives "".
         */
        public String getValue() {
            String result = "";
            for (int n=0; n < 7; n++) {
                if (selectedWeekdays[n]) {
                    result = result + DateTimeUtils.getWeekDayAt(context, n);
                }
            }
            return result;   
        }
    }
    
    // ---------------------
    // months days
    // ---------------------
    
    private void addMonthDaysElement(LinearLayout parentLayout, Bundle obj) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        MonthDaysSelector ds = new MonthDaysSelector(obj);
        monthDays.put(obj.getString("tag"), ds);
        parentLayout.addView(ds.getView());
    }

    public String getMonthDaysValue(String tag) {
        MonthDaysSelector ds = monthDays.get(tag);
        if (ds != null) {
            return ds.getValue();
        }
        return "";
    }
    
    /**
     * 31 day cells. initialValue is a comma list of day numbers, and non-numbers or values outside
     * 0 to 31 are dropped.
     */
    public class MonthDaysSelector {
        // index 0 unused, days 1..31
        boolean [] selectedMonthDays = new boolean[32];
        private LinearLayout layout;

        public MonthDaysSelector(Bundle obj) {
            if (obj == null) {
                return;
            }
            String initialValue = obj.getString("initialValue");
            if (initialValue == null) {
                initialValue = "";
            }
            layout = (LinearLayout)AppUtils.inflateLayout(context, container2, R.layout.fd_monthdays);
            if (layout == null) {
                return;
            }
            // A 0 is accepted but never shown or returned, since the cells and getValue start at
            // 1.
            if (!AppUtils.isBlank(initialValue)) {
                String [] days = initialValue.split(",");
                for (String day : days) {
                    try {
                        int dayNum = Integer.valueOf(day);
                        if (dayNum >= 0 && dayNum < selectedMonthDays.length) {
                            selectedMonthDays[dayNum] = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            
            int [] buttonIdsArray = new int [] { 0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5,
                    R.id.day6, R.id.day7, R.id.day8, R.id.day9, R.id.day10,
                    R.id.day11, R.id.day12, R.id.day13, R.id.day14, R.id.day15,
                    R.id.day16, R.id.day17, R.id.day18, R.id.day19, R.id.day20,
                    R.id.day21, R.id.day22, R.id.day23, R.id.day24, R.id.day25,
                    R.id.day26, R.id.day27, R.id.day28, R.id.day29, R.id.day30,
                    R.id.day31,
                    };

            int [] colorIdsArray = new int [] { 0, R.id.day1color, R.id.day2color, R.id.day3color, R.id.day4color, R.id.day5color,
                    R.id.day6color, R.id.day7color, R.id.day8color, R.id.day9color, R.id.day10color,
                    R.id.day11color, R.id.day12color, R.id.day13color, R.id.day14color, R.id.day15color,
                    R.id.day16color, R.id.day17color, R.id.day18color, R.id.day19color, R.id.day20color,
                    R.id.day21color, R.id.day22color, R.id.day23color, R.id.day24color, R.id.day25color,
                    R.id.day26color, R.id.day27color, R.id.day28color, R.id.day29color, R.id.day30color,
                    R.id.day31color,
                    };
            
            for (int n=1; n <= 31; n++) {
                int colorResId = themeColors.getIcon(IconSet.UNSELECTED_BG);
                if (selectedMonthDays[n]) {
                    colorResId = themeColors.getIcon(IconSet.SELECTED_BG);
                }
                final int index = n;
                LinearLayout buttonContainer = (LinearLayout)layout.findViewById(colorIdsArray[n]);
                if (buttonContainer != null) {
                    final TextView text = (TextView)buttonContainer.findViewById(buttonIdsArray[n]);
                    if (text != null) {
                        text.setText(""+n);
                        text.setBackgroundResource(colorResId);
                        text.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                selectedMonthDays[index] = !selectedMonthDays[index];
                                int colorResId = themeColors.getIcon(selectedMonthDays[index] ? IconSet.SELECTED_BG : IconSet.UNSELECTED_BG);
                                text.setBackgroundResource(colorResId);
                            }

                        });
                    }
                }                
            }
        }

        /**
         * Rebuilds an ascending comma list, e.g. an input of "15,1" comes back as "1,15".
         */
        public String getValue() {
            String result = "";
            for (int day=1; day <= 31; day++) {
                if (selectedMonthDays[day]) {
                    if (!AppUtils.isBlank(result)) {
                        result = result + ",";
                    }
                    result = result + day;
                }                
            }
            return result;   
        }
        
        public View getView() {
            return layout;
        }
    }

    // ---------------------
    // hours of day
    // ---------------------
    
    private void addHoursElement(LinearLayout parentLayout, Bundle obj) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        HoursSelector hs = new HoursSelector(obj);
        hours.put(obj.getString("tag"), hs);
        parentLayout.addView(hs.getView());
    }

    public String getHoursValue(String tag) {
        HoursSelector hs = hours.get(tag);
        if (hs != null) {
            return hs.getValue();
        }
        return "";
    }
    
    /**
     * 24 hour cells. initialValue is a comma list of hours 0 to 23, with out-of-range and
     * non-numeric entries dropped. getValue returns the selected hours in ascending order, comma
     * separated.
     */
    public class HoursSelector {
        boolean [] selectedHours = new boolean[] {false,false,false,false,false,false,false,false,false,false,
                false,false,false,false,false,false,false,false,false,false,
                false,false,false,false};
        private LinearLayout layout;

        public HoursSelector(Bundle obj2) {
            if (obj2 == null) {
                return;
            }
            String initialValue = obj2.getString("initialValue");
            if (initialValue == null) {
                initialValue = "";
            }
            layout = (LinearLayout)AppUtils.inflateLayout(context, container2, R.layout.fd_hours_of_day);
            if (layout == null) {
                return;
            }
            if (!AppUtils.isBlank(initialValue)) {
                String [] hours = initialValue.split(",");
                for (String hour : hours) {
                    try {
                        int hourInt = Integer.valueOf(hour);
                        if (hourInt >= 0 && hourInt < selectedHours.length) {
                            selectedHours[hourInt] = true;    
                        }
                    } catch (Exception e) {
                    }
                }
            }
            
            int [] buttonIdsArray = new int [] { R.id.hour0, R.id.hour1, R.id.hour2, R.id.hour3, R.id.hour4, R.id.hour5,
                    R.id.hour6, R.id.hour7, R.id.hour8, R.id.hour9, R.id.hour10,
                    R.id.hour11, R.id.hour12, R.id.hour13, R.id.hour14, R.id.hour15,
                    R.id.hour16, R.id.hour17, R.id.hour18, R.id.hour19, R.id.hour20,
                    R.id.hour21, R.id.hour22, R.id.hour23
                    };
            
            int [] colorIdsArray = new int [] { R.id.hour0color, R.id.hour1color, R.id.hour2color, R.id.hour3color, R.id.hour4color, R.id.hour5color,
                    R.id.hour6color, R.id.hour7color, R.id.hour8color, R.id.hour9color, R.id.hour10color,
                    R.id.hour11color, R.id.hour12color, R.id.hour13color, R.id.hour14color, R.id.hour15color,
                    R.id.hour16color, R.id.hour17color, R.id.hour18color, R.id.hour19color, R.id.hour20color,
                    R.id.hour21color, R.id.hour22color, R.id.hour23color
                    };
            
            for (int n=0; n <= 23; n++) {
                int colorResId = themeColors.getIcon(IconSet.UNSELECTED_BG);
                if (selectedHours[n]) {
                    colorResId = themeColors.getIcon(IconSet.SELECTED_BG);
                }
                final int index = n;
                LinearLayout buttonContainer = (LinearLayout)layout.findViewById(colorIdsArray[n]);
                if (buttonContainer != null) {
                    final TextView text = (TextView)buttonContainer.findViewById(buttonIdsArray[n]);
                    if (text != null) {
                        text.setText(""+n);
                        text.setBackgroundResource(colorResId);
                        text.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                selectedHours[index] = !selectedHours[index];
                                int colorResId = themeColors.getIcon(selectedHours[index] ? IconSet.SELECTED_BG : IconSet.UNSELECTED_BG);
                                text.setBackgroundResource(colorResId);
                            }

                        });
                    }
                }                
            }
        }

        public String getValue() {
            String result = "";
            for (int n=0; n <= 23; n++) {
                if (selectedHours[n]) {
                    if (!AppUtils.isBlank(result)) {
                        result = result + ",";
                    }
                    result = result + n;
                }
            }
            return result;
        }

        public View getView() {
            return layout;
        }
    }
    
    // ---------------------
    // spinner duration
    // ---------------------
    
    public LinearLayout addDurationSpinners(LinearLayout parentLayout, Bundle obj) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.fd_edit_duration_spinners);
        Spinner hSpinner = (Spinner) view.findViewById(R.id.fd_edit_duration_spinners_hours);
        Spinner mSpinner = (Spinner) view.findViewById(R.id.fd_edit_duration_spinners_minutes);
        
        // Hours run from 0 to minutesPerDay/60. Minutes run from 0 to 60 in steps of the task
        // minimum duration, e.g. a step of 5 gives 13 entries, 0 to 60.
        int hourIndexCount = AppUtils.minutesPerDay/60 + 1;
        int minuteIndexCount = 60/AppUtils.getTaskMinDuration(context) + 1;
        
        String [] hourArray = new String[hourIndexCount];
        String [] minuteArray = new String[minuteIndexCount];
        
        for (int n=0; n < hourIndexCount; n++) {
            hourArray[n] = ""+n;
        }
        int minutes = 0;
        for (int n=0; n < minuteIndexCount; n++) {
            minuteArray[n] = ""+minutes;
            minutes += AppUtils.getTaskMinDuration(context);
        }
        
        AppUtils.setSpinnerItems(context, hSpinner, hourArray);
        AppUtils.setSpinnerItems(context, mSpinner, minuteArray);
        
        // initialValue is split by DateTimeUtils.splitMinutes. The first part is used as the hour
        // position, and the second, divided by the step, as the minute position, e.g. 35 with a
        // step of 5 selects index 7, the entry "35". Zero parts keep the first entries.
        if (obj.containsKey("initialValue")) {
            int [] value = DateTimeUtils.splitMinutes(obj.getInt("initialValue"));
            if (value[0] > 0) {
                AppUtils.setSpinnerPosition(hSpinner, value[0]);
            }
            if (value[1] > 0) {
                AppUtils.setSpinnerPosition(mSpinner, value[1]/AppUtils.getTaskMinDuration(context));
            }
        }
        parentLayout.addView(view);
        return view;
    }
    
    /**
     * Hour and minute text fields; a zero part of initialValue leaves that field empty.
     */
    public LinearLayout addDurationEdit(LinearLayout parentLayout, Bundle obj) {
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fd_edit_duration, container);
        EditText hEdit = (EditText) view.findViewById(R.id.fd_edit_duration_hours);
        EditText mEdit = (EditText) view.findViewById(R.id.fd_edit_duration_minutes);
        
        if (obj.containsKey("initialValue")) {
            int [] value = DateTimeUtils.splitMinutes(obj.getInt("initialValue"));
            if (value[0] > 0) {
                hEdit.setText(""+value[0]);
            }
            else {
                hEdit.setText("");
            }
            if (value[1] > 0) {
                mEdit.setText(""+value[1]);
            }
            else {
                mEdit.setText("");
            }
        }
        parentLayout.addView(view);
        return view;
    }
    
    public LinearLayout addDurationSeekbar(LinearLayout parentLayout, Bundle obj) {
        // Seek bar for a duration in steps of the task minimum duration. It shows from and to
        // times when startTime or endTime is set, and adds rows of plus and minus buttons.
        String tag = obj.getString("tag");
        if (obj.containsKey("intro")) {
            parentLayout.addView(createIntroText(obj.getString("intro")));
        }
        LinearLayout view = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.fd_edit_duration_seekbar);
        final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar.setTag(tag);
        DurationState duration = new DurationState();
        duration.seekBar = seekbar;
        duration.fromView = (TextView) view.findViewById(R.id.from);
        TextView separator = (TextView) view.findViewById(R.id.separator);
        duration.durationView = (TextView) view.findViewById(R.id.duration);
        duration.toView = (TextView) view.findViewById(R.id.to);
        
        duration.min = bundlesByTag.get(tag).getInt("min");
        duration.max = bundlesByTag.get(tag).getInt("max");
        // Without a max, the range spans minutesPerDay less one step, counted in steps.
        int defaultMax = (AppUtils.minutesPerDay-AppUtils.getTaskMinDuration(context)) / AppUtils.getTaskMinDuration(context);
        // With a max, steps = (max − min) / step, e.g. min 15, max 120 and step 5 give 21.
        int max = duration.max > 0 ? (duration.max - duration.min) / AppUtils.getTaskMinDuration(context) : defaultMax;
        seekbar.setMax(max);
        
        if (obj.containsKey("initialValue")) {
            duration.minutes = obj.getInt("initialValue");
        }

        seekbar.setHorizontalScrollBarEnabled(true);
        // Progress is (minutes − min) / step, e.g. 45 minutes with min 15 and step 5 gives 6.
        seekbar.setProgress((duration.minutes-duration.min)/AppUtils.getTaskMinDuration(context));
        duration.durationView.setText(DateTimeUtils.buildDuration(context, 60000L*duration.minutes, false, false, false, true, false, true, true, false, true, false, null, false));
        // A startTime shows the from time and a derived to time; an endTime shows the to time and
        // a derived from time. onProgressChanged later updates the derived side.
        if (obj.containsKey("startTime")) {
            duration.startTime = obj.getLong("startTime");
            duration.calendar = DateTimeUtils.parseDate(DateTimeUtils.getTodayKey(getActivity()));
            duration.calendar.setTimeInMillis(duration.startTime);
            duration.fromView.setText(DateTimeUtils.formatDateTimeMinutes(context, duration.calendar));
            duration.calendar.add(Calendar.MINUTE, duration.minutes);
            duration.toView.setText(DateTimeUtils.formatDateTimeMinutes(context, duration.calendar));
        }
        else if (obj.containsKey("endTime")) {
            duration.endTime = obj.getLong("endTime");    
            duration.calendar = DateTimeUtils.parseDate(DateTimeUtils.getTodayKey(getActivity()));
            duration.calendar.setTimeInMillis(duration.endTime);
            duration.toView.setText(DateTimeUtils.formatDateTimeMinutes(context, duration.calendar));
            duration.calendar.add(Calendar.MINUTE, duration.minutes*-1);
            duration.fromView.setText(DateTimeUtils.formatDateTimeMinutes(context, duration.calendar));
        }
        else {
            // no start or end time: hide time elements
            duration.fromView.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            duration.toView.setVisibility(View.GONE);
        }
        // Registered before the listener is set, so onProgressChanged finds the state for this
        // tag.
        durations.put(tag, duration);
        seekbar.setOnSeekBarChangeListener(this);
        
        // increment buttons
        parentLayout.addView(view);
        parentLayout.addView(createSpacerView(32));

        // TASK_MIN_DURATION of 1 adds a one-minute button to the plus and minus rows.
        final boolean minutesIncrements = Conf.getInt2(context, PrefKey.TASK_MIN_DURATION.name()) == 1;
        int [] minutesArrayForMin5 = new int [] {5, 15, 30, 60};
        int [] minutesArrayForMin1 = new int [] {1, 5, 15, 30, 60};
        int [] minusMinutesArray = new int [] {1, -1};
        int [] minutesArray = minutesIncrements ? minutesArrayForMin1 : minutesArrayForMin5;

        // Two rows, plus (multiplier 1) and minus (−1), each a horizontal fill group with one
        // button per amount.
        for (int n=0; n < minusMinutesArray.length; n++) {
        
            final int multipler = minusMinutesArray[n];
            Bundle args = new Bundle();
            
            // Row tags are the element tag plus "__incs1" or "__incs-1", and button tags add the
            // minutes.
            String linLayTag = tag+"__incs"+multipler;
            
            args.putString("orientation", "horizontal");
            args.putString("tag", linLayTag);
            
            LinearLayout horizontalFillContainer = addGroupLayout(parentLayout, args, true);
            parentLayout.addView(horizontalFillContainer);
            viewsByTag.put(linLayTag, horizontalFillContainer);
            
            for (int m=0; m < minutesArray.length; m++) {
                args = new Bundle();
                final int minutes = minutesArray[m];
                args.putString("tag", linLayTag+minutes);
                args.putString("size", "medium");
                String label = (multipler == 1 ? "+" : "-") + DateTimeUtils.formatMinutes(context, minutes);
                args.putString("text", label);
                Button button = addButton(horizontalFillContainer, args);
                button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Converts minutes to steps: 1 minute is one step; otherwise it is
                        // minutes/5 steps, times 5 when TASK_MIN_DURATION is 1. For example, −15
                        // gives −3 steps without that setting and −15 with it. The seek bar clamps
                        // the result to its range.
                        int progressIncrement = minutes == 1 ? multipler : multipler * (minutes/5) * (minutesIncrements ? 5 : 1);
                        seekbar.setProgress(seekbar.getProgress() + progressIncrement);
                    }
                });
            }
        }
        
        return view;
    }
    
    /**
     * Returns 0 for an unknown tag; otherwise progress × step + min, e.g. 6 × 5 + 15 = 45 minutes.
     */
    public int getDurationMinutes(String tag) {
        DurationState duration = durations.get(tag);
        if (duration == null) {
            return 0;
        }
        return duration.seekBar.getProgress() * AppUtils.getTaskMinDuration(context) + duration.min;
    }

    /**
     * Relabels the duration, then moves the derived end of the range. With a visible to view and a
     * start time, the to time is the start plus the duration, e.g. 9:00 plus 30 minutes shows
     * 9:30. Otherwise, with a visible from view and an end time, the from time is the end minus
     * the duration.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String tag = (String) seekBar.getTag();
        DurationState duration = durations.get(tag);
        TextView durationView = duration.durationView;
        durationView.setText(DateTimeUtils.buildDurationWithLanguage(context, (AppUtils.getTaskMinDuration(context) * progress + duration.min) * 60000L,
                false, false, false, true, false, true, true, false, true, false, null, false, null));
        long startTime;
        TextView timeView;
        if (duration.toView.getVisibility() == View.VISIBLE && (startTime = duration.startTime) > 0L) {
            duration.calendar.setTimeInMillis(startTime);
            duration.calendar.add(Calendar.MINUTE, AppUtils.getTaskMinDuration(context) * progress + duration.min);
            timeView = duration.toView;
        }
        else {
            if (duration.fromView.getVisibility() != View.VISIBLE) {
                return;
            }
            long endTime = duration.endTime;
            if (endTime <= 0L) {
                return;
            }
            duration.calendar.setTimeInMillis(endTime);
            duration.calendar.add(Calendar.MINUTE, (AppUtils.getTaskMinDuration(context) * progress + duration.min) * -1);
            timeView = duration.fromView;
        }
        timeView.setText(DateTimeUtils.formatDateTimeMinutes(context, duration.calendar));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //-------------------------------------------------------------------------
    // MODULE: other elements
    //-------------------------------------------------------------------------

    public ImageView addImage(LinearLayout parentLayout, Bundle obj) {
        // A src URI takes precedence over a drawable. Any click listener for the tag goes on the
        // image, which is returned and registered.
        String tag = obj.getString("tag");
        LinearLayout view = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.fd_image);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (obj.containsKey("src")) {
            AppUtils.setImageFromUri(imageView, obj.getString("src"));
        }
        else if (obj.containsKey("drawable")) {
            imageView.setImageResource(obj.getInt("drawable"));
        }
        if (clickListeners.containsKey(tag)) {
            imageView.setOnClickListener(clickListeners.get(tag));
        }
        parentLayout.addView(view);
        return imageView;
    }
    
    /**
     * Only border and fixed layout together select the padded centered layout. The background is
     * transparent, and JavaScript is enabled only when asked.
     */
    public static WebView createWebView(Context context, boolean hasBorder, boolean fixedLayout, boolean javaScript) {
        int layoutId = hasBorder && fixedLayout ? R.layout.fd_web_view_centered_padded : R.layout.fd_web_view_fill;
        WebView webView = (WebView) LayoutInflater.from(context).inflate(layoutId, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (javaScript) {
            webView.getSettings().setJavaScriptEnabled(true);    
        }
        return webView;
    }

    // ------------------------------------------
    // Audio api
    // ------------------------------------------
    
    public void setObject(String name, Object object) {
        // Needs the current element's tag; each call replaces every object stored for that tag.
        String tag = currentArgs.getString("tag");
        if (tag == null) {
            AppUtils.logWithTag("e", "object: tag is null");
            return;
        }
        Map<String, Object> objects = new HashMap<String, Object>();
        objects.put(name, object);
        audioObjects.put(tag, objects);
    }

    // ------------------------------------------
    // Other names of the members above, as the callers use them
    // ------------------------------------------

    // Dialog-wide options

    public void putArgument(String key, String value) {
        // These forward to setDialogArgument, so their values are read only when onCreate runs.
        setDialogArgument(key, value);
    }

    public void setParam(String key, String value) {
        setDialogArgument(key, value);
    }

    public void setOption(String key, String value) {
        setDialogArgument(key, value);
    }

    public void setStringParam(String key, String value) {
        setDialogArgument(key, value);
    }

    public void setParameter(String key, String value) {
        setDialogArgument(key, value);
    }

    /**
     * onCreate calls setCancelable(false) again unless the left button is hidden, so a value set
     * here before creation can be overridden.
     */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        setRightClickListener(listener);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        setLeftClickListener(listener);
    }

    // Elements and their arguments

    public void addElement() {
        // Starts an element without type or tag, like beginElement.
        beginElement();
    }

    public void newElement() {
        beginElement();
    }

    public void startRow() {
        beginElement();
    }

    public void addItem(String type, String tag) {
        // Starts an element with type and tag, like addElement.
        addElement(type, tag);
    }

    public void addRow(String type, String tag) {
        addElement(type, tag);
    }

    public void addField(String type, String tag) {
        addElement(type, tag);
    }

    public void setElementType(String type) {
        // Sets the current element's type.
        setType(type);
    }

    public void setInputType(String type) {
        setType(type);
    }

    public void setElementId(String tag) {
        // Sets and registers the current element's tag.
        setTag(tag);
    }

    public void setParentElement(String groupTag) {
        // Puts the current element into a group.
        setGroup(groupTag);
    }

    public void setParent(String groupTag) {
        setGroup(groupTag);
    }

    public void endGroup(String groupTag) {
        setGroup(groupTag);
    }

    public void setPrefKey(String groupTag) {
        setGroup(groupTag);
    }

    public void setElementText(String text) {
        // Sets the current element's text.
        setTextValue(text);
    }

    public void setText(String text) {
        setTextValue(text);
    }

    public void setCaptionResId(int textResId) {
        setTextRes(textResId);
    }

    public void setHeader(String h3) {
        setH3(h3);
    }

    public void setSelectedIndex(int initialValue) {
        // Stores an int initialValue on the current element.
        setInitialIntValue(initialValue);
    }

    public void setSelection(int initialValue) {
        setInitialIntValue(initialValue);
    }

    public void setIntValue(int initialValue) {
        setInitialIntValue(initialValue);
    }

    public void setOptions(String[] list) {
        setList(list);
    }

    public void setDialogId(int id) {
        setViewId(id);
    }

    public void requestFocus() {
        setRequestFocus();
    }

    public void putString3(String key, String value) {
        // Writes the key into the current element.
        setElementArgument(key, value);
    }

    public void putString(String key, String value) {
        setElementArgument(key, value);
    }

    public void putInt(String key, int value) {
        setElementArgument(key, value);
    }

    public void putBoolean(String key, boolean value) {
        setElementArgument(key, value);
    }

    public void setVisibilityRule(int position, String action, String targetTag) {
        // Adds a selection rule to the current element's tag.
        addSelectionAction(position, action, targetTag);
    }

    // List and multichoice items

    public void addListItem(String tag, int textRes) {
        // Text-only list item, with the text resolved from the resource now.
        addButtonRes(tag, textRes);
    }

    public void addListItem(String tag, int textRes, int iconRes) {
        // Icon list item, the same as addButton with an icon.
        addButton(tag, textRes, iconRes);
    }

    public void addMenuItem(String tag, int textRes, int iconRes) {
        addButton(tag, textRes, iconRes);
    }

    public void setListItemIcon(String tag, int textRes, int iconRes) {
        addButton(tag, textRes, iconRes);
    }

    public void addSeparator(String tag) {
        // Separator with the layout's own background.
        addSeparator(tag, 0);
    }

    public void addDivider(String tag) {
        addSeparator(tag, 0);
    }

    public void addListDivider(String tag) {
        addSeparator(tag, 0);
    }

    public void commitGroup(String tag) {
        addSeparator(tag, 0);
    }

    public void endListItem(String tag) {
        addSeparator(tag, 0);
    }

    public void addChoice(String tag, String text, int key, boolean checked) {
        // Top-level checkbox item.
        addCheckbox(tag, text, key, checked);
    }

    public void addSubCheckbox(String tag, String text, int key, boolean checked, boolean sub) {
        // Checkbox item, indented when sub is true.
        addCheckboxItem(tag, text, key, checked, sub);
    }

    public void addHeader(String tag, String h1, String h2, String h3, String cc, ThemeHelper palette) {
        // Path header item in a list or multichoice dialog.
        addPathElement(tag, h1, h2, h3, cc, palette);
    }

    public View createSpacer(int heightDp) {
        return createSpacerView(heightDp);
    }

    public void showElement(String tag) {
        showView(tag);
    }

    public void showGroup(String tag) {
        showView(tag);
    }

    // Values

    public HashMap<Integer, Boolean> getCheckedStates(String tag) {
        // Maps checkbox key to checked state, or gives null.
        return getMultichoiceStates(tag);
    }

    public String getNumberText(String tag) {
        // Trimmed text of the input.
        return getTextValue(tag);
    }

    public String getInputText(String tag) {
        return getTextValue(tag);
    }

    public int getSelection(String tag) {
        // Selected position, or -1.
        return getSelectedIndex(tag);
    }

    public int getIntArg(String key, int defaultValue) {
        // Stored scratch int, not an element value.
        return getStoredInt(key, defaultValue);
    }

    // Showing and hiding

    public static void showDialog(Context ctx, FlexibleDialog fd, String tag) {
        // Shows the dialog from a background thread through showInBackground.
        showInBackground(ctx, fd, tag);
    }

    public static void hideDialogWhenReady(FlexibleDialog fd) {
        // Polls and dismisses as hideDialog does.
        hideDialog(fd);
    }

    public static void dismissDialog(FlexibleDialog fd) {
        // Closes at once, or once shown, through close.
        close(fd);
    }

    public static void dismissSafely(FlexibleDialog fd) {
        close(fd);
    }

    /** Closes a showing dialog at once; one still being shown (showInBackground) is closed as hideDialog does. */
    public static void close(FlexibleDialog fd) {
        if (isDialogActive(fd)) fd.dismiss();
        else hideDialog(fd);
    }

    // ------------------------------------------
    // Parcelable
    // ------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
