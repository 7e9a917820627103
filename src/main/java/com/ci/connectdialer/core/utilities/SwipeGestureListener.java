/*
 * Returning true from onDown lets the GestureDetector keep tracking the touch so that onFling is
 * reached. onFling turns a mainly vertical fling into a visibility for the registered
 * SwipeListener.
 */
package com.ci.connectdialer.core.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A fling up shows the dialpad, a fling down hides it.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private SwipeListener listener;

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener == null || e1 == null || e2 == null) return false;
        float dy = e2.getY() - e1.getY();
        // Ties count as horizontal. For example, dy -120 and dx 40 is an upward fling and gives
        // VISIBLE.
        if (Math.abs(dy) <= Math.abs(e2.getX() - e1.getX())) return false;
        listener.onSwipe(dy < 0 ? View.VISIBLE : View.GONE);
        return true;
    }
}
