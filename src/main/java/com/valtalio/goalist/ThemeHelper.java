/*
 * Builds a lookup of color resource ids for tagged items and applies them to Android views. A
 * single shared instance comes from getInstance, and its constructor builds colorMap once. In
 * colorMap, each of 25 color group names maps to the states "selected", "deselected" and "done",
 * and each state maps string keys to resource ids; some of those ids come from an IconSet built
 * for the palette size. The ordering helpers sort group names by the "position" stored under
 * "selected", and the apply and animate methods look up a group and state and set view backgrounds
 * from it. An unknown group or state, or a key the state lacks, yields null and fails when
 * unboxed; only applyState, applyColorCode and applyInnerColor catch that.
 */
package com.valtalio.goalist;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private, so instances come only from getInstance. All state lives in the
 * public fields below, which callers can also read or replace directly.
 */
public class ThemeHelper {
    /**
     * Shared instance returned by getInstance. It is replaced, not updated, when a different
     * palette size is requested, so any reference to an older instance keeps that instance's
     * resolver and colorMap.
     */
    private static ThemeHelper instance;
    /**
     * Source of the tag-name and item-content resource ids. It must be set before buildPalette
     * runs, because selectedColors and deselectedColors read it.
     */
    public IconSet resolver;
    /**
     * Maps group name, then state, then key, to a resource id, or to a sort index for "position".
     * The empty map it starts with is replaced in the constructor.
     */
    public Map<String, Map<String, Map<String, Integer>>> colorMap = new HashMap<>();
    /**
     * Static, so it holds the size of the most recently built instance, and getInstance compares
     * each request against it. It is 10 before any instance exists.
     */
    public static int paletteSize = 10;
    /**
     * The order of steps matters: paletteSize is written first, then resolver is built, and only
     * then does buildPalette run, because the palette methods call resolver.
     */
    private ThemeHelper(Context c, int palette_size) {
        paletteSize = palette_size;
        // The resolver is the only place an instance's palette size takes effect, since
        // buildPalette does not read paletteSize itself.
        resolver = IconSet.forTheme(c, paletteSize);
        colorMap = buildPalette();
    }
    /**
     * Returns the shared instance, building it on the first call and rebuilding it whenever
     * palette_size differs from the last built size. For example, calls with 10, 10 and 12 build
     * twice. The second call returns the first instance and ignores its Context; the third builds
     * a fresh instance with paletteSize 12.
     */
    public static ThemeHelper getInstance(Context c, int palette_size) {
        if (instance == null) {
            instance = new ThemeHelper(c, palette_size);
        } else {
            // Compared against the static field, which the constructor has already set to the
            // current instance's size.
            if (palette_size != paletteSize) {
                instance = new ThemeHelper(c, palette_size);
            }
        }
        return instance;
    }

    /**
     * Returns the state map for one group, or null for an unknown name. The returned map is the
     * one stored in colorMap, so any change to it shows up in later apply calls.
     */
    public Map<String, Map<String, Integer>> getColorMap(String key) {
        return colorMap.get(key);
    }

    /**
     * Lists group names in ascending "position" order by storing them in a SparseArray keyed by
     * that number. With the positions buildPalette assigns, the result is yellow, gold, orange and
     * so on through transparent, 25 names in all.
     */
    public List<String> getOrderedKeys() {
        SparseArray<String> positions = new SparseArray<String>();
        List<String> orderedList = new ArrayList<>();

        // Every group must have a "selected" state that holds "position", or this line throws. If
        // two groups shared a position, only the one visited last in HashMap order would remain.
        for (String f_key : colorMap.keySet()) {
            positions.put(colorMap.get(f_key).get("selected").get("position"), f_key);
        }

        // positions.get(i) looks up by key, not by index. This relies on positions running from 0
        // to size minus 1 with no gaps, as buildPalette assigns 0 to 24 for 25 groups.
        for (int i = 0; i < positions.size(); i++) {
            orderedList.add(positions.get(i));
        }

        return orderedList;
    }

