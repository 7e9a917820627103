package com.ci.connectdialer.core.utilities;

/**
 * Row actions of the recordings lists, each with the row position.
 */
public interface StatusListener2 {
    void onStatusChanged(int pos);

    void onStatusError(int pos);

    void onStatusUpdate(int pos);
}
