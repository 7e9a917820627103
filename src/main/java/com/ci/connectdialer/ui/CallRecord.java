package com.ci.connectdialer.ui;

import java.util.Date;

/**
 * One folder of call recordings: its name and the number of entries it holds.
 */
public class CallRecord {

    private String name;
    private int itemCount;

    public CallRecord(String name, Date lastModified, int itemCount) {
        this.name = name;
        this.itemCount = itemCount;
    }

    public String getName() {
        return name;
    }

    public String getFolderName() {
        return name;
    }

    public String getItemCountText() {
        // Singular only for exactly one; 0 gives "0 items".
        return itemCount == 1 ? "1 item" : itemCount + " items";
    }
}