    /**
     * Builds a new map of all 25 groups on each call, and every group follows one pattern.
     * "selected" holds the IconSet selected ids plus position, color_code (the group's color) and
     * category_bg (grey_medium). "deselected" holds the IconSet deselected ids plus color_code and
     * category_bg, both set to the group's color. "done" holds only the deselected IconSet ids,
     * with no color_code, category_bg or position. A new group needs the next unused position so
     * that getOrderedKeys still lists every group.
     */
    public Map<String, Map<String, Map<String, Integer>>> buildPalette() {
        Map<String, Map<String, Map<String, Integer>>> _colorMap = new HashMap<String, Map<String, Map<String, Integer>>>();

        /** yellow */
        Map selected0 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected0 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done0 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map yellow_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        // selectedColors returns a new map on each call, so the puts below change only this
        // group's entry.
        selected0 = selectedColors();
        // Sort index read by getOrderedKeys. It is stored only under "selected".
        selected0.put("position", 0);
        selected0.put("color_code", R.color.task_tag_yellow);
        // Every group's selected category background is grey_medium. animateCategoryBackground
        // shows it briefly before restoring the deselected one.
        selected0.put("category_bg", R.color.grey_medium);
        yellow_dark.put("selected", selected0);

        deselected0 = deselectedColors();
        deselected0.put("color_code", R.color.task_tag_yellow);
        // When deselected, the category background is the group's own color, the same id as
        // color_code.
        deselected0.put("category_bg", R.color.task_tag_yellow);
        yellow_dark.put("deselected", deselected0);

        // Done gets the deselected IconSet ids but none of the puts above, so every lookup of
        // color_code or category_bg under "done" finds null. Only applyStyle, which reads
        // tag_name_color, works for all three states.
        done0 = doneColors();
        yellow_dark.put("done", done0);

        // The keys are plain color names; these are the strings callers pass as color_group,
        // tag_color_name and the like.
        _colorMap.put("yellow", yellow_dark);

        /** gold */
        Map selected1 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected1 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done1 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map gold_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected1 = selectedColors();
        selected1.put("position", 1);
        selected1.put("color_code", R.color.task_tag_gold);
        selected1.put("category_bg", R.color.grey_medium);
        gold_dark.put("selected", selected1);

        deselected1 = deselectedColors();
        deselected1.put("color_code", R.color.task_tag_gold);
        deselected1.put("category_bg", R.color.task_tag_gold);
        gold_dark.put("deselected", deselected1);

        done1 = doneColors();
        gold_dark.put("done", done1);

        _colorMap.put("gold", gold_dark);

        /** orange */
        Map selected2 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected2 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done2 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map orange_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected2 = selectedColors();
        selected2.put("position", 2);
        selected2.put("color_code", R.color.task_tag_orange);
        selected2.put("category_bg", R.color.grey_medium);
        orange_dark.put("selected", selected2);

        deselected2 = deselectedColors();
        deselected2.put("color_code", R.color.task_tag_orange);
        deselected2.put("category_bg", R.color.task_tag_orange);
        orange_dark.put("deselected", deselected2);

        done2 = doneColors();
        orange_dark.put("done", done2);

        _colorMap.put("orange", orange_dark);

        /** red */
        Map selected3 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected3 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done3 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map red_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected3 = selectedColors();
        selected3.put("position", 3);
        selected3.put("color_code", R.color.task_tag_red);
        selected3.put("category_bg", R.color.grey_medium);
        red_dark.put("selected", selected3);

        deselected3 = deselectedColors();
        deselected3.put("color_code", R.color.task_tag_red);
        deselected3.put("category_bg", R.color.task_tag_red);
        red_dark.put("deselected", deselected3);

        done3 = doneColors();
        red_dark.put("done", done3);

        _colorMap.put("red", red_dark);

        /** brightred */
        Map selected4 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected4 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done4 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map brightred_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected4 = selectedColors();
        selected4.put("position", 4);
        selected4.put("color_code", R.color.task_tag_brightred);
        selected4.put("category_bg", R.color.grey_medium);
        brightred_dark.put("selected", selected4);

        deselected4 = deselectedColors();
        deselected4.put("color_code", R.color.task_tag_brightred);
        deselected4.put("category_bg", R.color.task_tag_brightred);
        brightred_dark.put("deselected", deselected4);

        done4 = doneColors();
        brightred_dark.put("done", done4);

        _colorMap.put("brightred", brightred_dark);

        /** magenta */
        Map selected5 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected5 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done5 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map magenta_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected5 = selectedColors();
        selected5.put("position", 5);
        selected5.put("color_code", R.color.task_tag_magenta);
        selected5.put("category_bg", R.color.grey_medium);
        magenta_dark.put("selected", selected5);

        deselected5 = deselectedColors();
        deselected5.put("color_code", R.color.task_tag_magenta);
        deselected5.put("category_bg", R.color.task_tag_magenta);
        magenta_dark.put("deselected", deselected5);

        done5 = doneColors();
        magenta_dark.put("done", done5);

        _colorMap.put("magenta", magenta_dark);

        /** pink */
        Map selected6 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected6 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done6 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map pink_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected6 = selectedColors();
        selected6.put("position", 6);
        selected6.put("color_code", R.color.task_tag_pink);
        selected6.put("category_bg", R.color.grey_medium);
        pink_dark.put("selected", selected6);

        deselected6 = deselectedColors();
        deselected6.put("color_code", R.color.task_tag_pink);
        deselected6.put("category_bg", R.color.task_tag_pink);
        pink_dark.put("deselected", deselected6);

        done6 = doneColors();
        pink_dark.put("done", done6);

        _colorMap.put("pink", pink_dark);

        /** darkmagenta */
        Map selected7 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected7 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done7 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map darkmagenta_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected7 = selectedColors();
        selected7.put("position", 7);
        selected7.put("color_code", R.color.task_tag_darkmagenta);
        selected7.put("category_bg", R.color.grey_medium);
        darkmagenta_dark.put("selected", selected7);

        deselected7 = deselectedColors();
        deselected7.put("color_code", R.color.task_tag_darkmagenta);
        deselected7.put("category_bg", R.color.task_tag_darkmagenta);
        darkmagenta_dark.put("deselected", deselected7);

        done7 = doneColors();
        darkmagenta_dark.put("done", done7);

        _colorMap.put("darkmagenta", darkmagenta_dark);

        /** purple */
        Map selected8 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected8 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done8 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map purple_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected8 = selectedColors();
        selected8.put("position", 8);
        selected8.put("color_code", R.color.task_tag_purple);
        selected8.put("category_bg", R.color.grey_medium);
        purple_dark.put("selected", selected8);

        deselected8 = deselectedColors();
        deselected8.put("color_code", R.color.task_tag_purple);
        deselected8.put("category_bg", R.color.task_tag_purple);
        purple_dark.put("deselected", deselected8);

        done8 = doneColors();
        purple_dark.put("done", done8);

        _colorMap.put("purple", purple_dark);

        /** indigo */
        Map selected9 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected9 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done9 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map indigo_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected9 = selectedColors();
        selected9.put("position", 9);
        selected9.put("color_code", R.color.task_tag_indigo);
        selected9.put("category_bg", R.color.grey_medium);
        indigo_dark.put("selected", selected9);

        deselected9 = deselectedColors();
        deselected9.put("color_code", R.color.task_tag_indigo);
        deselected9.put("category_bg", R.color.task_tag_indigo);
        indigo_dark.put("deselected", deselected9);

        done9 = doneColors();
        indigo_dark.put("done", done9);

        _colorMap.put("indigo", indigo_dark);

        /** turquoise */
        Map selected10 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected10 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done10 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map turquoise_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected10 = selectedColors();
        selected10.put("position", 10);
        selected10.put("color_code", R.color.task_tag_turquoise);
        selected10.put("category_bg", R.color.grey_medium);
        turquoise_dark.put("selected", selected10);

        deselected10 = deselectedColors();
        deselected10.put("color_code", R.color.task_tag_turquoise);
        deselected10.put("category_bg", R.color.task_tag_turquoise);
        turquoise_dark.put("deselected", deselected10);

        done10 = doneColors();
        turquoise_dark.put("done", done10);

        _colorMap.put("turquoise", turquoise_dark);

        /** blue */
        Map selected11 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected11 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done11 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map blue_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected11 = selectedColors();
        selected11.put("position", 11);
        selected11.put("color_code", R.color.task_tag_blue);
        selected11.put("category_bg", R.color.grey_medium);
        blue_dark.put("selected", selected11);

        deselected11 = deselectedColors();
        deselected11.put("color_code", R.color.task_tag_blue);
        deselected11.put("category_bg", R.color.task_tag_blue);
        blue_dark.put("deselected", deselected11);

        done11 = doneColors();
        blue_dark.put("done", done11);

        _colorMap.put("blue", blue_dark);

        /** bluegrey */
        Map selected12 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected12 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done12 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map bluegrey_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected12 = selectedColors();
        selected12.put("position", 12);
        selected12.put("color_code", R.color.task_tag_bluegrey);
        selected12.put("category_bg", R.color.grey_medium);
        bluegrey_dark.put("selected", selected12);

        deselected12 = deselectedColors();
        deselected12.put("color_code", R.color.task_tag_bluegrey);
        deselected12.put("category_bg", R.color.task_tag_bluegrey);
        bluegrey_dark.put("deselected", deselected12);

        done12 = doneColors();
        bluegrey_dark.put("done", done12);

        _colorMap.put("bluegrey", bluegrey_dark);

        /** darkblue */
        Map selected13 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected13 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done13 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map darkblue_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected13 = selectedColors();
        selected13.put("position", 13);
        selected13.put("color_code", R.color.task_tag_darkblue);
        selected13.put("category_bg", R.color.grey_medium);
        darkblue_dark.put("selected", selected13);

        deselected13 = deselectedColors();
        deselected13.put("color_code", R.color.task_tag_darkblue);
        deselected13.put("category_bg", R.color.task_tag_darkblue);
        darkblue_dark.put("deselected", deselected13);

        done13 = doneColors();
        darkblue_dark.put("done", done13);

        _colorMap.put("darkblue", darkblue_dark);

        /** lime */
        Map selected14 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected14 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done14 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map lime_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected14 = selectedColors();
        selected14.put("position", 14);
        selected14.put("color_code", R.color.task_tag_lime);
        selected14.put("category_bg", R.color.grey_medium);
        lime_dark.put("selected", selected14);

        deselected14 = deselectedColors();
        deselected14.put("color_code", R.color.task_tag_lime);
        deselected14.put("category_bg", R.color.task_tag_lime);
        lime_dark.put("deselected", deselected14);

        done14 = doneColors();
        lime_dark.put("done", done14);

        _colorMap.put("lime", lime_dark);

        /** brightgreen */
        Map selected15 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected15 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done15 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map brightgreen_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected15 = selectedColors();
        selected15.put("position", 15);
        selected15.put("color_code", R.color.task_tag_brightgreen);
        selected15.put("category_bg", R.color.grey_medium);
        brightgreen_dark.put("selected", selected15);

        deselected15 = deselectedColors();
        deselected15.put("color_code", R.color.task_tag_brightgreen);
        deselected15.put("category_bg", R.color.task_tag_brightgreen);
        brightgreen_dark.put("deselected", deselected15);

        done15 = doneColors();
        brightgreen_dark.put("done", done15);

        _colorMap.put("brightgreen", brightgreen_dark);

        /** green */
        Map selected16 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected16 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done16 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map green_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected16 = selectedColors();
        selected16.put("position", 16);
        selected16.put("color_code", R.color.task_tag_green);
        selected16.put("category_bg", R.color.grey_medium);
        green_dark.put("selected", selected16);

        deselected16 = deselectedColors();
        deselected16.put("color_code", R.color.task_tag_green);
        deselected16.put("category_bg", R.color.task_tag_green);
        green_dark.put("deselected", deselected16);

        done16 = doneColors();
        green_dark.put("done", done16);

        _colorMap.put("green", green_dark);

        /** olive */
        Map selected17 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected17 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done17 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map olive_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected17 = selectedColors();
        selected17.put("position", 17);
        selected17.put("color_code", R.color.task_tag_olive);
        selected17.put("category_bg", R.color.grey_medium);
        olive_dark.put("selected", selected17);

        deselected17 = deselectedColors();
        deselected17.put("color_code", R.color.task_tag_olive);
        deselected17.put("category_bg", R.color.task_tag_olive);
        olive_dark.put("deselected", deselected17);

        done17 = doneColors();
        olive_dark.put("done", done17);

        _colorMap.put("olive", olive_dark);

        /** darkolive */
        Map selected18 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected18 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done18 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map darkolive_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected18 = selectedColors();
        selected18.put("position", 18);
        selected18.put("color_code", R.color.task_tag_darkolive);
        selected18.put("category_bg", R.color.grey_medium);
        darkolive_dark.put("selected", selected18);

        deselected18 = deselectedColors();
        deselected18.put("color_code", R.color.task_tag_darkolive);
        deselected18.put("category_bg", R.color.task_tag_darkolive);
        darkolive_dark.put("deselected", deselected18);

        done18 = doneColors();
        darkolive_dark.put("done", done18);

        _colorMap.put("darkolive", darkolive_dark);

        /** darkestolive */
        Map selected19 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected19 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done19 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map darkestolive_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected19 = selectedColors();
        selected19.put("position", 19);
        selected19.put("color_code", R.color.task_tag_darkestolive);
        selected19.put("category_bg", R.color.grey_medium);
        darkestolive_dark.put("selected", selected19);

        deselected19 = deselectedColors();
        deselected19.put("color_code", R.color.task_tag_darkestolive);
        deselected19.put("category_bg", R.color.task_tag_darkestolive);
        darkestolive_dark.put("deselected", deselected19);

        done19 = doneColors();
        darkestolive_dark.put("done", done19);

        _colorMap.put("darkestolive", darkestolive_dark);

        /** brown */
        Map selected20 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected20 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done20 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map brown_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected20 = selectedColors();
        selected20.put("position", 20);
        selected20.put("color_code", R.color.task_tag_brown);
        selected20.put("category_bg", R.color.grey_medium);
        brown_dark.put("selected", selected20);

        deselected20 = deselectedColors();
        deselected20.put("color_code", R.color.task_tag_brown);
        deselected20.put("category_bg", R.color.task_tag_brown);
        brown_dark.put("deselected", deselected20);

        done20 = doneColors();
        brown_dark.put("done", done20);

        _colorMap.put("brown", brown_dark);

        /** grey */
        Map selected21 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected21 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done21 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map grey_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected21 = selectedColors();
        selected21.put("position", 21);
        selected21.put("color_code", R.color.task_tag_grey);
        selected21.put("category_bg", R.color.grey_medium);
        grey_dark.put("selected", selected21);

        deselected21 = deselectedColors();
        deselected21.put("color_code", R.color.task_tag_grey);
        deselected21.put("category_bg", R.color.task_tag_grey);
        grey_dark.put("deselected", deselected21);

        done21 = doneColors();
        grey_dark.put("done", done21);

        _colorMap.put("grey", grey_dark);

        /** black */
        Map selected22 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected22 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done22 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map black_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected22 = selectedColors();
        selected22.put("position", 22);
        // Black, white and transparent use general color resources rather than task_tag ones, but
        // are otherwise built the same way.
        selected22.put("color_code", R.color.black);
        selected22.put("category_bg", R.color.grey_medium);
        black_dark.put("selected", selected22);

        deselected22 = deselectedColors();
        deselected22.put("color_code", R.color.black);
        deselected22.put("category_bg", R.color.black);
        black_dark.put("deselected", deselected22);

        done22 = doneColors();
        black_dark.put("done", done22);

        _colorMap.put("black", black_dark);

        /** white */
        Map selected23 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected23 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done23 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map white_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected23 = selectedColors();
        selected23.put("position", 23);
        selected23.put("color_code", R.color.white);
        selected23.put("category_bg", R.color.grey_medium);
        white_dark.put("selected", selected23);

        deselected23 = deselectedColors();
        deselected23.put("color_code", R.color.white);
        deselected23.put("category_bg", R.color.white);
        white_dark.put("deselected", deselected23);

        done23 = doneColors();
        white_dark.put("done", done23);

        _colorMap.put("white", white_dark);

        /** transparent */
        Map selected24 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map deselected24 = new HashMap<String, Map<String, Map<String, Integer>>>();
        Map done24 = new HashMap<String, Map<String, Map<String, Integer>>>();

        Map transparent_dark = new HashMap<String, Map<String, Map<String, Integer>>>();

        selected24 = selectedColors();
        // Transparent takes position 24, the highest, so it comes last in getOrderedKeys.
        selected24.put("position", 24);
        selected24.put("color_code", R.color.transparent);
        selected24.put("category_bg", R.color.grey_medium);
        transparent_dark.put("selected", selected24);

        deselected24 = deselectedColors();
        deselected24.put("color_code", R.color.transparent);
        deselected24.put("category_bg", R.color.transparent);
        transparent_dark.put("deselected", deselected24);

        done24 = doneColors();
        transparent_dark.put("done", done24);

        _colorMap.put("transparent", transparent_dark);

        // The constructor stores this result as colorMap. Calling buildPalette again from outside
        // returns a separate map and leaves colorMap unchanged.
        return _colorMap;
    }

