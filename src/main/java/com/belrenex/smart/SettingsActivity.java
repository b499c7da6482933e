/*
 * Shows three checkboxes, each started from and written straight back to one of MainClapActivity's
 * public static flags, so a change is seen at once by any code reading that flag; nothing is kept
 * in this activity itself.
 */
package com.belrenex.smart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Sets MainClapActivity's static flags that the alarm and start listening read.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(R.id.audio, MainClapActivity.audio);
        bind(R.id.vibration, MainClapActivity.vibration);
        bind(R.id.showInNotificationBar, MainClapActivity.showInNotificationBar);
    }

    /**
     * The check is set before the listener is attached, so setting the initial state does not run
     * onCheckedChanged and rewrite the flag it was read from.
     */
    private void bind(int id, boolean checked) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The view id picks which flag to write; an id other than the three bound here falls
        // through and changes nothing.
        switch (buttonView.getId()) {
            case R.id.audio:
                MainClapActivity.audio = isChecked;
                break;
            case R.id.vibration:
                MainClapActivity.vibration = isChecked;
                break;
            case R.id.showInNotificationBar:
                MainClapActivity.showInNotificationBar = isChecked;
                break;
        }
    }
}
