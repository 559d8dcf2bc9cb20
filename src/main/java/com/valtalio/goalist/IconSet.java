/*
 * Maps the integer keys below to Android drawable, colour and attribute-derived resource ids for
 * one app theme, and caches one such map per theme id. forTheme builds an IconSet the first time
 * an id is asked for and keeps it in a static SparseArray for the life of the process. The
 * constructor fills one SparseIntArray from four sources: the DRAWABLES rows, the SHADES rows, the
 * per-theme arrays indexed by the theme's position in THEMES, and the ATTRS rows resolved through
 * a themed context. getIcon and getColor then read that array and fall back to 0, while getValue
 * answers only DRAWABLE_SUFFIX.
 */
package com.valtalio.goalist;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;

/**
 * The icons, colours and backgrounds of one theme. The static int constants are keys: getIcon
 * gives the drawable, colour or background resource id that a key has in this theme, and 0 for a
 * key with nothing mapped.
 */
public class IconSet {

    // Action and menu icons
    public static final int ICON_ADD = 1;
    public static final int ICON_DELETE = 2;
    public static final int ICON_EDIT = 3;
    public static final int ICON_DETAILS = 4;
    public static final int ICON_MORE = 5;
    public static final int ICON_MOVE = 6;
    public static final int ICON_SHARE = 7;
    public static final int ICON_SPEAK = 8;
    public static final int ICON_REMOVE = 9;
    public static final int ICON_REPLACE = 10;
    public static final int ICON_SPLIT = 11;
    public static final int ICON_ADD_AGAIN = 12;
    public static final int ICON_ADD_BEFORE = 13;
    public static final int ICON_NOTES = 14;
    public static final int ICON_CHECKLIST = 15;
    public static final int ICON_CHECKLIST_STARTED = 16;
    public static final int ICON_CHECKLIST_ZERO = 17;
    public static final int ICON_PARALLELS = 18;
    public static final int ICON_PARALLEL = 19;
    public static final int ICON_MARK_DONE = 20;
    public static final int ICON_START_TIME = 21;
    public static final int ICON_MATCH_PARENT = 22;
    public static final int ICON_SORT = 23;
    public static final int ICON_DONE = 24;
    public static final int ICON_CURRENT = 25;
    public static final int HIDE = 26;
    public static final int CHECK_ALL = 27;
    public static final int ICON_HISTORY = 28;
    public static final int ICON_HISTORY_GRAPH = 29;
    public static final int CUSTOMIZE_ICON = 30;
    /**
     * ADD_TS and TURN_INTO_SET map to the same drawable pair, ic_menu_tasks_sets or
     * ic_menu_task_sets_s, so their icons always look alike.
     */
    public static final int ADD_TS = 31;
    public static final int TURN_INTO_SET = 32;
    public static final int TOOLBAR = 33;
    public static final int HOME_ICON = 34;
    public static final int CANCEL = 35;
    public static final int LEAVE_AS_IS = 36;
    public static final int LENGTHEN = 37;
    public static final int SHORTEN = 38;

    // Task state icons
    public static final int ICON_REMIND_ON = 40;
    public static final int ICON_REMIND_OFF = 41;
    public static final int EVERYDAY_ON = 42;
    public static final int EVERYDAY_OFF = 43;
    public static final int ICON_FIXED_DURATION_ON = 44;
    public static final int ICON_FIXED_DURATION_OFF = 45;
    public static final int ICON_FIXED_START_ON = 46;
    public static final int ICON_FIXED_START_OFF = 47;
    /**
     * FIXED, ICON_FIX_FD and ICON_FIX_FS all get the ic_context_fix pair, and NOT_FIXED,
     * ICON_UNFIX_FD and ICON_UNFIX_FS all get the ic_context_unfix pair, so these keys cannot be
     * told apart by their icon.
     */
    public static final int FIXED = 48;
    public static final int NOT_FIXED = 49;
    public static final int ICON_FIX_FD = 50;
    public static final int ICON_UNFIX_FD = 51;
    public static final int ICON_FIX_FS = 52;
    public static final int ICON_UNFIX_FS = 53;
    public static final int ICON_STATE_DEFAULT = 54;
    /**
     * ICON_STATE_F resolves to ic_state_negative and ICON_STATE_P to ic_state_positive, the same
     * in every theme.
     */
    public static final int ICON_STATE_F = 55;
    public static final int ICON_STATE_P = 56;
    public static final int ICON_EXPAND = 57;
    public static final int ICON_COLLAPSE = 58;

