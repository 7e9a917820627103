package com.ci.connectdialer.core.utilities;

import com.telrerix.DialerState;

/**
 * Receives dialer state changes together with their message.
 */
public interface StateListener {
    void onStateChanged(DialerState state, String message);
}
