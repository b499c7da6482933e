/*
 * Displays the activity_second layout as its whole content and has no other behaviour.
 */
package com.belrenex.smart;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows what the claptophone button names: a clap near the phone makes it ring.
 */
public class SecondActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
    }
}
