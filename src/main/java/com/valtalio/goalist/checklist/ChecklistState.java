/*
 * Mutable holder for the state of one checklist view: its name, code, selected index, filter, sort
 * order, total count, tasks grouped by group name, and a list of tag names. None of the setters
 * mark the state as modified. Callers flag changes with markModified and reset the flag with
 * clearModified.
 */
package com.valtalio.goalist.checklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChecklistState {
    private String name = "";
    private int selectedIndex;
    private String checklistCode = "";
    /**
     * putGroup replaces any list already stored under the same group name. getItemsByGroup returns
     * this same map, so changes made through it affect this state.
     */
    private Map<String, List<ChecklistTask>> itemsByGroup = new HashMap<>();
    private String filter = "";
    private int totalCount = 0;
    private int sortOrder = 0;
    private boolean modified;
    private List<String> tags = new ArrayList<>();

    public Map<String, List<ChecklistTask>> getItemsByGroup() {
        return itemsByGroup;
    }

    public void putGroup(String groupName, List<ChecklistTask> items) {
        this.itemsByGroup.put(groupName, items);
    }

    public String getChecklistCode() {
        return checklistCode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Copies the tag names in the order they were added, duplicates included, since addName
     * appends without checking.
     */
    public String[] toStringArray() {
        String[] arr = new String[this.tags.size()];
        for (int i = 0; i < this.tags.size(); i++) {
            arr[i] = this.tags.get(i);
        }
        return arr;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getFilter() {
        return filter;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void addName(String tagName) {
        this.tags.add(tagName);
    }

    public String getName() {
        return name;
    }

    public boolean isModified() {
        return modified;
    }

    public void setChecklistCode(String checklistCode) {
        this.checklistCode = checklistCode;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void clearModified() {
        this.modified = false;
    }

    public void markModified() {
        this.modified = true;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setName(String name) {
        this.name = name;
    }
}
