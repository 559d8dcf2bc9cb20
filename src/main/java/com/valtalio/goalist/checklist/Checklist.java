/*
 * Holds a titled checklist of text items with done flags and converts it to and from "/"-separated
 * strings. Item values are stored as URL-encoded text (encode with code 10, read back by
 * parseItems), while progress is kept as a state string: the checklist id followed by one done
 * code per item (encode with code 20, read by applyEncodedState). The static helpers load a
 * checklist from GoalistDatabase, lay a state string over it and report completion or counts.
 * Items must be in place before a state is applied, because codes are matched to items by
 * position.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Checklist {
    private int position;
    private String title;
    private int checklistId;
    /**
     * Order matters: the i-th done code of a state string is applied to the i-th item in this
     * list.
     */
    private ArrayList<Item> items = new ArrayList<>();

    /**
     * Non-static inner class, so each Item belongs to a Checklist instance. An item with a blank
     * value is left out of every encoding.
     */
    public class Item {
        private String value;
        private boolean done;

        public Item() {

        }

        /**
         * Only exactly "1" marks the item done, and any other integer clears the flag. Text that
         * is not a number is logged and leaves the flag as it was.
         */
        public void setDoneFromString(String doneStr) {
            try {
                Integer val = Integer.valueOf(doneStr);
                setDone(val == 1);
            } catch (Exception ex) {
                AppUtils.logError("e", "Error", ex);
            }
        }

        /**
         * Reverses getEncodedValue. If UTF-8 were unsupported, the raw text is kept instead.
         */
        public void setValueEncoded(String valStr) {
            try {
                this.value = URLDecoder.decode(valStr, "UTF-8");
                return;
            } catch (UnsupportedEncodingException ex) {
                AppUtils.logError("e", "Error", ex);
                this.value = valStr;
            }
        }

        /**
         * Returns null for a blank value so that encode skips the item; otherwise returns "1" or
         * "0".
         */
        public String getDoneCode() {
            if (AppUtils.isBlank(this.value)) {
                return null;
            }
            return "" + (this.done ? 1 : 0);
        }

        /**
         * URL-encoding turns any "/" inside the text into %2F, so the joined string can later be
         * split on "/" by parseItems without cutting a value apart. Returns null for a blank
         * value.
         */
        public String getEncodedValue() {
            if (AppUtils.isBlank(this.value)) {
                return null;
            }
            try {
                return URLEncoder.encode(this.value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                AppUtils.logError("e", "Error", ex);
                return this.value;
            }
        }

        public String getValue() {
            return value;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Loads the stored checklist for checklistId, applies fullState and reports whether every item
     * is done. Returns false when the database is unavailable or no checklist is found. The id at
     * the front of fullState is parsed but not compared with checklistId, and a checklist with no
     * items counts as complete.
     */
    public static boolean isCompleteFromCode(Context con, int checklistId, String fullState) {
        GoalistDatabase dbMgr = GoalistDatabase.getInstance(con);
        if (dbMgr == null || !dbMgr.isDatabaseOpen()) {
            return false;
        }
        Checklist checklist = dbMgr.getChecklistById(checklistId);
        if (checklist == null) {
            AppUtils.logWithTag("e", "Got null checklist for ID=" + checklistId);
            return false;
        }
        checklist.applyEncodedState(fullState);
        return checklist.isAllDone();
    }

    /**
     * Returns {done, notDone}. For example, state "3/1/0/1" on three items gives {2, 1}. The
     * result stays {0, 0} when the database is closed or the checklist is missing.
     */
    public static int[] countItemsByState(Context con, int checklistId, String fullState) {
        int[] counts = {0, 0};
        GoalistDatabase dbMgr = GoalistDatabase.getInstance(con);
        if (dbMgr != null && dbMgr.isDatabaseOpen()) {
            Checklist checklist = dbMgr.getChecklistById(checklistId);
            if (checklist == null) {
                AppUtils.logWithTag("e", "Got null checklist for ID=" + checklistId);
                return counts;
            }
            checklist.applyEncodedState(fullState);
            for (Item item : checklist.getItems()) {
                if (item.isDone()) {
                    counts[0] = counts[0] + 1;
                } else {
                    counts[1] = counts[1] + 1;
                }
            }
        }
        return counts;
    }

    /**
     * Recreates the list if it has become null, then appends. The value is stored as given,
     * without URL-decoding.
     */
    public void addItem(String val, boolean done) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        Item item = new Item();
        item.setValue(val);
        item.setDone(done);
        this.items.add(item);
    }

    /**
     * A fresh Checklist has no items, so applyEncodedState leaves its loop at once and only the
     * leading id is parsed. Returns -1 for blank or non-numeric input.
     */
    public static int parseChecklistId(String fullCode) {
        return new Checklist().applyEncodedState(fullCode);
    }

    /**
     * Also true for an empty list.
     */
    public boolean isAllDone() {
        for (Item item : getItems()) {
            if (!item.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param fullState  <checklistId>/x/x/x/x/x...
     * @return checklist ID
     */

    public int applyEncodedState(String fullState) {
        String errText;
        if (!AppUtils.isBlank(fullState)) {
            String[] parts = fullState.split("\\/");
            // Part i (counting from 1) sets item i-1. For example, "7/1/0/1" on two items marks
            // the first done and the second not done, ignores the third code and returns 7. If
            // there are fewer codes than items, the remaining items keep their flags.
            for (int i = 1; i < parts.length; i++) {
                // Stops at the first code that has no matching item.
                if (this.items != null && this.items.size() >= i) {
                    this.items.get(i - 1).setDoneFromString(parts[i]);
                } else {
                    break;
                }
            }
            try {
                // The id is parsed even when some done codes were invalid. A non-numeric id falls
                // through to the log and the -1 result.
                return Integer.valueOf(parts[0]);
            } catch (Exception exc) {
                errText = "Failed to convert to checklist ID: " + parts[0];
            }
        } else {
            errText = "checklistEncoded empty";
        }
        AppUtils.logWithTag("e", errText);
        return -1;
    }

    /**
     * Replaces all items with one item per "/" segment, each URL-decoded. Every new item starts as
     * not done, so any state string must be applied afterwards.
     */
    public void parseItems(String s) {
        this.items = new ArrayList<>();
        for (String val : s.split("\\/")) {
            Item item = new Item();
            item.setValueEncoded(val);
            this.items.add(item);
        }
    }

    /**
     * Never returns null, so callers can iterate without a check.
     */
    public ArrayList<Item> getItems() {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        return this.items;
    }

    /**
     * Code 10 joins URL-encoded values, any other code joins done codes, and code 20 also puts the
     * checklist id in front. Items with blank values are skipped in both modes. For example, with
     * items "a b" (done) and "c" (not done) and id 5, code 10 gives "a+b/c" and code 20 gives
     * "5/1/0".
     */
    public String encode(int code) {
        if (this.items == null) {
            AppUtils.logWithTag("w", "elems is null, returning null");
            return null;
        } else if (this.items.size() == 0) {
            AppUtils.logWithTag("w", "size==0, returning empty");
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            if (code == 20) {
                int id = getChecklistId();
                builder.append(id + "/");
            }
            // A separator is added only between written values, so skipped items leave no empty
            // segments.
            boolean prevAdded = false;
            for (Item item : this.items) {
                String val = code == 10 ? item.getEncodedValue() : item.getDoneCode();
                if (!AppUtils.isBlank(val)) {
                    if (prevAdded) {
                        builder.append("/");
                    }
                    builder.append(val);
                    prevAdded = true;
                }
            }
            // When nothing was written the result is "", even for code 20, so the id prefix is
            // dropped as well.
            return prevAdded ? builder.toString() : "";
        }
    }

    public String getEncoded(int code) {
        return encode(code);
    }

    public int getChecklistId() {
        return checklistId;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public void setChecklistId(int checklistId) {
        this.checklistId = checklistId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
