/*
 * Holds display data for one goal group and derives a score for it from checklist entries. The
 * count and ratio getters pass goalId to AppUtils with a fixed first argument each, and nothing is
 * cached for them here. getPercent loads all entries through Ops.getGoalList, keeps those whose
 * group id equals goalId, weighs each linked category by its status, and caches the total in
 * percentCache.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Ops;

import java.math.BigDecimal;
import java.util.List;

public class GoalProgress {

    private int goalId;
    private String label;
    private int index;
    private String colorName;
    private String tag;
    private int threshold = 50;
    /**
     * -1 means not yet computed. getPercent fills it, and because the check is for a negative
     * value, a negative total is recomputed on each call while a total of zero or more is kept,
     * even after setThreshold or setGoalId.
     */
    private int percentCache = -1;
    private String status = "active";
    private String notes = "";

    /**
     * Copies the display fields but not threshold or the cached score. A null colorName in the
     * source arrives here as the result of getDefaultColor, "green", because getColor is read
     * instead of the field.
     */
    public void copyFrom(GoalProgress source) {
        setGoalId(source.getGoalId());
        setIndex(source.getIndex());
        setLabel(source.getLabel());
        setColorName(source.getColor());
        setTag(source.getTag());
        setStatus(source.getStatus());
        setNotes(source.getNotes());
    }

    public String getColor() {
        return colorName == null ? getDefaultColor() : colorName;
    }

    public String getDefaultColor() {
        return "green";
    }

    public String getNotes() {
        return notes;
    }

    public String getTag() {
        return tag;
    }

    public int getGoalId() {
        return goalId;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getLabel() {
        return label;
    }

    public int getCount22() {
        return AppUtils.getNrGoals(22, goalId);
    }

    public int getCount11() {
        return AppUtils.getNrGoals(11, goalId);
    }

    public int getCount33() {
        return AppUtils.getNrGoals(33, goalId);
    }

    public float getRatio22(boolean another) {
        return AppUtils.percentGoals(22, goalId, another);
    }

    public float getRatio11(boolean another) {
        return AppUtils.percentGoals(11, goalId, another);
    }

    public float getRatio33(boolean another) {
        return AppUtils.percentGoals(33, goalId, another);
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }

    public int getPercent(Context ctx) {
        if(percentCache<0) {
            BigDecimal sum = new BigDecimal(0);
            List<ChecklistEntry> loadedGoals = Ops.getGoalList(ctx);

            BigDecimal one = new BigDecimal("1");
            BigDecimal hundred = new BigDecimal("100");
            BigDecimal thr = new BigDecimal(getThreshold());

            for (ChecklistEntry g : loadedGoals ) {
                if(g.getGroupId() != getGoalId())
                    continue;

                Category category = g.getLink();
                if(category != null) {
                    String status = category.getStatus();
                    BigDecimal weight = category.getAbsDiffDecimal();
                    // Weights whose integer part exceeds 100 are capped at 100, so a difference of
                    // 250 counts as 100.
                    weight = weight.intValue() > 100 ? hundred : weight;
                    weight.add(one);
                    // Each P entry adds threshold times weight and each F entry subtracts it,
                    // while U and any other status leave the sum unchanged. With the default
                    // threshold 50 and a weight of 3, a P entry adds 150.
                    if(status.equals("P")) {
                        sum = sum.add(thr.multiply(weight));
                    } else
                    if(status.equals("F")) {
                        sum = sum.subtract(thr.multiply(weight));
                    } else
                    if(status.equals("U")) {
                        // no change
                    }
                }
            }

            // intValue drops any fraction, so a sum of 75.5 is stored as 75.
            percentCache = sum.intValue();
        }
        return percentCache;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGoalId(int goalId) {
        this.goalId = goalId;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
