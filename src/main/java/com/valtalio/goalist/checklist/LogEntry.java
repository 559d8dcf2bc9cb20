package com.valtalio.goalist.checklist;

/**
 * A row of the "logs" table.
 */
public class LogEntry {
    private long timestamp;
    private String tag;
    private String severity;
    private String detail;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The entry as one log line, "severity/tag: detail".
     */
    public String getText() {
        return severity + "/" + tag + ": " + detail;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