    // Navigation drawer and screen icons
    public static final int ICON_HOME = 60;
    public static final int ICON_CATEGORIES = 61;
    public static final int ICON_TASK_SETS = 62;
    public static final int ICON_MANUAL_TRACKING = 63;
    public static final int ICON_REMINDERS = 64;
    public static final int ICON_DASHBOARD = 65;
    public static final int ICON_STATS = 66;
    public static final int ICON_TAGS = 67;
    public static final int ICON_BACKUP = 68;
    public static final int ICON_MODULES = 69;
    public static final int ICON_THEMES = 70;
    public static final int ICON_SETTINGS = 71;
    public static final int ICON_WELCOME = 72;
    public static final int ICON_ACADEMY = 73;
    public static final int ICON_RATE = 74;
    public static final int ICON_CONTACT = 75;
    public static final int ICON_ABOUT = 76;
    public static final int ICON_PRIMARY = 77;
    public static final int ICON_SECONDARY = 78;
    /**
     * The three permission keys share ic_module_locked in every theme, while the status keys
     * differ: storage gets ic_folder, phone gets a plain/_s pair, and audio gets a light/dark pair
     * from SHADES.
     */
    public static final int ICON_STORAGE_PERMISSION = 79;
    public static final int ICON_PHONE_PERMISSION = 80;
    public static final int ICON_AUDIO_PERMISSION = 81;
    public static final int ICON_STORAGE_STATUS = 82;
    public static final int ICON_PHONE_STATUS = 83;
    public static final int ICON_AUDIO_STATUS = 84;

    // Category icons, shown as backgrounds
    public static final int DEFAULT_BG = 90;
    public static final int VALUABLE_BG = 91;
    public static final int RECREATIONAL_BG = 92;
    public static final int VEGETATIVE_BG = 93;
    public static final int TASK_SETS_BG = 94;

    // Backgrounds
    public static final int BG_SELECTED = 100;
    public static final int BG_DESELECTED = 101;
    public static final int BG_SUM_UNKNOWN = 102;
    public static final int BG_SUM_NEGATIVE = 103;
    public static final int BG_SUM_POSITIVE = 104;
    /**
     * SELECTED_BG and CHOICE_SELECTED_BG are in no table; the constructor sets them from BUTTON_BG
     * and ITEM_BG at the theme's index, so they follow the theme's colour.
     */
    public static final int SELECTED_BG = 105;
    public static final int UNSELECTED_BG = 106;
    public static final int CHOICE_SELECTED_BG = 107;
    public static final int CHOICE_NORMAL_BG = 108;
    public static final int ALT_BUTTON_BG = 109;
    public static final int NOTE_BACKGROUND = 110;
    public static final int DIALOG_BG = 111;
    /**
     * MODULE_GRATIS, MODULE_BGD_ON and MODULE_BGD_MIN map to colour resources, not drawables,
     * though they sit among the backgrounds.
     */
    public static final int MODULE_GRATIS = 112;
    public static final int MODULE_BGD_ON = 113;
    public static final int MODULE_BGD_MIN = 114;

    // Colours. A tracker's or goal's state is good (passed), bad (failed) or neutral (unknown).
    public static final int COLOR_GOOD = 120;
    public static final int COLOR_BAD = 121;
    public static final int COLOR_NEUTRAL = 122;
    public static final int COLOR_MARKED_CELL = 123;
    public static final int COLOR_HIGHLIGHTED_CELL = 124;
    public static final int COLOR_OTHER_MONTH = 125;
    /**
     * COLOR_TODAY, CHART_COLOR and TAG_NAME_SELECTED are all set in the constructor to the theme's
     * PRIMARY entry, so the three always match.
     */
    public static final int COLOR_TODAY = 126;
    public static final int COLOR_SELECTED_DAY = 127;
    public static final int CHART_COLOR = 128;
    public static final int PIE_CENTER_TEXT_COLOR = 129;
    public static final int PIE_CENTER_VALUES_COLOR = 130;
    public static final int TAG_NAME_SELECTED = 131;
    public static final int TAG_NAME_DESELECTED = 132;
    public static final int ITEM_CONTENT_SELECTED = 133;
    public static final int ITEM_CONTENT_DESELECTED = 134;

