/*
 * Holds string key/value pairs that are read from, or written as, text of the form
 * "key:value|key:value", and returns them as booleans (stored as "1"/"0"), ints, longs or strings,
 * with defaults. Each load or put call appends to the key and value lists and updates the map.
 * serialize walks the key list in insertion order and looks each value up in the map, so a key put
 * twice is written twice, both times with its latest value. serializeMapList builds the same
 * format from a list of maps and does not touch the store's state.
 */
package com.valtalio.goalist.auxiliary;

import com.valtalio.goalist.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyValueStore {

    /**
     * Keeps insertion order and duplicate keys, and serialize writes its output from this list.
     */
    private List<String> keys = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();
    private Map<String, String> entries = new HashMap<String, String>();

    // Parses "key:value|key:value"; a value may itself contain ':'
    public void load(String str) {
        if (str == null) {
            return;
        }
        String[] elems = str.split("\\|");
        for (String elem : elems) {
            String[] keyAndVal = elem.split(":");
            int length = keyAndVal.length;
            if (length >= 2) {
                keys.add(keyAndVal[0]);
                String val = keyAndVal[1];
                for (int j = 2; j < length; j++) {
                    val += ":" + keyAndVal[j];
                }
                values.add(val);
                entries.put(keyAndVal[0], val);
            }
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            if (entries.containsKey(key)) {
                if (entries.get(key) != null) {
                    // Only "1" and "0" are recognised; any other text falls through to def.
                    if (entries.get(key).equals("1")) {
                        return true;
                    } else if (entries.get(key).equals("0")) {
                        return false;
                    }
                } else {
                    return def;
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }
        return def;
    }

    public int getInt(String key, int def) {
        if (entries.containsKey(key)) {
            try {
                // Text that is not a number, or that is outside the int range, returns def instead
                // of throwing.
                return Integer.valueOf(entries.get(key));
            } catch (Exception e) {
                return def;
            }
        }
        return def;
    }

    public long getLong(String key, long def) {
        if (entries.containsKey(key)) {
            // This call has no catch, unlike getInt, so text that is not a number throws
            // NumberFormatException to the caller.
            return Long.valueOf(entries.get(key));
        }
        return def;
    }

    public String getString(String key) {
        if (entries.containsKey(key)) {
            return entries.get(key);
        }
        // A missing key gives the empty string, not null.
        return "";
    }

    public String getNullableString(String key, String def) {
        if (entries.containsKey(key)) {
            // The literal text "null" counts as null, so a null value written by serialize as
            // "key:null" reads back as null.
            if (entries.get(key) == null || entries.get(key).equals("null")) {
                return null;
            } else {
                return entries.get(key);
            }
        }
        return def;
    }


    public void putInt(String key, int value) {
        keys.add(key);
        values.add(value+"");
        entries.put(key, value+"");
    }

    public void putLong(String key, long value) {
        keys.add(key);
        values.add(value+"");
        entries.put(key, value+"");
    }

    public void putString(String key, String value) {
        keys.add(key);
        values.add(value);
        entries.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        keys.add(key);
        String valueStr = value ? "1" : "0";
        values.add(valueStr);
        entries.put(key, valueStr);
    }

    /**
     * Joins the pairs with '|', adding the separator before every pair except the first; keys a=1
     * and b=0 produce "a:1|b:0".
     */
    public String serialize(String name) {
        List<String> keyValPairs = new ArrayList<String>();
        for (String key : keys) {
            keyValPairs.add(key + ":" + entries.get(key));
        }
        String result = "";
        for (int i = 0; i < keyValPairs.size(); i++) {
            if (i == 0) {
                result = result + keyValPairs.get(i);
            } else {
                result = result + "|" + keyValPairs.get(i);
            }
        }
        return result;
    }

    public String serializeMapList(List<Map<String, Object>> listMap) {
        List<String> keyValPairs = new ArrayList<String>();
        for (Map<String, Object> map : listMap) {
            // Only the first key in each map's iteration order is written, and a null value is
            // written as an empty string.
            Object[] keys = map.keySet().toArray();
            Object values = map.get(keys[0]);
            String stringVal;
            if (values == null) {
                stringVal = "";
            } else {
                stringVal = values.toString();
            }
            keyValPairs.add(keys[0] + ":" + stringVal);
        }
        String result = "";
        for (int i = 0; i < keyValPairs.size(); i++) {
            if (i == 0) {
                result = result + keyValPairs.get(i);
            } else {
                result = result + "|" + keyValPairs.get(i);
            }
        }
        return result;
    }
}
