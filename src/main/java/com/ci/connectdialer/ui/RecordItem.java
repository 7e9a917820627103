package com.ci.connectdialer.ui;

/**
 * One call recording of a folder: its file name and the date it was written, as shown.
 */
public class RecordItem {

    private String fileName;
    private String dateCreated;

    /**
     * Both values are kept exactly as given. dateCreated is display text and is not parsed.
     */
    public RecordItem(String fileName, String dateCreated) {
        this.fileName = fileName;
        this.dateCreated = dateCreated;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}