    /** For getValue: the part that names the theme's drawables, as in ic_context_add_s. */
    public static final int DRAWABLE_SUFFIX = 140;

    /** Rows {key, resource}, the same in every theme, or {key, plain, "_s" variant of themes 10 and up}. */
    private static final int[][] DRAWABLES = {
            {ICON_ADD, R.drawable.ic_context_add, R.drawable.ic_context_add_s},
            {ICON_DELETE, R.drawable.ic_context_delete, R.drawable.ic_context_delete_s},
            {ICON_EDIT, R.drawable.ic_context_edit_details, R.drawable.ic_context_edit_details_s},
            {ICON_DETAILS, R.drawable.ic_context_details, R.drawable.ic_context_details_s},
            {ICON_MORE, R.drawable.ic_context_more_options, R.drawable.ic_context_more_options_s},
            {ICON_MOVE, R.drawable.ic_context_move, R.drawable.ic_context_move_s},
            {ICON_SHARE, R.drawable.ic_menu_share, R.drawable.ic_menu_share_s},
            {ICON_SPEAK, R.drawable.ic_context_read_aloud_s},
            {ICON_REMOVE, R.drawable.ic_context_remove, R.drawable.ic_context_remove_s},
            {ICON_REPLACE, R.drawable.ic_context_replace, R.drawable.ic_context_replace_s},
            {ICON_SPLIT, R.drawable.ic_context_split, R.drawable.ic_context_split_s},
            {ICON_ADD_AGAIN, R.drawable.ic_context_add_again, R.drawable.ic_context_add_again_s},
            {ICON_ADD_BEFORE, R.drawable.ic_context_add_before, R.drawable.ic_context_add_before_s},
            {ICON_NOTES, R.drawable.ic_context_show_notes, R.drawable.ic_context_show_notes_s},
            {ICON_CHECKLIST, R.drawable.ic_context_checklist, R.drawable.ic_context_checklist_s},
            {ICON_CHECKLIST_STARTED, R.drawable.ic_checklist_item_todo},
            {ICON_CHECKLIST_ZERO, R.drawable.ic_checklist_item},
            {ICON_PARALLELS, R.drawable.ic_context_parallel, R.drawable.ic_context_parallel_s},
            {ICON_PARALLEL, R.drawable.ic_parallel_item},
            {ICON_MARK_DONE, R.drawable.ic_context_mark_done, R.drawable.ic_context_mark_done_s},
            {ICON_START_TIME, R.drawable.ic_device_access_alarms_on},
            {ICON_MATCH_PARENT, R.drawable.ic_stretch, R.drawable.ic_stretch_s},
            {ICON_SORT, R.drawable.ic_button_sort_none},
            {ICON_DONE, R.drawable.ic_done},
            {ICON_CURRENT, R.drawable.ic_current},
            {HIDE, R.drawable.ic_context_hide, R.drawable.ic_context_hide_s},
            {CHECK_ALL, R.drawable.ic_checked},
            {ICON_HISTORY, R.drawable.ic_context_history_s},
            {ICON_HISTORY_GRAPH, R.drawable.ic_menu_stats, R.drawable.ic_menu_stats_s},
            {CUSTOMIZE_ICON, R.drawable.ic_menu_edit_categories, R.drawable.ic_menu_edit_categories_s},
            {ADD_TS, R.drawable.ic_menu_tasks_sets, R.drawable.ic_menu_task_sets_s},
            {TURN_INTO_SET, R.drawable.ic_menu_tasks_sets, R.drawable.ic_menu_task_sets_s},
            {HOME_ICON, R.drawable.ic_arrow_white_left_s},
            {LEAVE_AS_IS, R.drawable.ic_context_mark_done, R.drawable.ic_context_mark_done_s},
            {LENGTHEN, R.drawable.ic_context_lenghten, R.drawable.ic_context_lenghten_s},
            {SHORTEN, R.drawable.ic_context_shorten, R.drawable.ic_context_shorten_s},
            {ICON_REMIND_ON, R.drawable.ic_device_access_alarms_on},
            {ICON_REMIND_OFF, R.drawable.ic_device_access_alarms},
            {EVERYDAY_ON, R.drawable.ic_everyday_on},
            {EVERYDAY_OFF, R.drawable.ic_everyday_off},
            {ICON_FIXED_DURATION_ON, R.drawable.ic_fixed_duration_on},
            {ICON_FIXED_DURATION_OFF, R.drawable.ic_fixed_duration_off},
            {ICON_FIXED_START_ON, R.drawable.ic_fixed_start_on},
            {ICON_FIXED_START_OFF, R.drawable.ic_fixed_start_off},
            {FIXED, R.drawable.ic_context_fix, R.drawable.ic_context_fix_s},
            {NOT_FIXED, R.drawable.ic_context_unfix, R.drawable.ic_context_unfix_s},
            {ICON_FIX_FD, R.drawable.ic_context_fix, R.drawable.ic_context_fix_s},
            {ICON_UNFIX_FD, R.drawable.ic_context_unfix, R.drawable.ic_context_unfix_s},
            {ICON_FIX_FS, R.drawable.ic_context_fix, R.drawable.ic_context_fix_s},
            {ICON_UNFIX_FS, R.drawable.ic_context_unfix, R.drawable.ic_context_unfix_s},
            {ICON_STATE_DEFAULT, R.drawable.ic_state_unknown},
            {ICON_STATE_F, R.drawable.ic_state_negative},
            {ICON_STATE_P, R.drawable.ic_state_positive},
            {ICON_EXPAND, R.drawable.ic_expand_down, R.drawable.ic_expand_down_s},
            {ICON_COLLAPSE, R.drawable.ic_expand_up, R.drawable.ic_expand_up_s},
            {ICON_HOME, R.drawable.ic_menu_daylist, R.drawable.ic_menu_daylist_s},
            {ICON_CATEGORIES, R.drawable.ic_menu_categories, R.drawable.ic_menu_categories_s},
            {ICON_TASK_SETS, R.drawable.ic_menu_tasks_sets, R.drawable.ic_menu_task_sets_s},
            {ICON_MANUAL_TRACKING, R.drawable.ic_menu_tracking, R.drawable.ic_menu_tracking_s},
            {ICON_REMINDERS, R.drawable.ic_menu_reminders_s},
            {ICON_DASHBOARD, R.drawable.ic_menu_dashboard, R.drawable.ic_menu_dashboard_s},
            {ICON_STATS, R.drawable.ic_menu_stats, R.drawable.ic_menu_stats_s},
            {ICON_TAGS, R.drawable.ic_menu_tags, R.drawable.ic_menu_tags_s},
            {ICON_BACKUP, R.drawable.ic_menu_backup, R.drawable.ic_menu_backup_s},
            {ICON_MODULES, R.drawable.ic_menu_modules, R.drawable.ic_menu_modules_s},
            {ICON_THEMES, R.drawable.ic_menu_themes, R.drawable.ic_menu_themes_s},
            {ICON_SETTINGS, R.drawable.ic_menu_settings, R.drawable.ic_menu_settings_wheel_s},
            {ICON_WELCOME, R.drawable.ic_menu_help, R.drawable.ic_menu_help_s},
            {ICON_ACADEMY, R.drawable.ic_sup_video},
            {ICON_RATE, R.drawable.ic_menu_rate, R.drawable.ic_menu_rate_s},
            {ICON_CONTACT, R.drawable.ic_menu_send, R.drawable.ic_menu_send_s},
            {ICON_ABOUT, R.drawable.ic_menu_about, R.drawable.ic_menu_about_s},
            {ICON_PRIMARY, R.drawable.ic_icon_s},
            {ICON_SECONDARY, R.drawable.ic_folder},
            {ICON_STORAGE_PERMISSION, R.drawable.ic_module_locked},
            {ICON_PHONE_PERMISSION, R.drawable.ic_module_locked},
            {ICON_AUDIO_PERMISSION, R.drawable.ic_module_locked},
            {ICON_STORAGE_STATUS, R.drawable.ic_folder},
            {ICON_PHONE_STATUS, R.drawable.ic_sup_device, R.drawable.ic_sup_device_s},
            {DEFAULT_BG, R.drawable.ic_cat_unassigned, R.drawable.s_ic_cat_unassigned},
            {VALUABLE_BG, R.drawable.ic_cat_valuable, R.drawable.s_ic_cat_valuable},
            {RECREATIONAL_BG, R.drawable.ic_cat_recreational, R.drawable.s_ic_cat_recreational},
            {VEGETATIVE_BG, R.drawable.ic_cat_vegetative},
            {TASK_SETS_BG, R.drawable.ic_cat_tasks_sets},
            {BG_SELECTED, R.drawable.tag_item_on},
            {BG_DESELECTED, R.drawable.tag_item_off},
            {BG_SUM_UNKNOWN, R.drawable.round_button_grey},
            {BG_SUM_NEGATIVE, R.drawable.round_button_red},
            {BG_SUM_POSITIVE, R.drawable.round_button_green},
            {UNSELECTED_BG, R.drawable.round_button_light_grey_off},
            {CHOICE_NORMAL_BG, R.color.transparent},
            {ALT_BUTTON_BG, R.drawable.custom_button_grey_round},
            {MODULE_GRATIS, R.color.grey_medium},
            {MODULE_BGD_ON, R.color.task_tag_green},
            {MODULE_BGD_MIN, R.color.task_tag_orange},
            {COLOR_GOOD, R.color.task_tag_green},
            {COLOR_BAD, R.color.task_tag_red},
            {COLOR_NEUTRAL, R.color.grey_medium},
            {COLOR_MARKED_CELL, R.color.task_tag_brightgreen},
            {COLOR_HIGHLIGHTED_CELL, R.color.task_tag_brightred},
            {TAG_NAME_DESELECTED, R.color.grey_medium},
            {ITEM_CONTENT_DESELECTED, R.color.transparent},
    };