    /**
     * Tag-name and item-content resources for the selected state, resolved through IconSet;
     * each call returns a new map that buildPalette then extends.
     */
    public Map<String, Integer> selectedColors() {
        Map c = new HashMap<String, Integer>();
        // getIcon results are autoboxed into the map. These two keys are the only ones that all
        // three states share.
        c.put("tag_name_color", resolver.getIcon(IconSet.TAG_NAME_SELECTED));
        c.put("day_list_item_content", resolver.getIcon(IconSet.ITEM_CONTENT_SELECTED));
        return c;
    }

    /**
     * Counterpart of selectedColors that uses the deselected IconSet constants. Through
     * doneColors, it also supplies the whole content of every "done" state.
     */
    public Map<String, Integer> deselectedColors() {
        Map c = new HashMap<String, Integer>();
        c.put("tag_name_color", resolver.getIcon(IconSet.TAG_NAME_DESELECTED));
        c.put("day_list_item_content", resolver.getIcon(IconSet.ITEM_CONTENT_DESELECTED));
        return c;
    }

    /**
     * Delegates to deselectedColors, so done items match deselected ones in tag name and item
     * content. Each call still returns a separate map.
     */
    public Map<String, Integer> doneColors() {
        Map c = new HashMap<String, Integer>();
        c = deselectedColors();
        return c;
    }

