/*
 * Shows the same splash layout and styling as SplashActivity but asks for no permissions; it only
 * closes itself after a timeout. The timeout is 10 seconds, or 1 second when the launching intent
 * carries a true SplashTimeout extra. The static instance lets other code reach the most recent
 * splash through getInstance.
 */
package com.ci.connectdialer.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.connect.dialer.speed.R;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SplashActivityNew extends AppCompatActivity {

    static SplashActivityNew instance;
    /**
     * Defaults to 10000 ms; onCreate may lower it to 1000 ms before the delayed finish is posted.
     */
    public int timeoutMillis = 10
            * 1000;
    private boolean hasFinished = false;

    public static SplashActivityNew getInstance() {
        return instance;
    }

    /**
     * timeoutMillis is read when posting, so changing it afterwards does not move a finish that is
     * already scheduled.
     */
    public void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, timeoutMillis);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        instance = this;

        TextView splashText = (TextView) findViewById(R.id.splashTv);
        Typeface font = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        splashText.setTypeface(font);

        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                splashText.setTextSize(34f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                splashText.setTextSize(30f);
                break;
            case DisplayMetrics.DENSITY_LOW:
                splashText.setTextSize(28f);
                break;
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.splashProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // Must run before finishAfterDelay, which uses the value at the moment it is called.
        boolean splashTimeout = this.getIntent().getBooleanExtra("SplashTimeout", false);
        if (splashTimeout) {
            timeoutMillis = 1 * 1000;
        }
        finishAfterDelay();
    }
}
