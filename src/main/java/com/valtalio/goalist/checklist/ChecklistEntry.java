/*
 * Data record for a checklist entry: ordering, grouping, text fields, status, a maximum count and
 * a timestamp. Two values are filled in lazily. The Category link is built from the category text
 * on first request and cleared whenever the category changes. The unique key falls back to
 * Task.defaultColor() when unset. Several methods are aliases over the same fields: id for
 * sequence, name for title, valueId for groupId and color for the unique key.
 */
package com.valtalio.goalist.checklist;

import com.valtalio.goalist.AppUtils;

public class ChecklistEntry {
    private int sequence;

    public int getSequence() {
        return sequence;
    }

    public String getTitle() {
        return title;
    }

    private int level = 0;

    public int getLevel() {
        return level;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Returns null while the category is blank. Once built, the Category is cached until
     * setCategory resets it.
     */
    public Category getLink() {
        if (this.link == null && !AppUtils.isBlank(getCategory())) {
            this.link = new Category(getCategory());
        }
        return this.link;
    }

    private String title;
    private String category;
    private String description;
    private String status = "active";
    private String notes = "";

    public String getNotes() {
        return notes;
    }

    private int maxCount = -1;
    private int groupId;

    public int getGroupId() {
        return groupId;
    }

    private String subtitle;

    public String getSubtitle() {
        return subtitle;
    }

    private long timestamp = -1;
    private Category link;
    private String uniqueKey;

    /**
     * The default is written back on first read, so later reads return the same key.
     */
    public String getUniqueKey() {
        if (uniqueKey == null) {
            uniqueKey = Task.defaultColor();
        }
        return uniqueKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setUniqueKey(String key) {
        uniqueKey = key;
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public void setNotes(String s) {
        this.notes = s;
    }

    /**
     * Copies every field except the link; setCategory clears the link, so it is rebuilt from the
     * copied category when next read. Reading obj's unique key also stores the default key on obj
     * if obj had none.
     */
    public void copyFrom(ChecklistEntry obj) {
        setSequence(obj.getSequence());
        setGroupId(obj.getGroupId());
        setTitle(obj.getTitle());
        setSubtitle(obj.getSubtitle());
        setStatus(obj.getStatus());
        setCategory(obj.getCategory());
        setDescription(obj.getDescription());
        setLevel(obj.getLevel());
        setMaxCount(obj.getMaxCount());
        setTimestamp(obj.getTimestamp());
        setNotes(obj.getNotes());
        setUniqueKey(obj.getUniqueKey());
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setLevel(int level) {
        this.level = level;
    }
    public void setCategory(String category) {
        this.category = category;
        // Clearing the cached link keeps getLink in step with the new category.
        this.link = null;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The id, name, valueId and color accessors below read or write sequence, title, groupId and
     * uniqueKey, so either name changes the same value.
     */
    public int getId() {
        return sequence;
    }

    public void setId(int id) {
        setSequence(id);
    }

    public void setName(String name) {
        setTitle(name);
    }

    public void setValueId(int valueId) {
        setGroupId(valueId);
    }

    public void setColor(String color) {
        setUniqueKey(color);
    }

    public String getName() {
        return title;
    }

    public int getValueId() {
        return groupId;
    }
}