    /**
     * Returns a new list with the same names in the same order as getOrderedKeys, so a caller can
     * change it without affecting another call's result.
     */
    public List<String> getOrderedKeyList() {
        List<String> oks = getOrderedKeys();
        List<String> ok = new ArrayList<>();
        for (int cs = 0; cs < oks.size(); cs++) {
            ok.add(oks.get(cs));
        }
        return ok;
    }

    /**
     * Sets v's background to the group's category_bg: grey_medium for "selected", or the group's
     * own color for "deselected". Nothing is caught here, and "done" has no category_bg, so that
     * state throws NullPointerException when the null is unboxed.
     */
    public void setCategoryBackground(View v, String color_group, String state) {
        v.setBackgroundResource(colorMap.get(color_group).get(state).get("category_bg"));
    }

    /**
     * Same lookup as setCategoryBackground but reads color_code, which is the group's color in
     * both the selected and deselected states. "done" or an unknown group throws.
     */
    public void applyColor(View v, String color_group, String state) {
        v.setBackgroundResource(colorMap.get(color_group).get(state).get("color_code"));
    }

    /**
     * Colors a list row: the cc_left and cc_right children get color_code, and the content child
     * gets day_list_item_content. Any failure, including a missing child view or a null id, is
     * logged and swallowed, and children already set keep their new color. For "done", color_code
     * is null, so the first cast fails and no child is changed.
     */
    public void applyState(Context context, View v, final String state, final String tag_color_name, final String position) {
        if (v == null) return; // nothing to color
        try {
            Map colors = colorMap.get(tag_color_name).get(state);
            // The cast unboxes an Integer taken from a raw Map; a null there throws
            // NullPointerException.
            v.findViewById(R.id.cc_left).setBackgroundResource((int) colors.get("color_code"));
            v.findViewById(R.id.cc_right).setBackgroundResource((int) colors.get("color_code"));
            v.findViewById(R.id.content).setBackgroundResource((int) colors.get("day_list_item_content"));
        } catch (Exception e) {
            // After logging, the method returns normally, so callers get no sign that the row kept
            // its old colors.
            AppUtils.logThrowable(e);
        }
    }

