/*
 * Sends an in-call DTMF digit to the native engine and plays the matching tone. It reuses
 * Dialpad.KEY_IDS and Dialpad.KEY_TONES, so the dtmfpad layout must contain those twelve ids. A
 * ToneGenerator on the voice-call stream is made on the first press and released when the view
 * leaves the window.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.connect.dialer.speed.R;

/**
 * The in-call DTMF pad. A key sends its digit to the engine (0-9, 10 for '*', 11 for '#') and
 * plays its tone.
 */
public class Dtmfpad extends LinearLayout implements View.OnClickListener {

    private ToneGenerator toneGenerator;

    public Dtmfpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dtmfpad, this, true);

        for (int id : Dialpad.KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The array index is the digit sent. For example, keyStar is index 10, so it sends 10 and
        // plays TONE_DTMF_S.
        for (int digit = 0; digit < Dialpad.KEY_IDS.length; digit++) {
            if (v.getId() == Dialpad.KEY_IDS[digit]) {
                CksNativeLibrary nativeLib = CksNativeLibrary.getInstance();
                // With no engine instance, the tone still plays but no digit is sent.
                if (nativeLib != null) {
                    nativeLib.SendDtmf(digit);
                }
                playTone(Dialpad.KEY_TONES[digit]);
                return;
            }
        }
    }

    private void playTone(int tone) {
        // Created on the first key; failure leaves tones off.
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            } catch (Exception ex) {
                return;
            }
        }
        // Each tone lasts 100 ms.
        toneGenerator.startTone(tone, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (toneGenerator != null) {
            toneGenerator.release();
            // Setting the field to null lets playTone build a new generator if the view is
            // attached again.
            toneGenerator = null;
        }
    }
}
