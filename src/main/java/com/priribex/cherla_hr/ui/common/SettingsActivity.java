/*
 * Lets the user switch two notification preferences on or off. onCreate shows each switch with the
 * value SettingsUtils reports and then makes this activity the listener for both. onCheckedChanged
 * maps the switch that changed to its preference key and writes the new boolean. The up arrow
 * works like the back button.
 */
package com.priribex.cherla_hr.ui.common;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.SettingsUtils;

/**
 * Notification settings read by SettingsUtils: vibrate and notification tone. Each switch saves
 * its boolean in the default SharedPreferences as soon as it changes.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        SwitchCompat swVibrate = findViewById(R.id.sw_vibrate);
        SwitchCompat swNotificationTone = findViewById(R.id.sw_notification_tone);

        // Checked states are set before the listeners, so showing the stored values writes nothing.
        swVibrate.setChecked(SettingsUtils.isVibrate(this));
        swNotificationTone.setChecked(SettingsUtils.isNotificationTone(this));

        swVibrate.setOnCheckedChangeListener(this);
        swNotificationTone.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The keys are the ones SettingsUtils reads.
        String key;
        // Any switch other than sw_vibrate is taken to be the tone switch. That holds only while
        // these two switches are the ones that use this listener, so a third switch added here
        // needs its own branch.
        if (buttonView.getId() == R.id.sw_vibrate) {
            key = getString(R.string.pref_vibrate);
        } else {
            key = getString(R.string.pref_notification_tone);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // later read of the default SharedPreferences therefore sees the new value without waiting
        // for the write.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, isChecked).apply();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
