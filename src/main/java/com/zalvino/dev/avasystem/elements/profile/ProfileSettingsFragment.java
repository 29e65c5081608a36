/*
 * Lets the user edit their profile, pick a new avatar and change their password, then sends the
 * edits to the server. The profile arrives as the "user_profile" argument and fills the fields in
 * onViewCreated; car fields are shown only for performers. Applying first validates the fields,
 * then uploads any chosen avatar to Firebase Storage under "avatars", then sends the rebuilt user
 * through Retrofit with the stored token. On a server failure the previous profile is restored and
 * deletion of the uploaded avatar is attempted. Requests are held in one CompositeSubscription
 * released in onDestroyView, and the fragment also sends the password from ChangePasswordDialog to
 * the server.
 */
package com.zalvino.dev.avasystem.elements.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.CreateUserFactory;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ProfileSettingsFragment extends Fragment implements ChangePasswordDialog.ChangePasswordDialogListener {
    private CircleImageView avatarImageView;

    private TextInputLayout nameTextLayout;
    private EditText nameText;

    private TextInputLayout surnameTextLayout;
    private EditText surnameText;

    private TextInputLayout middleNameTextLayout;
    private EditText middleNameText;

    private TextInputLayout birthdateTextLayout;
    private EditText birthdateText;

    private TextInputLayout emailTextLayout;
    private EditText emailText;

    private TextInputLayout carNumberTextLayout;
    private EditText carNumberText;

    private TextInputLayout carModelTextLayout;
    private EditText carModelText;

    private Button changePasswordBtn;
    private Button applyChangesBtn;

    private ProgressBar progressBar;

    /**
     * Birthdate parts with a one-based month; filled from the profile in onViewCreated and
     * replaced by setDate.
     */
    private int day;
    private int month;
    private int year;

    private UserType userType;
    private User userProfile;
    /**
     * Profile from before the last update attempt, kept so a server failure can restore it.
     */
    private User oldUserProfile;

    private SharedPreferences mPreferences;
    private OnSuccessProfileUpdateListener mListener;
    private ChangePasswordDialog changePasswdDialogFragment;

    private FragmentManager supportFragmentManager;

    /**
     * Avatar picked in onActivityResult; when set, applyChanges uploads it before updating the
     * profile.
     */
    private Uri fileUri;
    private StorageReference mStorage;

    /**
     * Storage name of the uploaded avatar, used to delete it again if the profile update fails.
     */
    private String photoPath;

    private CompositeSubscription mSubscriptions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the view exists; onViewCreated relies on userProfile being set, so the
        // argument must be present.
        userProfile = (User) getArguments().getSerializable("user_profile");
        return inflater.inflate(R.layout.fragment_profile_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        avatarImageView = view.findViewById(R.id.profile_settings_header_photo);
        avatarImageView.setOnClickListener((v)->{
            loadAvatar(v);
        });

        // Loads the stored photo only when the path is non-empty; otherwise the layout's own image
        // stays.
        if (userProfile.getPhotoPath() != null && !userProfile.getPhotoPath().equals("")) {
            Picasso.with(getContext()).load(Uri.parse(userProfile.getPhotoPath())).into(avatarImageView);
        }

        emailTextLayout = view.findViewById(R.id.profile_email_text_layout);
        nameTextLayout = view.findViewById(R.id.profile_name_text_layout);
        surnameTextLayout = view.findViewById(R.id.profile_surname_text_layout);
        middleNameTextLayout = view.findViewById(R.id.profile_middleName_text_layout);
        birthdateTextLayout = view.findViewById(R.id.profile_birthdate_text_layout);
        carNumberTextLayout = view.findViewById(R.id.profile_car_number_text_layout);
        carModelTextLayout = view.findViewById(R.id.profile_car_model_text_layout);

        // The stored type string is upper-cased to match the enum constant names; a value with no
        // matching constant makes valueOf throw IllegalArgumentException.
        userType = UserType.valueOf(userProfile.getUserType().toUpperCase());

        emailText = view.findViewById(R.id.profile_email_text);
        emailText.setText(userProfile.getEmail());

        nameText = view.findViewById(R.id.profile_name_text);
        nameText.setText(userProfile.getName());

        surnameText = view.findViewById(R.id.profile_surname_text);
        surnameText.setText(userProfile.getSurname());

        middleNameText = view.findViewById(R.id.profile_middleName_text);
        middleNameText.setText(userProfile.getMiddleName());

        birthdateText = view.findViewById(R.id.profile_birthdate_text);
        // The birthdate is chosen through a picker opened when the field gains focus.
        birthdateText.setOnFocusChangeListener((v, focused)->{
            showDatePicker(v, focused);
        });
        carNumberText = view.findViewById(R.id.profile_car_number_text);
        carModelText = view.findViewById(R.id.profile_car_model_text);

        // Only performers get their car values filled in.
        if (userType.equals(UserType.PERFORMER)) {
            carModelText.setText(userProfile.getCarModel());
            carNumberText.setText(userProfile.getCarNumber());
        }

        changePasswordBtn = view.findViewById(R.id.change_passwd_btn);
        changePasswordBtn.setOnClickListener((v)->{
            changePassword(v);
        });
        applyChangesBtn = view.findViewById(R.id.apply_profile_settings_btn);
        applyChangesBtn.setOnClickListener((View v) -> {
            applyChanges(v);
        });

        progressBar = view.findViewById(R.id.update_profile_pb);

        mStorage = FirebaseStorage.getInstance().getReference();

        mSubscriptions = new CompositeSubscription();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (userType.equals(UserType.PERFORMER)) {
            carModelTextLayout.setVisibility(View.VISIBLE);
            carNumberTextLayout.setVisibility(View.VISIBLE);
        }

        // Splits the stored birthdate at the first and last dot as day.month.year; for example
        // "5.3.1990" gives day 5, month 3 and year 1990. A date without dots or with non-numeric
        // parts throws here.
        day = Integer.valueOf(userProfile.getBirthdate().substring(0, userProfile.getBirthdate().indexOf(".")));
        month = Integer.valueOf(userProfile.getBirthdate().substring(userProfile.getBirthdate().indexOf(".") + 1, userProfile.getBirthdate().lastIndexOf(".")));
        year = Integer.valueOf(userProfile.getBirthdate().substring(userProfile.getBirthdate().lastIndexOf(".") + 1));

        // Rewrites the field in unpadded form, so a stored "05.03.1990" is shown as "5.3.1990".
        birthdateText.setText(String.valueOf(day) + "." + String.valueOf(month) + "." + String.valueOf(year));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a screen that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    private void onSuccessPhotoDownload(Uri uri) {
        Picasso.with(getContext()).load(uri).into(avatarImageView);
    }

    private void loadAvatar(View v) {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");

        // Request code 100 identifies this pick in onActivityResult.
        startActivityForResult(pickIntent, 100);
    }

    private void showDatePicker(View v, boolean focused) {
        if (focused) {
            // DatePickerDialog takes a zero-based month, and this field holds the one-based month.
            DatePickerDialog dtDialog = new DatePickerDialog(getContext(), (dp, y, m, d) -> setDate(dp, y, m, d), year, month - 1, day);
            dtDialog.show();
        }
    }

    private void setDate(DatePicker dp, int year, int month, int day) {
        this.day = day;
        // The picker's month is zero-based, so it is stored one-based again.
        this.month = month + 1;
        this.year = year;

        // Adds a leading zero to a one-digit day or month: picker day 5, month index 2, year 1990
        // shows "05.03.1990", while day 15, month index 10 shows "15.11.1990".
        if (day > 0 && day <= 9 && month + 1 >= 0 && month + 1 <= 9) {
            birthdateText.setText("0" + day + ".0" + (month + 1) + "." + year);
        } else if (day > 0 && day <= 9) {
            birthdateText.setText("0" + day + "." + (month + 1) + "." + year);
        } else if (month + 1 >= 0 && month + 1 <= 9) {
            birthdateText.setText(day + ".0" + (month + 1) + "." + year);
        } else {
            birthdateText.setText(day + "." + (month + 1) + "." + year);
        }
    }

    @Override
    public void onAttach(Context context) {
        supportFragmentManager = getActivity().getSupportFragmentManager();
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful pick from loadAvatar; the image is only previewed and
        // remembered here, and applyChanges uploads it later.
        if (data != null && requestCode == 100 && resultCode == Activity.RESULT_OK) {
            ContentResolver cR = getActivity().getContentResolver();
            cR.getType(data.getData());

            fileUri = data.getData();

            Picasso.with(getContext()).load(data.getData()).into(avatarImageView);
        }
    }

    private void resetErrors() {
        emailTextLayout.setErrorEnabled(false);
        nameTextLayout.setErrorEnabled(false);
        surnameTextLayout.setErrorEnabled(false);
        middleNameTextLayout.setErrorEnabled(false);
        birthdateTextLayout.setErrorEnabled(false);
        carModelTextLayout.setErrorEnabled(false);
        carNumberTextLayout.setErrorEnabled(false);
    }

    private boolean checkFields() {
        boolean valid = true;
        // Counts failing fields; every check runs, so all errors show at once rather than stopping
        // at the first.
        int error = 0;

        // Clears every field's error first, so a field fixed since the last attempt loses its
        // message.
        resetErrors();

        if (TextUtils.isEmpty(nameText.getText())) {
            error++;

            nameTextLayout.setErrorEnabled(true);
            nameTextLayout.setError(getString(R.string.reg_name_empty));
        }

        if (TextUtils.isEmpty(surnameText.getText())) {
            error++;

            surnameTextLayout.setErrorEnabled(true);
            surnameTextLayout.setError(getString(R.string.reg_sur_empty));
        }

        if (TextUtils.isEmpty(middleNameText.getText())) {
            error++;

            middleNameTextLayout.setError(getString(R.string.reg_middle_empty));
            middleNameTextLayout.setErrorEnabled(true);
        }

        if (TextUtils.isEmpty(birthdateText.getText())) {
            error++;

            birthdateTextLayout.setError(getString(R.string.reg_birthdate_empty));
            birthdateTextLayout.setErrorEnabled(true);
        }

        // Car fields are required only for performers, matching which fields are shown.
        if (userType.equals(UserType.PERFORMER)) {
            if (TextUtils.isEmpty(carModelText.getText())) {
                error++;

                carModelTextLayout.setError(getString(R.string.reg_car_model_empty));
                carModelTextLayout.setErrorEnabled(true);
            }

            if (TextUtils.isEmpty(carNumberText.getText())) {
                error++;

                carNumberTextLayout.setError(getString(R.string.reg_car_number_empty));
                carNumberTextLayout.setErrorEnabled(true);
            }
        }

        // The email must be non-empty and match Android's EMAIL_ADDRESS pattern; either failure
        // adds one error.
        if (!TextUtils.isEmpty(emailText.getText())) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailText.getText()).matches()) {
                emailTextLayout.setError(getString(R.string.login_email_invalid));
                emailTextLayout.setErrorEnabled(true);

                error++;
            }
        } else {
            error++;

            emailTextLayout.setError(getString(R.string.reg_empty_email));
            emailTextLayout.setErrorEnabled(true);
        }

        if (error != 0) {
            valid = false;
        }
        return valid;
    }

    private void changePassword(View v){
        // A new dialog is created each time; the field keeps it so successChangePasswordResponse
        // can dismiss it.
        changePasswdDialogFragment = new ChangePasswordDialog();
        changePasswdDialogFragment.setListener(this);
        changePasswdDialogFragment.show(getFragmentManager(), "ChangePasswordDialog");
    }

    private void applyChanges(View v) {
        if (checkFields()) {
            // Swapping the button for the progress bar blocks a second submit until a callback
            // restores it.
            progressBar.setVisibility(View.VISIBLE);
            applyChangesBtn.setVisibility(View.GONE);

            if (fileUri != null) {
                photoPath = userProfile.getEmail() + "_" + fileUri.getLastPathSegment();
                mStorage.child("avatars")
                        .child(photoPath)
                        .putFile(fileUri)
                        .addOnSuccessListener((taskSnapshot) -> {
                            firebaseUploadSuccess(taskSnapshot);
                        })
                        .addOnFailureListener((e) -> {
                            firebaseUploadFailure(e);
                        });
            } else {
                // With no new avatar, the profile update goes ahead without an upload and keeps
                // the current photo path.
                firebaseUploadSuccess(null);
            }
        }
    }

    private void firebaseUploadSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        // Kept so failureApplyChangesResponse can put the previous profile back.
        oldUserProfile = userProfile;

        // Builds the new user from the field texts, with null as the password; the car fields are
        // read for every user type.
        User user = CreateUserFactory.createUser(nameText.getText().toString(),
                surnameText.getText().toString(),
                middleNameText.getText().toString(),
                String.valueOf(month)  + "." + String.valueOf(day) + "." + String.valueOf(year),
                emailText.getText().toString(),
                null,
                userType,
                carModelText.getText().toString(),
                carNumberText.getText().toString());

        if (taskSnapshot != null) {
            // After an upload, the new photo path is the download URL taken from the snapshot.
            user.setPhotoPath(taskSnapshot.getDownloadUrl().toString());

        } else {
            user.setPhotoPath(userProfile.getPhotoPath());
        }

        // userProfile is replaced before the server answers; success keeps it, failure restores
        // oldUserProfile.
        userProfile = user;

        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // the callbacks can touch views; adding it to mSubscriptions lets onDestroyView drop it.
        mSubscriptions.add(
                NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                        .updateProfile(user)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                (response) -> successApplyChangesResponse(response),
                                (error) -> failureApplyChangesResponse(error)
                        )
        );
    }

    private void firebaseUploadFailure(Exception e) {
        Toast.makeText(getContext(), R.string.profile_load_error_fail_update, Toast.LENGTH_LONG).show();

        // Restores the button so the user can try again after a failed upload.
        progressBar.setVisibility(View.GONE);
        applyChangesBtn.setVisibility(View.VISIBLE);
    }

    private void successApplyChangesResponse(Response response) {
        progressBar.setVisibility(View.GONE);
        applyChangesBtn.setVisibility(View.VISIBLE);

        // Stores the date as onViewCreated shows it, day.month.year without zero padding, on the
        // local profile that is passed to the listener.
        userProfile.setBirthDate(String.valueOf(day) + "." + String.valueOf(month) + "." + String.valueOf(year));
        // mListener must have been set through setOnSuccessUpdateProfileListener before an update
        // succeeds.
        mListener.onSuccessProfileUpdate(userProfile);

        Toast.makeText(getContext(), R.string.profile_load_success_update, Toast.LENGTH_SHORT).show();

        // Leaves this screen by popping the back stack.
        getFragmentManager().popBackStack();
    }

    private void failureApplyChangesResponse(Throwable error) {
        progressBar.setVisibility(View.GONE);
        applyChangesBtn.setVisibility(View.VISIBLE);

        // Puts back the profile from before this attempt.
        userProfile = oldUserProfile;
        // Only remove an avatar if one was uploaded
        if (photoPath != null) {
            // Deletion runs in the background, and its outcome is only logged.
            mStorage.child("avatars")
                    .child(photoPath)
                    .delete()
                    .addOnSuccessListener((aVoid) -> {
                        onSuccessDelete(aVoid);
                    })
                    .addOnFailureListener((exception) -> {
                        onFailureDelete(exception);
                    });
        }

        Toast.makeText(getContext(), R.string.profile_load_error_fail_update, Toast.LENGTH_SHORT).show();
    }

    private void onFailureDelete(Exception exception) {
        Log.e("Ava", "failed to delete avatar");
    }

    private void onSuccessDelete(Void aVoid) {
        Log.d("Ava", "Avatar deleted successfully");
    }

    @Override
    public void onPositiveButtonClick(String password) {
        // Called by ChangePasswordDialog once the password has passed its checks; the dialog stays
        // open until the server accepts the change.
        mSubscriptions.add(
                NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                        .updatePassword(password)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                (response) -> successChangePasswordResponse(response),
                                (error) -> failureChangePasswordResponse(error)
                        )
        );
    }
    @Override
    public void onNegativeButtonClick(DialogInterface dialog) {
    }

    private void successChangePasswordResponse(Response response) {
        // Dismisses the dialog opened by changePassword and drops the reference.
        changePasswdDialogFragment.dismiss();
        changePasswdDialogFragment = null;

        Toast.makeText(getContext(), R.string.success_pswd_change, Toast.LENGTH_SHORT).show();
    }

    private void failureChangePasswordResponse(Throwable error) {
        // On failure the dialog is not dismissed, so the user can try again.
        Toast.makeText(getContext(), R.string.failure_pswd_change, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when no edited field differs from userProfile, meaning there is nothing to
     * save. The birthdate text is compared as written with the stored, unpadded one, so a newly
     * picked date with a one-digit day or month counts as a difference.
     */
    public boolean checkOldAndNewValues() {
        int diff = 0;

        if (!userProfile.getName().equals(nameText.getText().toString())) {
            diff++;
        }
        if (!userProfile.getSurname().equals(surnameText.getText().toString())) {
            diff++;
        }
        if (!userProfile.getMiddleName().equals(middleNameText.getText().toString())) {
            diff++;
        }
        if (!userProfile.getBirthdate().equals(birthdateText.getText().toString())) {
            diff++;
        }
        if (!userProfile.getEmail().equals(emailText.getText().toString())) {
            diff++;
        }

        // Car fields count only for performers, matching which fields are shown.
        if (UserType.valueOf(userProfile.getUserType().toUpperCase()).equals(UserType.PERFORMER)) {
            if (!userProfile.getCarModel().equals(carModelText.getText().toString())) {
                diff++;
            }
            if (!userProfile.getCarNumber().equals(carNumberText.getText().toString())) {
                diff++;
            }
        }
        return diff == 0;
    }

    public void setOnSuccessUpdateProfileListener(OnSuccessProfileUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the owner to receive the profile after a successful update.
     */
    public interface OnSuccessProfileUpdateListener {
        void onSuccessProfileUpdate(User userProfile);
    }
}
