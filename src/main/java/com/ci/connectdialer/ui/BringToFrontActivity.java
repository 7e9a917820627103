package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Brings the running main screen back to the front and finishes.
 */
public class BringToFrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT moves a running MainActivity to the top instead of starting a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Finishes at once, so this activity leaves no entry on the back stack.
        finish();
    }
}
