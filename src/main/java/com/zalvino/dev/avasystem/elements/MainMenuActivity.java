/*
 * Shows the main menu and routes its two buttons: the sign-in button opens SignInUpActivity with
 * UserType.UNKNOWN under the EXTRA_LOGIN key, and the instruction button opens InstructionActivity
 * with no extras.
 */
package com.zalvino.dev.avasystem.elements;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.auth.SignInUpActivity;
import com.zalvino.dev.avasystem.users.UserType;

public class MainMenuActivity extends AppCompatActivity {

    private Button signInBtn;
    private Button instructionBtn;

    /**
     * Intent extra key that carries the UserType the sign-in screen is opened with.
     */
    public final static String EXTRA_LOGIN = "com.zalvino.dev.ava.LOGIN";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        signInBtn = findViewById(R.id.btnSigninPerf);
        instructionBtn = findViewById(R.id.btnInstruct);

        signInBtn.setOnClickListener(view -> {
                    Intent intent = new Intent(this, SignInUpActivity.class);
                    // UNKNOWN marks that no account type has been chosen yet on this path.
                    intent.putExtra(EXTRA_LOGIN, UserType.UNKNOWN);
                    startActivity(intent);
                }
        );

        instructionBtn.setOnClickListener(view -> {
                    Intent intent = new Intent(this, InstructionActivity.class);
                    startActivity(intent);
                }
        );

    }
}
