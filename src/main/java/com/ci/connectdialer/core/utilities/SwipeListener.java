package com.ci.connectdialer.core.utilities;

/**
 * Told the dialpad visibility a swipe asks for (View.VISIBLE or View.GONE).
 */
public interface SwipeListener {
    void onSwipe(int visibility);
}
