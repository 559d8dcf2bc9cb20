/*
 * Labelled option with a group, which is "default" unless set, and a sort number that may be null.
 */
package com.valtalio.goalist.checklist;

public class ListOption {
    private String label;
    private Integer sortNumber;

    public void ignoreValue(int listPosition) {

    }

    private String group = "default";

    public String getGroup() {
        return group;
    }
    public String getLabel() {
        return label;
    }

    public Integer getSortNumber() {
        return sortNumber;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSortNumber(Integer sortNumber) {
        this.sortNumber = sortNumber;
    }

    /**
     * Unboxes the sort number, so a sort number must be set before getId is called.
     */
    public int getId() {
        return sortNumber;
    }
}