    /** Rows {key, resource of the light themes, resource of the dark grey theme}. */
    private static final int[][] SHADES = {
            {TOOLBAR, R.drawable.ic_media_play_light, R.drawable.ic_media_play_dark},
            {CANCEL, R.drawable.ic_dialog_close_light, R.drawable.ic_dialog_close_dark},
            {ICON_AUDIO_STATUS, R.drawable.ic_audiotrack_light, R.drawable.ic_audiotrack_dark},
            {COLOR_OTHER_MONTH, R.color.grey_superlight, R.color.grey_darker},
            {PIE_CENTER_TEXT_COLOR, R.color.grey_dark, R.color.white},
            {PIE_CENTER_VALUES_COLOR, R.color.black, R.color.white},
            {ITEM_CONTENT_SELECTED, R.color.grey_superlight, R.color.grey_darker},
    };

    /** Rows {key, theme attribute}, read in the theme's style. */
    private static final int[][] ATTRS = {
            {DIALOG_BG, R.attr.dialog_bg},
            {NOTE_BACKGROUND, R.attr.log_item_bg},
            {COLOR_SELECTED_DAY, R.attr.date_bg},
    };

    /** The theme ids, and in the same order each theme's primary colour and feedback backgrounds. */
    private static final int[] THEMES = {10, 11, 12, 13, 14, 15, 17, 1001};
    /**
     * PRIMARY, BUTTON_BG and ITEM_BG are read at the index of themeId in THEMES, so all four
     * arrays must keep the same length and order. With eight entries each, a theme added to THEMES
     * alone would make the constructor throw ArrayIndexOutOfBoundsException when that theme is
     * built.
     */
    private static final int[] PRIMARY = {R.color.light1_primary, R.color.light2_primary,
            R.color.light3_primary, R.color.light4_primary, R.color.light5_primary,
            R.color.light6_primary, R.color.light8_primary, R.color.theme7_primary};
    private static final int[] BUTTON_BG = {R.drawable.btn_feedback_theme_purple,
            R.drawable.btn_feedback_theme_green, R.drawable.btn_feedback_theme_grey,
            R.drawable.btn_feedback_theme_chai, R.drawable.btn_feedback_theme_pink,
            R.drawable.btn_feedback_theme_ocean, R.drawable.btn_feedback_theme_mili,
            R.drawable.btn_feedback_theme_dark_grey};
    private static final int[] ITEM_BG = {R.drawable.item_feedback_theme_purple,
            R.drawable.item_feedback_theme_green, R.drawable.item_feedback_theme_grey,
            R.drawable.item_feedback_theme_chai, R.drawable.item_feedback_theme_pink,
            R.drawable.item_feedback_theme_ocean, R.drawable.item_feedback_theme_mili,
            R.drawable.item_feedback_theme_dark_grey};

