/*
 * Shows a dialog with play and stop buttons that passes "start" or "stop" to the listener given
 * through setListener. The listener has to be set before a button is pressed, since onActionClick
 * calls it directly.
 */
package com.zalvino.dev.avasystem.elements.profile.moderator;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.zalvino.dev.avasystem.R;

public class ActionForProjectDialogFragment extends DialogFragment {

    onActionTypeDialogListener mListener;

    public interface onActionTypeDialogListener {
        void onAction(String action);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = getActivity().getLayoutInflater().inflate(R.layout.project_action_dialog, null);
        Button playButton = view.findViewById(R.id.dialog_play_btn);
        Button stopButton = view.findViewById(R.id.dialog_stop_btn);

        playButton.setOnClickListener((v) -> onActionClick(v, "start"));
        stopButton.setOnClickListener((v) -> onActionClick(v, "stop"));

        builder.setView(view);

        return builder.create();
    }

    /**
     * The dialog is not dismissed here; the clicked view is ignored and only the action string is
     * passed on.
     */
    private void onActionClick(View view, String action){
        mListener.onAction(action);
    }

    public void setListener(onActionTypeDialogListener listener){
        mListener = listener;
    }
}
