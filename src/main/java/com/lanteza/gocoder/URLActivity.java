/*
 * Opened with a data URI. It builds settings from the intent and, on OK, commits them and launches
 * MainActivity.
 */
package com.lanteza.gocoder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class URLActivity extends FragmentActivity {
    private GoCoderSettings settings;
    private Boolean autoStart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);

        Intent intent = getIntent();

        if (intent != null && intent.getData() != null) {
            // The check is case-insensitive, so publishAutoStart=yes or YES both enable
            // auto-start; a missing parameter leaves it false.
            autoStart = "YES".equalsIgnoreCase(intent.getData().getQueryParameter("publishAutoStart"));
            settings = GoCoderSettings.fromIntent(this, intent);
        }
    }

    public void handleOK(View view) {
        settings.commitPreferences();

        // Start the broadcast activity
        Intent m = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity instance to the front instead of stacking
        // another one.
        m.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        m.putExtra("autoStart", autoStart);
        startActivity(m);
    }

    public void handleCancel(View view) {
        finish();
    }
}
