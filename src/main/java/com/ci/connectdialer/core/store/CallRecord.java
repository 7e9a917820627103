/*
 * Holds one call-log row as plain mutable fields; CallLogDatabase reads them for insert and fills
 * them from cursor columns.
 */
package com.ci.connectdialer.core.store;

public class CallRecord {

    private String name;
    private String number;
    private long date;
    private int type;
    private long duration;
    private long contactId;
    /**
     * marked, updateTime and startTime are not among the columns CallLogDatabase writes or reads,
     * so they exist only in memory.
     */
    private boolean marked;
    private long recordId;
    private long updateTime;
    public long startTime;

    public CallRecord() { }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * recordId is filled from the _id column on reads, and the class offers no getter for it.
     */
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

}
