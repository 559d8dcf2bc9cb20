/*
 * Holds a goal's scheduling and display fields plus a settingsData string of extra options parsed
 * by KeyValueStore. Every getSetting or getSettingString call reloads that string, so reads
 * reflect the current settingsData. The option setters go through saveSettings, which rebuilds the
 * string from a fixed list of known keys, keeping only values that differ from their defaults, and
 * then appends the new value. getRange and formatTimeRange read the ttCond, cycle and step
 * settings to produce a from/to pair and a display text for it.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalSettings {

    private int priority;
    private int repeatCount;
    private String title;
    private int cycles;
    private int step;
    private int sequence;
    private String label;
    private String note;
    private String settingsData;
    private String mode = "N";
    private int active = 1;
    private int pinned = 0;

    /**
     * Looks the goal up in the given database and returns its title, or the literal placeholder
     * text when no goal has that id.
     */
    public static String getGoalName(GoalistDatabase db, int id) {
        ChecklistEntry goal = db.getGoalById(id);
        if (goal == null)
            return "[goal not found]";
        else
            return goal.getTitle();
    }

    public int getSequence() {
        return sequence;

    }

    /**
     * Stores 1 or 0 under ttIND, which then overrides the repeat-count default in isIndependent.
     */
    public void setIndependent(boolean value) {
        setSetting("ttIND", value?1:0);
    }

    public boolean isIndependent() {
        // When never set, the default follows hasRepeat(), so a goal with a positive repeat count
        // counts as independent. saveSettings keeps a stored ttIND as it is.
        return getSetting("ttIND", hasRepeat()) == 1;
    }

    /**
     * Reads key x, defaulting to 1 when the settings string lacks it.
     */
    public int getCount() {
        return getSetting("x", 1);
    }

    public boolean hasStep() {
        return step > 0;
    }

    public void setActive(boolean value) {
        active = value ? 1 : 0;
    }

    /**
     * True only for exactly 1, so any other number stored through setActiveLevel makes this return
     * false.
     */
    public boolean isActive() {
        return active == 1;
    }

    public boolean hasNotificationOffset() {
        return getNotificationOffset() > 0;
    }

    /**
     * Appends a one-entry map {field: stored value} to asMap only when the stored value differs
     * from def, so a key absent from the settings, which reads as def, is dropped. For example, a
     * stored alf of 600 with def 600 is dropped, while 480 is kept.
     */
    public void addIntIfChanged(KeyValueStore settings, List<Map<String,Object>> asMap, String param, String field, int def) {
        if (!field.equals(param)) { // don't add default values or parameter being set
            int v = settings.getInt(field, def);
            Map<String, Object> m = new HashMap<>();
            if (v != def) {
                m.put(field, v);
                asMap.add(m);
            }
        }
    }

    /**
     * String counterpart of addIntIfChanged, reading with getNullableString so that a missing key
     * yields def.
     */
    public void addStringIfChanged(KeyValueStore settings, List<Map<String,Object>> asMap, String param, String field, String def) {
        if (!field.equals(param)) { // don't add default values or parameter being set
            String v = settings.getNullableString(field, def);
            Map<String, Object> m = new HashMap<>();
            if (v != def) {
                m.put(field, v);
                asMap.add(m);
            }
        }
    }

    public void setAlarmEnabled(boolean al) {
        setSetting("al", al ? 1 : 0);
    }

    public void setPinnedValue(int p) {
        pinned = p;
    }

    public void setSettingsData(String s) {
        settingsData = s;
    }

    /**
     * Stores the int as its decimal text, so 5 becomes "5".
     */
    public void setSetting(String param, int v) {
        saveSettings(param, "" + v);
    }
    /**
     * Any key not named in the list below is lost on the next save, because the new string is
     * built only from these keys plus param, which is appended last.
     */
    public void saveSettings(String param, String v) {
        KeyValueStore settings = new KeyValueStore();
        List<Map<String,Object>> asMap = new ArrayList<>();
        // Stored values must be loaded first so the checks below compare them, not blanks, against
        // their defaults.
        settings.load(getSettingsData());
        // keep stored values that differ from their defaults, except the parameter being set
        addIntIfChanged(settings, asMap, param, "x", 1);
        addIntIfChanged(settings, asMap, param, "n", 1);
        addIntIfChanged(settings, asMap, param, "nF", 1);
        addIntIfChanged(settings, asMap, param, "nT", 1);
        addIntIfChanged(settings, asMap, param, "ttCond", 0);
        addIntIfChanged(settings, asMap, param, "ttContLMB", 0);
        addIntIfChanged(settings, asMap, param, "ttContDurLMB", 0);
        addIntIfChanged(settings, asMap, param, "ttDurSumLMB", 0);
        addIntIfChanged(settings, asMap, param, "ttDurN", 1);
        addIntIfChanged(settings, asMap, param, "ttDurNF", 1);
        addIntIfChanged(settings, asMap, param, "ttDurNT", 1);
        addIntIfChanged(settings, asMap, param, "ttOccLMB", 0);
        addIntIfChanged(settings, asMap, param, "ttOccN", 1);
        addIntIfChanged(settings, asMap, param, "ttOccNF", 1);
        addIntIfChanged(settings, asMap, param, "ttOccNT", 1);
        // A stored ttIND is always kept, because its read default depends on the repeat count,
        // which may change later.
        addIntIfChanged(settings, asMap, param, "ttIND", -1);
        addIntIfChanged(settings, asMap, param, "mtCond", 0);
        addIntIfChanged(settings, asMap, param, "mtCondLMB", 0);
        addIntIfChanged(settings, asMap, param, "mtNcontVLMB", 0);
        addIntIfChanged(settings, asMap, param, "mtNcontVN", 1);
        addIntIfChanged(settings, asMap, param, "mtNcontVNF", 1);
        addIntIfChanged(settings, asMap, param, "mtNcontVNT", 1);
        addIntIfChanged(settings, asMap, param, "mtYNv", 0);
        addIntIfChanged(settings, asMap, param, "al", 1);
        addStringIfChanged(settings, asMap, param, "snd", null);
        addStringIfChanged(settings, asMap, param, "alo", "01234567");
        addIntIfChanged(settings, asMap, param, "alf", 600);
        addIntIfChanged(settings, asMap, param, "alt", 1200);
        addIntIfChanged(settings, asMap, param, "anf", 0);

        // The new value goes in as a string even when it came from setSetting. It is added without
        // a default check, so setting a key to its default still stores it.
        Map<String, Object> m = new HashMap<>();
        m.put(param, v);
        asMap.add(m);
        setSettingsData(settings.serializeMapList(asMap));
    }

    public void setAlarmFrom(int tfrom) {
        setSetting("alf", tfrom);
    }

    public void setAllowedDays(String days) {
        saveSettings("alo", days);
    }

    public void setAlarmTo(int tto) {
        setSetting("alt", tto);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRepeatCount(int times) {
        this.repeatCount = times;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setActiveLevel(int active) {
        this.active = active;
    }

    /**
     * Negative offsets are ignored and leave the stored value as it was, while zero is stored.
     */
    public void setNotificationOffset(int offset) {
        if (offset < 0) return;
        setSetting("anf", offset);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned ? 1 : 0;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isPinned() {
        return pinned == 1;
    }
    public void setSound(String sound) {
        saveSettings("snd", sound);
    }

    /**
     * A null source is ignored. settingsData is copied as the same immutable string, so later
     * saves on either object build their own string and don't affect the other.
     */
    public void copyFrom(GoalSettings from) {
        if (from == null) return;
        setRepeatCount(from.getRepeatCount());
        setTitle(from.getTitle());
        setCycles(from.getCycles());
        setStep(from.getStep());
        setSequence(from.getSequence());
        setLabel(from.getLabel());
        setPriority(from.getPriority());
        setNote(from.getNote());
        setSettingsData(from.getSettingsData());
        setMode(from.getMode());
        setActiveLevel(from.getActiveLevel());
        setPinnedValue(from.getPinnedValue());
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    public int getAlarmFrom() {
        return getSetting("alf", 600);
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getAlarmFromMillis() {
        int val = getAlarmFrom();
        // Treats the value as minutes. The long literal keeps the product in long arithmetic, and
        // the default of 600 gives 36,000,000 ms.
        return 60*1000l*val;
    }

    public void setSequence(int seq) {
        sequence = seq;
    }

    public boolean isAlarmEnabled() {
        return getSetting("al", 1) == 1;
    }

    /**
     * Returns null when getRange gives neither bound, a single formatted bound when only one is
     * set, and "from - to" when both are set, each formatted without a plus sign.
     */
    public String formatTimeRange(Context ctx) {
        Map<String, Integer> range = getRange(ctx);
        if (range.get("from") == null && range.get("to") == null) return null;
        else
        if (range.get("from") != null && range.get("to") == null)
            return formatOffset(ctx, range.get("from"), false);
        else
        if (range.get("from") == null && range.get("to") != null)
            return formatOffset(ctx, range.get("to"), false);
        else
            return formatOffset(ctx, range.get("from"), false) + " - " + formatOffset(ctx, range.get("to"), false);
    }

    /**
     * Days are matched as substrings of the alo text, so with alo "135" day 3 is allowed and day 2
     * is not. A blank alo allows no day, and the default "1234567" allows days 1 to 7.
     */
    public boolean isDayAllowed(int dayno) {
        String allowed = getSettingString("alo", "1234567");
        if(AppUtils.isBlank(allowed)) return false;
            else
        return allowed.indexOf(""+dayno) > -1;
    }

    public boolean hasCycles() {
        return cycles > 0;
    }

    public int getPinnedValue() {
        return pinned;
    }

    public boolean isConditionNone() {
        return getSetting("ttCond", 0) == 0;
    }

    public int getAlarmTo() {
        return getSetting("alt", 1200);
    }

    public boolean isConditionDuration() {
        return getSetting("ttCond", 0) == 1;
    }

    public String getSettingsData() {
        return settingsData;
    }

    public boolean isConditionOccurrence() {
        return getSetting("ttCond", 0) == 2;
    }

    /**
     * Parses settingsData afresh on each call and returns def when param is absent.
     */
    public int getSetting(String param, int def) {
        KeyValueStore settings = new KeyValueStore();
        settings.load(getSettingsData());
        return settings.getInt(param, def);
    }

    /**
     * In duration mode the offset is treated as minutes and formatted as a duration of its
     * absolute value, with "-" prefixed for negatives; otherwise the number is converted as it is.
     * A "+" is prefixed only for positive offsets when extra is true, so 15 with extra gives
     * "+15".
     */
    public String formatOffset(Context ctx, int offset, boolean extra) {
        if(isConditionDuration()) {
            String ret = DateTimeUtils.formatDurationFlags(ctx, Math.abs(offset)*60000l, true, true, true, false, false, true, true, false, true, false, null, false);
            if(offset < 0)
                ret = "-" + ret;
            if(offset > 0 && extra)
                return "+" + ret;
            else
                return ret;
        } else
            {
                String ret = AppUtils.toStringDefault(offset);
                if(offset > 0 && extra)
                    return "+" + ret;
                else
                    return ret;
            }
    }

    public String getSettingString(String param, String def) {
        KeyValueStore settings = new KeyValueStore();
        settings.load(getSettingsData());
        return settings.getNullableString(param, def);
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getStep() {
        return step;
    }

    public int getActiveLevel() {
        return active;
    }

    public int getNotificationOffset() {
        return getSetting("anf",0);
    }

    public long getNotificationOffsetMillis() {
        return getSetting("anf", 0)*60000l;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getSound(Context ctx, boolean isAlarm, boolean fullPath) {
        return getSettingString("snd", null);
    }

    /**
     * Returns 1 or 0 instead of a boolean so that isIndependent can use it as the default for
     * ttIND.
     */
    public int hasRepeat() {
        return getRepeatCount()>0?1:0;
    }

    public int getCycles() {
        return cycles;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Cycles take precedence over step. When cycles is positive, the ttCond value picks the key
     * family (duration, none or occurrence), and the matching LMB value of 0 or 1 yields only
     * from, while 2 yields from and to. For example, cycles 3, ttCond 2, ttOccLMB 2, ttOccNF 4 and
     * ttOccNT 6 give from 4 and to 6. Any other LMB or ttCond value, or having neither cycles nor
     * a step, leaves both null.
     */
    public Map<String, Integer> getRange(Context ctx) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        Integer from = null;
        Integer to = null;
        if (hasCycles()) {
            if (isConditionDuration()) {
                int val = getSetting("ttDurSumLMB", 0);
                if(val==0 || val==1) {
                    from = getSetting("ttDurN", 1);
                    to = null;
                } else
                if(val==2) {
                    from = getSetting("ttDurNF", 1);
                    to = getSetting("ttDurNT", 1);
                }
            } else
            if(isConditionNone()) {
                int val = getSetting("ttContLMB", 0);
                if(val==0 || val==1) {
                    from = getSetting("n", 1);
                    to = null;
                }
                else
                if(val==2) {
                    from = getSetting("nF", 1);
                    to = getSetting("nT", 1);
                }
            } else
            if(isConditionOccurrence()) {
                int val = getSetting("ttOccLMB", 0);
                if(val==0 || val==1) {
                    from = getSetting("ttOccN", 1);
                    to = null;
                }
                else
                if(val==2) {
                    from = getSetting("ttOccNF", 1);
                    to = getSetting("ttOccNT", 1);
                }
            }
        }
        else
        if (hasStep()) {
            // With only a step, mtCondLMB selects between n alone and the nF/nT pair, reusing the
            // same keys as the none condition.
            int val = getSetting("mtCondLMB", 0);
            if(val==0 || val==1) {
                from = getSetting("n", 1);
                to = null;
            }
            else
            if(val==2) {
                from = getSetting("nF", 1);
                to = getSetting("nT", 1);
            }
        }
        // Both keys are always put, so callers test for null values rather than missing keys.
        m.put("from", from);
        m.put("to", to);
        return m;
    }

    public int getId() {
        return repeatCount;
    }

    public int getTagId() {
        return cycles;
    }

    public int getInt(String param, int def) {
        return getSetting(param, def);
    }
}
