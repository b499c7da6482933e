/*
 * Inflates activity_works as its whole content; it has no state or behaviour beyond the layout.
 */
package com.belrenex.smart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows how the app is used.
 */
public class WorksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works);
    }
}