    /**
     * Cache of built sets keyed by theme id. Entries are never removed, and the cache is touched
     * only inside the synchronized forTheme.
     */
    private static final SparseArray<IconSet> sets = new SparseArray<>();

    /**
     * Used only by getValue; every resource choice is made once in the constructor.
     */
    private final int themeId;
    /**
     * All keys of every group share this one map, so each constant's value must be distinct. Two
     * constants with the same number would make the constructor's later put replace the earlier
     * resource for both.
     */
    private final SparseIntArray resources = new SparseIntArray();

    private IconSet(Context context, int themeId) {
        this.themeId = themeId;
        // Unknown ids, like 16, take the purple theme, as AppUtils.getThemeStyle does.
        int t = Math.max(0, indexOf(THEMES, themeId));
        // Only 1001 picks the second column of SHADES; every other id, known or not, gets the
        // light resources.
        boolean dark = themeId == 1001;
        for (int[] row : DRAWABLES) {
            // For three-entry rows the third column is chosen whenever themeId is at least 10,
            // which covers every id in THEMES including 1001. For example, ICON_ADD becomes
            // ic_context_add_s for theme 12 but ic_context_add for theme 5.
            resources.put(row[0], row.length > 2 && themeId >= 10 ? row[2] : row[1]);
        }
        for (int[] row : SHADES) {
            resources.put(row[0], dark ? row[2] : row[1]);
        }
        // No key is put twice in this constructor, so the order of the blocks makes no difference
        // now. If a key were added to two sources, whichever put runs last would win.
        resources.put(COLOR_TODAY, PRIMARY[t]);
        resources.put(CHART_COLOR, PRIMARY[t]);
        resources.put(TAG_NAME_SELECTED, PRIMARY[t]);
        resources.put(SELECTED_BG, BUTTON_BG[t]);
        resources.put(CHOICE_SELECTED_BG, ITEM_BG[t]);
        // The ATTRS values are resolved against the style AppUtils.getThemeStyle gives for
        // themeId, wrapped around the passed context. They therefore follow this theme even when
        // the context itself carries another one.
        Context themed = new ContextThemeWrapper(context, AppUtils.getThemeStyle(themeId));
        for (int[] row : ATTRS) {
            // A negative lookup result is stored as 0, the same value getIcon gives for an
            // unmapped key.
            resources.put(row[0], Math.max(0, AppUtils.getThemeResourceId(themed, row[1])));
        }
    }

