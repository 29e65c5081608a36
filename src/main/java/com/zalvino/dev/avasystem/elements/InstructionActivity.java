package com.zalvino.dev.avasystem.elements;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalvino.dev.avasystem.R;

/**
 * Shows how the app is used. Opened from the main menu's instructions button.
 */
public class InstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
    }
}
