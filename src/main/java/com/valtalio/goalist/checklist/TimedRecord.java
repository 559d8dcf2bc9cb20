/*
 * Plain record of a note, a label, an ordinal, a total, a rank and a creation time.
 */
package com.valtalio.goalist.checklist;

public class TimedRecord {
    private String note;
    private long createdAt;
    private int ordinal;
    private String label;
    private int total;
    private int rank;

    public String getLabel() {
        return this.label;
    }

    public int getRank() {
        return this.rank;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * A creation time of zero or less is replaced by the current time on first read and then kept,
     * so later reads return the same value.
     */
    public long getCreatedAt() {
        if (this.createdAt <= 0) {
            setCreatedAt(System.currentTimeMillis());
        }
        return this.createdAt;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public int getTotal() {
        return this.total;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the same value as getOrdinal.
     */
    public int getTrackerId() {
        return this.ordinal;
    }
}
