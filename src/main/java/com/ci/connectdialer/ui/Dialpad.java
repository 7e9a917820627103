/*
 * Wraps the dial pad layout and turns every press into a call to one KeyListener. The constructor
 * inflates the pad and registers this view as the click listener for the twelve keys, the call,
 * hide, delete and add-contact buttons, and as the long-click listener for 0 and delete. It also
 * listens to the record switch. A key's view id, key code and tone are looked up by the same index
 * in KEY_IDS, KEY_CODES and KEY_TONES, so the three arrays must stay the same length and order.
 * Dtmfpad reuses KEY_IDS and KEY_TONES. With no listener set, every event is dropped.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.connect.dialer.speed.R;

/**
 * The dial pad of the main screen. Digit, star and pound keys send their key codes with their
 * DTMF tones; the other keys send the negative codes DialpadController handles, with tone -1.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * keyCode is either a KeyEvent code or one of the negative KEY_ constants below. toneKey is a
     * ToneGenerator DTMF tone, or -1 when the press has no tone.
     */
    public interface KeyListener {
        void onKeyAction(int keyCode, int toneKey);

        void onToggle(View v, boolean on);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * Key codes from KeyEvent are never negative, so these values cannot collide with a real key
     * code that reaches the same listener.
     */
    static final int KEY_CALL = -15624;
    static final int KEY_HIDE = -110325;
    static final int KEY_CLEAR = -110323;
    static final int KEY_DELETE = -110324;
    static final int KEY_ADD_CONTACT = -1324;

    // Index i is the key of digit i; 10 is '*' and 11 is '#'.
    static final int[] KEY_IDS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9, R.id.keyStar, R.id.keyPound};
    /**
     * Must stay index-aligned with KEY_IDS, because Dtmfpad plays KEY_TONES[i] for the key at
     * KEY_IDS[i].
     */
    static final int[] KEY_TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
            ToneGenerator.TONE_DTMF_P};
    /**
     * Same index order as KEY_IDS; for example, index 10 pairs keyStar with KEYCODE_STAR.
     */
    private static final int[] KEY_CODES = {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND};

    private KeyListener keyListener;
    private VisibilityListener visibilityListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching to this view makes the keys its children, so the findViewById calls below find
        // them.
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);

        // All twelve keys share this instance as their listener; onClick tells them apart by view
        // id.
        for (int id : KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // A long press on 0 gives '+', a long press on delete clears the number.
        findViewById(R.id.key0).setOnLongClickListener(this);
        // Delete needs both listeners: a click deletes and a long press clears.
        findViewById(R.id.btnDel).setOnClickListener(this);
        findViewById(R.id.btnDel).setOnLongClickListener(this);
        findViewById(R.id.btnAddContact).setOnClickListener(this);
        findViewById(R.id.btnCall).setOnClickListener(this);
        findViewById(R.id.btnHide).setOnClickListener(this);
        ((CompoundButton) findViewById(R.id.callRecordSwitch)).setOnCheckedChangeListener(this);
    }

    public void setOnDialpadEventListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setOnDialpadVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The view's own visibility changes first, so the listener sees the new state. The
        // listener is called on every set, even when the value did not change.
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    private void sendKey(int keyCode, int toneKey) {
        if (keyListener != null) {
            keyListener.onKeyAction(keyCode, toneKey);
        }
    }

    @Override
    public void onClick(View v) {
        // Each key is found by a linear scan of KEY_IDS. For example, keyPound at index 11 sends
        // KEYCODE_POUND with TONE_DTMF_P. The return keeps a key press from also reaching the
        // switch below.
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (v.getId() == KEY_IDS[i]) {
                sendKey(KEY_CODES[i], KEY_TONES[i]);
                return;
            }
        }
        // The remaining buttons have no tone, so they pass -1. Any other id sends nothing.
        switch (v.getId()) {
            case R.id.btnCall:
                sendKey(KEY_CALL, -1);
                break;
            case R.id.btnHide:
                sendKey(KEY_HIDE, -1);
                break;
            case R.id.btnDel:
                sendKey(KEY_DELETE, -1);
                break;
            case R.id.btnAddContact:
                sendKey(KEY_ADD_CONTACT, -1);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so Android does not also deliver the click. Key
        // 0 then gives only '+', and delete gives only the clear, not a single delete.
        switch (v.getId()) {
            case R.id.key0:
                sendKey(KeyEvent.KEYCODE_PLUS, -1);
                return true;
            case R.id.btnDel:
                sendKey(KEY_CLEAR, -1);
                return true;
        }
        // Other views are not handled, so their normal click still happens.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The record switch goes to the same listener as the keys, through onToggle.
        if (keyListener != null) {
            keyListener.onToggle(buttonView, isChecked);
        }
    }
}
