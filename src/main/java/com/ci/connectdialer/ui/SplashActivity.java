/*
 * Acts as the launch screen. It passes any push-notification extras to PushNotification and closes
 * itself if it is a second copy started from the launcher. Otherwise it shows the splash UI and
 * asks for permissions through PermissionHelper. Granting starts MainActivity and finishes the
 * splash half a second later; denial finishes it at once. The destroyed flag, set in onDestroy,
 * turns later finish calls into no-ops and makes isFinishing report true.
 */
package com.ci.connectdialer.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.PermissionCallback;
import com.ci.connectdialer.core.utilities.PermissionHelper;
import com.ci.connectdialer.pushNotification.PushNotification;
import com.connect.dialer.speed.R;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity implements PermissionCallback {
    /**
     * Holds the most recently created splash, and is set only on the non-duplicate path.
     */
    static SplashActivity instance;

    private PermissionHelper permissionHelper;

    private boolean destroyed = false;

    private void initPermissions() {
        permissionHelper = new PermissionHelper(this);
        permissionHelper.requestPermissions(this);
    }

    private void launchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * A copy that is not the task root but was started by a launcher MAIN intent finishes itself
     * and returns true. Any other intent keeps the activity running and returns false.
     */
    private boolean finishIfDuplicateInstance() {
        Log.d("multiple instance SPA", "!isTaskRoot: " + !isTaskRoot() + ", getIntent: " + getIntent());
        if (!isTaskRoot()
                && getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null && action.equals(Intent.ACTION_MAIN)) {
                Log.d("Multiple instance SPA", "has multiple instance");
                finish();
                return true;
            } else
                Log.d("multiple instance SPA", "if statement is not true");
        }
        return false;
    }

    @Override
    public void onGranted() {
        // MainActivity starts right away while finish is delayed by 500 ms, so the splash stays in
        // place while the new screen comes up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(); }
        }
                , 500);
        launchMain();
    }

    @Override
    public void onDenied() {
        finish();
    }

    @Override
    public void finish() {
        // After onDestroy, finish turns into a no-op, so the delayed finish cannot act on a dead
        // activity.
        if(destroyed){
            return;
        }
        super.finish();
    }

    @Override
    public boolean isFinishing() {
        // A destroyed splash also reports finishing.
        return super.isFinishing() || destroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseInstance", "Firebase Instance ID token available (SplashActivity): " + (firebaseToken != null));

        // Hand over the notification extras, if any
        PushNotification.setPendingExtras(getIntent().getExtras());

        // Extras are handed over before the duplicate check, so even a copy that closes at once
        // can still show the pending notification.
        if (finishIfDuplicateInstance()) {

            // Show the pending notification, if any
            PushNotification.showPendingNotification(getApplicationContext());
            return;
        }

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        instance = this;

        TextView splashText = (TextView) findViewById(R.id.splashTv);
        Typeface font = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        splashText.setTypeface(font);

        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only high, medium and low densities override the text size; other densities keep the
        // size from the layout.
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

        initPermissions();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded, together with this activity, to the helper created in
        // initPermissions.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
