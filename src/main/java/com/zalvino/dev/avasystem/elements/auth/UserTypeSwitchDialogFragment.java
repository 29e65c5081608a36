/*
 * Shows a list dialog of three user types and reports the chosen UserType to the listener set
 * through setListener. The order of the labels in the array fixes which index maps to which type.
 */
package com.zalvino.dev.avasystem.elements.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.users.UserType;

public class UserTypeSwitchDialogFragment extends DialogFragment {

    /**
     * Must be set through setListener before the user picks an item, since the choice is passed to
     * it without a null check.
     */
    UserTypeSwitchDialogResponse response;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String perf_str = getString(R.string.perf_btn);
        String adv_str = getString(R.string.adv_btn);
        String mode_str = getString(R.string.mod_btn);
        String[] userTypeArray = {perf_str, adv_str, mode_str};

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_switch_user_titile).setItems(userTypeArray, (dialog, which) -> {
            UserType userType;
            // Index 0 is performer, 1 is advertiser, and any other index is moderator, matching
            // the label order above.
            if(which == 0){
                userType = UserType.PERFORMER;
            }else if (which == 1){
                userType = UserType.ADVERTISER;
            }else{
                userType = UserType.MODERATOR;
            }

            response.onResponse(userType);
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(UserTypeSwitchDialogResponse listener){
        this.response = listener;
    }


    public interface UserTypeSwitchDialogResponse {
        void onResponse(UserType userType);
    }
}