    /**
     * Delegates with an empty position.
     */
    public void applyState(Context context, View v, final String state, final String tag_color_name) {
        applyState(context, v, state, tag_color_name, "");
    }

    /**
     * Reads tag_name_color, which all three states hold, so "done" works here. Nothing is caught,
     * so an unknown group or a view without a tag_color child throws to the caller.
     */
    public void applyStyle(Context context, View v, final String state, final String tag_color_code) {
        Map colors = colorMap.get(tag_color_code).get(state);
        v.findViewById(R.id.tag_color).setBackgroundResource((int) colors.get("tag_name_color"));
    }

    /**
     * Nothing is caught here, unlike applyState. The "done" state has no color_code, so the
     * int cast throws NullPointerException, as does an unknown tag_color_code.
     */
    public void applyValueCardColor(View v, final String tag_color_code, final String state) {
        Map colors = colorMap.get(tag_color_code).get(state);
        v.findViewById(R.id.value_card_color_code).setBackgroundResource((int) colors.get("color_code"));
    }

    /**
     * Same lookup and target view, value_card_color_code, as applyValueCardColor, with context
     * added in front. The same failures reach the caller.
     */
    public void applyColorState(Context context, View v, final String tag_color_code, final String state) {
        Map colors = colorMap.get(tag_color_code).get(state);
        v.findViewById(R.id.value_card_color_code).setBackgroundResource((int) colors.get("color_code"));
    }