    /**
     * Linear search that returns the first index holding value, or -1 when it is absent. THEMES
     * has no duplicates, so the first match is the only one.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    /** The set of a theme id (AppUtils.getThemeId), made once per id. */
    public static synchronized IconSet forTheme(Context context, int themeId) {
        // The whole lookup-and-build runs under the class lock, so two threads asking for a new id
        // at once build it only once and get the same instance.
        IconSet set = sets.get(themeId);
        if (set == null) {
            // The set is built on the application context when there is one, else on the given
            // context. The context is used only in the constructor and is not kept by the set.
            Context app = context.getApplicationContext();
            set = new IconSet(app != null ? app : context, themeId);
            sets.put(themeId, set);
        }
        return set;
    }

    /** The drawable, colour or background resource id of key in this theme; 0 if none is mapped. */
    public int getIcon(int key) {
        // Ints outside the constants give 0, and so does DRAWABLE_SUFFIX, which no table holds;
        // callers must treat 0 as no resource.
        return resources.get(key, 0);
    }

    /** The colour resource id of a colour key, as getIcon gives it. */
    public int getColor(int key) {
        // There is no check that key is a colour key: getColor(ICON_ADD) returns the same drawable
        // id that getIcon does.
        return getIcon(key);
    }

    /** The text value of key: for DRAWABLE_SUFFIX "s" in themes 10 and up, else ""; null for other keys. */
    public String getValue(int key) {
        if (key == DRAWABLE_SUFFIX) {
            // Example: theme 12 or 1001 gives "s", while theme 5 gives the empty string.
            return themeId >= 10 ? "s" : "";
        }
        // Every key other than DRAWABLE_SUFFIX gets null here, including the int keys that getIcon
        // maps.
        return null;
    }
}
