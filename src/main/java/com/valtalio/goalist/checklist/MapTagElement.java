package com.valtalio.goalist.checklist;

/**
 * A map_tag_element row: links a tag to a task, project, goal or value. The step column is never
 * set by the app and stays -1.
 */
public class MapTagElement extends ReminderTarget {
    private int tagId;
    private int stepId = -1;

    public int getTagId() {
        return tagId;
    }

    public int getStepId() {
        return stepId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