    /**
     * Sets project_item_color_code from color_code. As with the value card methods, "done" or an
     * unknown group throws NullPointerException to the caller.
     */
    public void applyProjectColor(View v, final String project_color_code, final String state) {
        Map colors = colorMap.get(project_color_code).get(state);
        v.findViewById(R.id.project_item_color_code).setBackgroundResource((int) colors.get("color_code"));
    }

    /**
     * Sets v's own background to color_code. Failures, including "done" and unknown groups, are
     * printed with printStackTrace instead of being logged through AppUtils.
     */
    public void applyColorCode(Context context, View v, final String state, final String tag_color_name) {
        try {
            Map colors = colorMap.get(tag_color_name).get(state);
            v.setBackgroundResource((int) colors.get("color_code"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position argument is used as the group key into colorMap, so it must be a group name
     * such as "red", not a number. Failures, including "done", are reported through
     * AppUtils.logMessage and not rethrown.
     */
    public void applyInnerColor(Context context, View v, final String state, final String position) {
        try {
            Map colors = colorMap.get(position).get(state);
            v.findViewById(R.id.inner).setBackgroundResource((int) colors.get("color_code"));
        } catch (Exception e) {
            AppUtils.logMessage(context, "e", "Error", e);
        }
    }

    /**
     * Briefly shows a category background: grey_medium at once, then the group's deselected color
     * 100 milliseconds later, both on the thread of wait_handler's Looper. Both state maps are
     * read before anything is posted, so an unknown tag_color_name throws here and nothing is
     * queued.
     */
    public void animateCategoryBackground(Handler wait_handler, View v, final String tag_color_name) {
        final Map c = colorMap.get(tag_color_name).get("selected");
        final Map dc = colorMap.get(tag_color_name).get("deselected");

        // post queues this runnable ahead of the delayed one, so the selected color is applied
        // first. The view ends in the deselected color even if it showed the selected one before.
        wait_handler.post(new Runnable() {
            @Override
            public void run() {
                v.setBackgroundResource((int) c.get("category_bg"));
            }
        });
        // Nothing keeps a handle to cancel this runnable, so a second call within 100 milliseconds
        // queues another restore, and whichever runnable runs last sets the final color.
        wait_handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource((int) dc.get("category_bg"));
                    }
                },
                100 // delay
        );


    }

}
