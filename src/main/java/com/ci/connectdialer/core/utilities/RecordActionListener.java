package com.ci.connectdialer.core.utilities;

/**
 * Row actions of the recordings lists, each with the row position.
 */
public interface RecordActionListener {
    /**
     * pos is the adapter row, which CallRecordsActivity maps to the same index in its records
     * list.
     */
    void onDeleteRecord(int pos);

    void onPlayRecord(int pos);

    void onShareRecord(int pos);
}
