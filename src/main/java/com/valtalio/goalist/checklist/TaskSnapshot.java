/*
 * Plain value holder for a task snapshot: label, sequence, revision, status, note, repeat, rank,
 * timestamp, payload and count, with getters, setters and a field-by-field copy.
 */
package com.valtalio.goalist.checklist;

public class TaskSnapshot {

    private String label;
    private int sequence;
    private int revision;

    private String status;
    private String note;
    private int repeat;
    private int rank;
    private long timestamp;
    private String payload;

    private int count;

    /**
     * Defaults: rank and timestamp are -1, repeat is 0, note and payload are empty and status is
     * active; label, sequence, revision and count keep the Java defaults of null and 0.
     */
    public TaskSnapshot() {
        status = "active";
        note = "";
        repeat = 0;
        rank = -1;
        timestamp = -1;
        payload = "";
    }

    /**
     * Copies all ten fields from the given snapshot; a null argument throws NullPointerException
     * at the first getter.
     */
    public void copyFrom(TaskSnapshot state) {
        setRevision(state.getRevision());
        setCount(state.getCount());
        setSequence(state.getSequence());
        setLabel(state.getLabel());
        setStatus(state.getStatus());
        setNote(state.getNote());
        setRepeat(state.getRepeat());
        setRank(state.getRank());
        setTimestamp(state.getTimestamp());
        setPayload(state.getPayload());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPayload() {
        return payload;
    }

    public int getSequence() {
        return sequence;
    }

    public int getRevision() {
        return revision;
    }

    public String getLabel() {
        return label;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public int getRank() {
        return rank;
    }

    public int getCount() {
        return count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * getGoalId returns the sequence, and getName and setName read and write the label, so both
     * names refer to the same fields.
     */
    public int getGoalId() {
        return sequence;
    }

    public String getName() {
        return label;
    }

    public void setName(String name) {
        setLabel(name);
    }
}
