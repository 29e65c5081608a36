/*
 * Shows a dialog with a new-password field and a confirmation field, and hands the password to a
 * listener only after it passes validation. onCreateDialog inflates the layout and wires the two
 * buttons; the change button runs positiveButtonClick, which checks for emptiness, then the
 * strength pattern, then that the confirmation matches, putting the error on the field that
 * failed. Cancel only dismisses the dialog. On success the dialog stays open, so closing it is
 * left to the listener, and setListener must be called before the change button is pressed.
 */
package com.zalvino.dev.avasystem.elements.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvino.dev.avasystem.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordDialog extends DialogFragment {
    private TextInputLayout passwordTextLayout;
    private EditText passwordText;

    private TextInputLayout confPasswordTextLayout;
    private EditText confPasswordText;

    private Button changeButton;
    private Button cancelButton;

    /**
     * Receives the validated password; set through setListener and used without a null check.
     */
    ChangePasswordDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        passwordTextLayout = v.findViewById(R.id.change_passwd_text_layout);
        confPasswordTextLayout = v.findViewById(R.id.change_passwd_text_conf_layout);

        passwordText = v.findViewById(R.id.change_passwd_text);
        confPasswordText = v.findViewById(R.id.change_passwd_conf_text);

        changeButton = v.findViewById(R.id.change_passwd_btn_change);
        changeButton.setOnClickListener((view) -> {
            positiveButtonClick(view);
        });
        cancelButton = v.findViewById(R.id.change_passwd_btn_cancel);
        cancelButton.setOnClickListener((view)->{
            negativeButtonClick(view);
        });

        // The buttons come from the custom layout rather than the builder's own buttons, so a
        // click does not close the dialog and validation errors stay visible.
        builder.setView(v);

        return builder.create();
    }

    private void positiveButtonClick(View view) {
        // Clears errors from a previous attempt so only the current failure is shown.
        passwordTextLayout.setErrorEnabled(false);
        confPasswordTextLayout.setErrorEnabled(false);

        String passwd = passwordText.getText().toString();
        if (!TextUtils.isEmpty(passwd)) {
            // At least 8 characters with an upper-case letter, a lower-case letter and a digit
            Pattern p = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,}$");
            // For example, "Passw0rd" matches, "password1" fails for lacking an upper-case letter,
            // and "Pa1" fails for being shorter than 8 characters.
            Matcher m = p.matcher(passwd);

            if (!m.matches()) {
                passwordTextLayout.setError(getString(R.string.reg_passwd_invalid));
                passwordTextLayout.setErrorEnabled(true);
            } else {
                String confPasswd = confPasswordText.getText().toString();
                // Exact, case-sensitive comparison, made only once the first password is valid.
                if (!confPasswd.equals(passwd)) {
                    confPasswordTextLayout.setError(getString(R.string.reg_passwd_not_match));
                    confPasswordTextLayout.setErrorEnabled(true);
                } else {
                    // The dialog stays open here; the listener decides when to dismiss it.
                    mListener.onPositiveButtonClick(passwd);
                }
            }
        } else {
            passwordTextLayout.setError(getString(R.string.reg_empty_passwd));
            passwordTextLayout.setErrorEnabled(true);
        }
    }

    private void negativeButtonClick(View view) {
        dismiss();
    }

    public void setListener(ChangePasswordDialogListener listener) {
        mListener = listener;
    }

    public interface ChangePasswordDialogListener {
        void onPositiveButtonClick(String password);
        void onNegativeButtonClick(DialogInterface dialog);
    }
}
