/*
 * Holds one task record in two layers: plain fields for title, status, notes, ordering, deadline
 * and threshold, and a set of scheduling fields that are stored together as one key-value string
 * in lastSaved and filled in lazily. Getters that take a Context and a refresh flag call
 * ensureLoaded, which parses lastSaved through loadState the first time, provided the module check
 * passes. serializeState writes the same eleven keys back, but only after a setter has marked
 * stateChanged. setLastSaved resets both flags so that a new string is parsed on the next access.
 * A separate rawState string carries a few integer entries edited through updateField and readInt,
 * and TaskComparator orders tasks by deadline.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.cards.Modules;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskObject {

    private String title;
    private int index;
    private String rawState;

    /**
     * The fields from here to maxDuration are the scheduling fields mapped to keys in
     * serializeState and loadState; each of their setters sets stateChanged.
     */
    private boolean active;
    private boolean repeatable;
    private boolean locked;
    private String script;
    private int repeatFactor;
    private int reminders;
    private int repeatUnit;
    private long interval;
    private int durationHours;
    private String weekDays;
    private int maxDuration;

    /**
     * Key-value string that the scheduling fields are parsed from, and which serializeState
     * returns as is while nothing has changed.
     */
    private String lastSaved;
    private String status;
    private String notes;
    private int sortIndex = 0;

    private long deadline;
    private int completed;
    private int threshold;


    /**
     * serialized becomes true once loadState has parsed lastSaved; stateChanged becomes true after
     * any scheduling setter and false right after a load or a new lastSaved.
     */
    private boolean serialized;
    private boolean stateChanged;

    // set by the import of older backups; no table column holds them
    private int numDecimals;
    private String units;

    /**
     * These defaults apply until lastSaved is parsed. A deadline of Long.MAX_VALUE makes a task
     * without a deadline compare as later than any dated task in TaskComparator, and weekDays
     * holds every digit from 1 to 7, so hasWeekDay is true for each of them.
     */
    public TaskObject() {
        threshold = 50;
        status = "active";
        deadline = Long.MAX_VALUE;
        completed = 0; // not yet completed

        durationHours = 600;
        maxDuration = 1200;
        reminders = 0;
        repeatUnit = 1;
        repeatFactor = 1;
        interval = 1;
        weekDays = "1234567";

        stateChanged = false;
        serialized = false;
    }


    /**
     * Loads only when nothing has been parsed yet and refresh is false. Passing refresh true
     * returns the in-memory field untouched, which loadState relies on to read current values as
     * defaults without recursing into itself.
     */
    private void ensureLoaded(Context ctx, boolean refresh) {
        if(!serialized && !refresh) {
            loadState(ctx);
        }
    }

    public int getIndex() {
        return index;
    }

    public int getId() {
        return index;
    }

    /**
     * The data type is the "type" entry of the raw state.
     */
    public void setDataType(int dataType) {
        // The value is stored as its decimal string through updateField, which keeps the other
        // known integer entries.
        updateField("type", "" + dataType);
    }

    public void setNumDecimals(int numDecimals) {
        this.numDecimals = numDecimals;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public int getThreshold() {
        return threshold;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return completed == 1;
    }


    public String serializeState(Context ctx) {
        // Returns early in two cases: when the module check fails, or when no scheduling setter
        // has run since the last load. In both cases the previous lastSaved string is returned
        // unchanged, and it is null until one has been set.
        boolean parallelsObjectModuleAvailable = Modules.isModuleAvailable(ctx, R.integer.mod_prds_id, 300);
        if (!parallelsObjectModuleAvailable || !stateChanged) {
            AppUtils.log("Returning last saved state as module on=" + (parallelsObjectModuleAvailable) + " and stateChanged=" + stateChanged);
            return lastSaved;
        }
        AppUtils.logWithTag("w","Serializing " + title + " because state changed");
        // Each getter runs with refresh false, so an object that has not been parsed yet is first
        // filled from lastSaved; the keys match the ones loadState reads. The script goes through
        // the expand=true path of getScript.
        KeyValueStore kvs = new KeyValueStore();
        kvs.putBoolean("A", isActive(ctx, false));
        kvs.putBoolean("AL", isRepeatable(ctx, false));
        kvs.putString("ALO", getWeekDays(ctx, false));
        kvs.putInt("ALA", getDurationHours(ctx, false));
        kvs.putInt("ALB", getMaxDuration(ctx, false));
        kvs.putBoolean("AS", isLocked(ctx, false));
        kvs.putLong("EX", getInterval(ctx, false));
        kvs.putInt("EXU", getRepeatUnit(ctx, false));
        kvs.putInt("NF", getReminders(ctx, false));
        kvs.putInt("T", getRepeatFactor(ctx, false));
        kvs.putString("S", getScript(ctx, false, true));
        return kvs.serialize("TaskObject:serializeEveryN()");
    }

    public void setRawState(String rawState) {
        this.rawState = rawState;
    }

    /**
     * Rebuilds the raw state from scratch: only type, t0succVal, t1succSpec and t1succVal survive,
     * each only if its stored value is zero or more, followed by the new key. Example: a raw state
     * with type 2 and t0succVal 5, updated with key t1succVal and value 7, becomes the list type
     * 2, t0succVal 5, t1succVal 7; any other key in the old string is dropped.
     */
    public void updateField(String key, String value) {
        KeyValueStore keyValueStore = new KeyValueStore();
        List<Map<String, Object>> pairs = new ArrayList<Map<String, Object>>();
        keyValueStore.load(getRawState());

        // Skipping the key being written keeps it from appearing twice, once with its old value
        // and once with the new one.
        if(!key.equals("type")) {
            int type = keyValueStore.getInt("type", -1);
            if(type > -1) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", type);
                pairs.add(map);
            }
        }

        if(!key.equals("t0succVal")) {
            int t0succVal = keyValueStore.getInt("t0succVal", -1);
            if(t0succVal > -1) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("t0succVal", t0succVal);
                pairs.add(map);
            }
        }

        if(!key.equals("t1succSpec")) {
            int t1succSpec = keyValueStore.getInt("t1succSpec", -1);
            if(t1succSpec > -1) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("t1succSpec", t1succSpec);
                pairs.add(map);
            }
        }

        if(!key.equals("t1succVal")) {
            int t1succVal = keyValueStore.getInt("t1succVal", -1);
            if(t1succVal > -1) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("t1succVal", t1succVal);
                pairs.add(map);
            }
        }

        // The new pair always goes last and is stored as the given String, while the kept entries
        // are stored as ints.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        pairs.add(map);


        setRawState(keyValueStore.serializeMapList(pairs));
    }

    public void setActive(boolean active) {
        stateChanged = true;
        this.active = active;
    }

    public void setDurationHours(int durationHours) {
        stateChanged = true;
        this.durationHours = durationHours;
    }

    public void setWeekDays(String weekDays) {
        stateChanged = true;
        this.weekDays = weekDays;
        // A blank argument is stored as the empty string, so hasWeekDay then reports false for
        // every day.
        if(AppUtils.isBlank(weekDays)) {
            this.weekDays = "";
        }
    }

    public void setLocked(boolean locked) {
        stateChanged =true;
        this.locked = locked;
    }

    public void setRepeatable(boolean repeatable) {
        stateChanged = true;
        this.repeatable = repeatable;
    }

    public void setMaxDuration(int maxDuration) {
        stateChanged = true;
        this.maxDuration = maxDuration;
    }

    public void setInterval(long interval) {
        stateChanged = true;
        this.interval = interval;
    }

    public void setRepeatUnit(int repeatUnit) {
        stateChanged = true;
        this.repeatUnit = repeatUnit;
        // Any unit other than 0 or 1 is stored as 1; unit 1 makes the interval count in days,
        // through the factor 24 in formatDurationWith and getIntervalMillis.
        if(repeatUnit != 0 && repeatUnit != 1) {
            this.repeatUnit = 1;
        }
    }

    public void setReminders(int reminders) {
        stateChanged = true;
        this.reminders = reminders;
    }

    public void setScript(String script) {
        stateChanged = true;
        this.script = script;
    }

    public void setRepeatFactor(int repeatFactor) {
        stateChanged = true;
        this.repeatFactor = repeatFactor;
    }

    public void setCompleted(int completed) {
        // Only 0 and 1 are accepted; any other value leaves the current state, and isCompleted
        // compares against 1.
        if(completed != 0 && completed != 1) {
            return;
        }
        this.completed = completed;
    }

    public void setLastSaved(String lastSaved) {
        // A blank string is ignored, and passing the same string again changes nothing, so fields
        // that are already parsed are kept.
        if(AppUtils.isBlank(lastSaved)) {
            return;
        }
        if(AppUtils.isBlank(this.lastSaved) || !this.lastSaved.equals(lastSaved)) {
            // A different string clears both flags, so the next getter with refresh false parses
            // it and replaces the in-memory schedule.
            this.lastSaved = lastSaved;
            serialized = false;
            stateChanged = false;
        }
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * A null source is ignored. Scheduling fields are not copied one by one: the source's
     * serialized string becomes this object's lastSaved, so they are parsed lazily on first access
     * here.
     */
    public void copyFrom(Context ctx, TaskObject task) {
        if(task == null) {
            return;
        }
        setIndex(task.getIndex());
        setSortIndex(task.getSortIndex());
        setNotes(task.getNotes());
        setTitle(task.getTitle());
        setStatus(task.getStatus());
        setRawState(task.getRawState());
        setCompleted(task.getCompleted());
        setLastSaved(task.serialize(ctx));
        setThreshold(task.getThreshold());
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    /**
     * Does nothing while lastSaved is blank or when the module check fails; in the latter case
     * serialized stays false, so each later getter call tries again.
     */
    public void loadState(Context ctx) {
        if(AppUtils.isBlank(lastSaved)) {
            return;
        }
        boolean parallelsObjectModuleAvailable = Modules.isModuleAvailable(ctx, R.integer.mod_prds_id, 300);
        if (parallelsObjectModuleAvailable) {
            KeyValueStore kvs = new KeyValueStore();
            kvs.load(lastSaved);
            // Each key falls back to the current field, read with refresh true so that no nested
            // load starts; the setters mark stateChanged, which is cleared below.
            setActive(kvs.getBoolean("A", isActive(ctx, true)));
            setRepeatable(kvs.getBoolean("AL", isRepeatable(ctx, true)));
            setWeekDays(kvs.getNullableString("ALO", getWeekDays(ctx, true)));
            setDurationHours(kvs.getInt("ALA", getDurationHours(ctx, true)));
            setMaxDuration(kvs.getInt("ALB", getMaxDuration(ctx, true)));
            setLocked(kvs.getBoolean("AS", isLocked(ctx, true)));
            setInterval(kvs.getLong("EX", getInterval(ctx, true)));
            setRepeatUnit(kvs.getInt("EXU", getRepeatUnit(ctx, true)));
            setReminders(kvs.getInt("NF", getReminders(ctx, true)));
            setScript(kvs.getNullableString("S", getScript(ctx, true, false)));
            setRepeatFactor(kvs.getInt("T", getRepeatFactor(ctx, true)));

            serialized = true; // we have an up to date serialization
            // Cleared after the setters above so that a plain load does not make serializeState
            // rebuild the string.
            stateChanged = false;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRawState() {
        return rawState;
    }

    /**
     * Parses the raw state on every call; nothing is cached between calls.
     */
    public int readInt(String key, int defaultValue) {
        KeyValueStore keyValueStore = new KeyValueStore();
        keyValueStore.load(getRawState());
        return keyValueStore.getInt(key, defaultValue);
    }


    public boolean isActive(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return active;
    }


    public int getDurationHours(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return durationHours;
    }

    public String getWeekDays(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return weekDays;
    }

    /**
     * Reads the field directly without ensureLoaded, so it sees the defaults or the last set
     * value. The day is matched as a substring of the digit string, so day 3 is found in 1234567.
     */
    public boolean hasWeekDay(int day) {
        if(AppUtils.isBlank(weekDays)) {
            return false;
        }
        return weekDays.indexOf(""+day) > -1;
    }

    public boolean isRepeatable(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return repeatable;
    }

    public boolean isLocked(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return locked;
    }

    public int getMaxDuration(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return maxDuration;
    }

    public long getInterval(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        // Values of 1 or less, including 0 and negatives, are reported as 1.
        if(interval <= 1) {
            return 1;
        }
        return interval;
    }

    public String formatDuration(Context ctx, boolean refresh, boolean omitDays) {
        return formatDurationWith(ctx, refresh, omitDays, null);
    }

    public String formatDurationWith(Context ctx, boolean refresh, boolean omitDays, String extraSuffix) {
        ensureLoaded(ctx, refresh);
        // The interval is treated as hours and converted to milliseconds, then multiplied by 24
        // for unit 1. Example: interval 2 with unit 1 gives 2 x 3,600,000 x 24 = 172,800,000 ms;
        // with unit 0 it stays at 7,200,000 ms.
        long hours = getInterval(ctx, false);
        long millis = hours * 60L * 60000L;
        if (getRepeatUnit(ctx, false) == 1) {
            millis *= 24L;
        }
        return DateTimeUtils.buildDuration(ctx, millis, false, false, false, true, false, true, true, false, omitDays, false, null, false, extraSuffix);
    }

    public long getIntervalMillis(Context ctx, boolean refresh) {
        // The refresh argument of getInterval is the serialized flag here, while getRepeatUnit
        // gets the caller's flag. Example: interval 3 with unit 1 yields 3 x 3,600,000 x 24 =
        // 259,200,000 ms.
        long hours = getInterval(ctx, serialized);
        return hours * 3600L * 1000L * (getRepeatUnit(ctx, refresh) == 1  ? 24 : 1);
    }

    public int getRepeatUnit(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        // Normalizes the stored field itself, not only the returned value.
        if(repeatUnit != 0 && repeatUnit != 1) {
            repeatUnit = 1;
        }
        return repeatUnit;
    }

    public boolean hasReminders(Context ctx, boolean refresh) {
        return getReminders(ctx, refresh) > 0;
    }

    public int getReminders(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        return reminders;
    }

    public long getReminderMillis(Context ctx, boolean refresh) {
        // Reminders are counted in minutes, so 15 gives 900,000 ms.
        return getReminders(ctx, refresh) * 60000L;
    }

    public String getScript(Context ctx, boolean refresh, boolean expand) {
        ensureLoaded(ctx, refresh);
        // With expand true the stored script goes through AudioRecorder.abbreviateSdRoot,
        // otherwise through AudioRecorder.expandSdRoot.
        if(expand) {
            return AudioRecorder.abbreviateSdRoot(script);
        } else {
            return AudioRecorder.expandSdRoot(script);
        }
    }

    public int getRepeatFactor(Context ctx, boolean refresh) {
        ensureLoaded(ctx, refresh);
        // The result is at least 1, while the field itself keeps its stored value.
        if(repeatFactor <= 1) {
            return 1;
        }
        return repeatFactor;
    }

    public int getCompleted() {
        return completed;
    }

    public String serialize(Context ctx) {
        return serializeState(ctx);
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Only sort mode 40 orders anything; any other mode makes compare return 0 for every pair.
     */
    public static class TaskComparator implements Comparator<TaskObject> {
        private int mode;
        final Collator collator = Collator.getInstance();
        private int direction;

        public TaskComparator(int sortMode, int flow) {
            this.mode = sortMode;
            this.direction = flow;
        }

        @Override
        public int compare(TaskObject task1, TaskObject task2) {
            if(mode == 40) {
                return compareByDeadline(task1, task2);
            } else {
                return 0;
            }
        }

        /**
         * Orders by deadline, then threshold, then title. With direction 22, earlier deadlines
         * come first and, on equal deadlines, higher thresholds come first; any other direction
         * reverses both. Example with direction 22: deadlines 100 and 200 give -1, so the task due
         * at 100 sorts first. Ties on both deadline and threshold go to AppUtils.compareStrings
         * with the collator.
         */
        public int compareByDeadline(TaskObject task1, TaskObject task2) {
            if(task2.getDeadline() == task1.getDeadline()) {
                if(task2.getThreshold() == task1.getThreshold()) {
                    return AppUtils.compareStrings(task1.getTitle(), task2.getTitle(), 11, collator);
                } else {
                    if(direction == 22) {
                        return task2.getThreshold() - task1.getThreshold();
                    } else {
                        return task1.getThreshold() - task2.getThreshold();
                    }
                }
            }
            if(task1.getDeadline() > task2.getDeadline()) {
                return direction == 22 ? 1 : -1;
            }
            return direction == 22 ? -1 : 1;
        }

    }

}
