/*
 * Lets an advertiser pick an image or video, give it a name, description and expiry date, and
 * publish it as a project. onActivityResult keeps the picked document's Uri, MIME type and File.
 * The upload button first stores the file in Firebase Storage under projects/. Only after that
 * succeeds does it post the text fields, type and storage path to the server through Retrofit. If
 * the server call fails, the stored file is deleted again, and the progress bar and buttons are
 * switched at each stage so no second upload can start while one is running.
 */
package com.zalvino.dev.avasystem.elements.profile.advertiser;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.ErrorResponse;
import com.zalvino.dev.avasystem.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AdvLoadProjectFragment extends Fragment {
    /**
     * Recreated in every onCreateView because onDestroyView unsubscribes it, and RxJava 1 cancels
     * anything added to an already unsubscribed CompositeSubscription.
     */
    private CompositeSubscription mSubscriptions;
    private SharedPreferences mPreferences;

    private ImageView projectImage;
    private VideoView projectVideo;
    private Button loadProjectBtn, uploadToServerBtn;
    private TextView projectName, projectDesc, projectExpireDate;
    private TextInputLayout nameTextLayout, descTextLayout, expireTextLayout;
    private ProgressBar progressBar;
    private FrameLayout contentWindow;

    /**
     * Set together with fileType and fileUri in onActivityResult; the upload reads its name, so a
     * file must be picked first.
     */
    private File projectFile;
    private String fileType, projectPath;
    private Uri fileUri;
    /**
     * mStorage is the bucket root; mFilepath is the object of the current upload, kept so
     * handleError can delete it when the server rejects the project.
     */
    private StorageReference mStorage, mFilepath;

    /**
     * Last chosen expiry date with a 1-based month; it starts at today in onViewCreated and is the
     * value firebaseUploadSuccess sends.
     */
    private int year, day, month;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The auth token stored under "token" in these preferences is passed to every Retrofit
        // call.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mStorage = FirebaseStorage.getInstance().getReference();
        mSubscriptions = new CompositeSubscription();

        return inflater.inflate(R.layout.fragment_adv_load_project, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameTextLayout = view.findViewById(R.id.nameTextLayout);
        descTextLayout = view.findViewById(R.id.descTextLayout);
        expireTextLayout = view.findViewById(R.id.expireTextLayout);

        loadProjectBtn = view.findViewById(R.id.loadProjectBtn);
        loadProjectBtn.setOnClickListener((View v) -> loadProject());

        // onActivityResult makes this button visible once a file is picked.
        uploadToServerBtn = view.findViewById(R.id.loadToServerBtn);
        uploadToServerBtn.setOnClickListener((View v) -> uploadToServerProject());

        progressBar = view.findViewById(R.id.load_project_progress_bar);
        contentWindow = view.findViewById(R.id.contentWindow);

        projectImage = view.findViewById(R.id.imageView);
        projectVideo = view.findViewById(R.id.videoView);
        projectName = view.findViewById(R.id.load_project_name_text);
        projectDesc = view.findViewById(R.id.load_project_desc_text);
        projectExpireDate = view.findViewById(R.id.load_project_expire_text);
        // Focus and click both open the picker: the focus listener passes its own flag, which is
        // false on focus loss so nothing opens, and the click passes true so tapping an already
        // focused field still opens it.
        projectExpireDate.setOnFocusChangeListener(this::showDatePicker);
        projectExpireDate.setOnClickListener(v -> showDatePicker(v, true));

        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        day = now.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based, so one is added to keep month 1-based as setDate does.
        month = now.get(Calendar.MONTH) + 1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    private void loadProject() {
        // Without read permission this call only asks for it and does not open the picker.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        } else {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // setType gives the base type while EXTRA_MIME_TYPES lets the picker offer both images
            // and videos; request code 100 is the one onActivityResult checks.
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(i, 100);
        }
    }

    private void showDatePicker(View v, boolean hasFocused) {
        if (hasFocused) {
            // The picker opens on the last chosen date; it takes a 0-based month.
            DatePickerDialog dtDialog = new DatePickerDialog(getContext(), this::setDate,
                    year, month - 1, day);
            dtDialog.show();
        }
    }

    private void setDate(DatePicker dp, int year, int month, int day) {
        this.day = day;
        this.month = month + 1;
        this.year = year;
        // Pads a day or month below 10 with a zero: day 5 and picker month 2 give this.month 3 and
        // the text "05.03." plus the year, while day 12 and picker month 10 give "12.11." plus the
        // year.
        if ((day > 0 && day <= 9) && (this.month >= 0 && this.month <= 9)) {
            projectExpireDate.setText("0" + day + ".0" + this.month + "." + year);
        } else if (day > 0 && day <= 9) {
            projectExpireDate.setText("0" + day + "." + this.month + "." + year);
        } else if (this.month >= 0 && this.month <= 9) {
            projectExpireDate.setText(day + ".0" + this.month + "." + year);
        } else {
            projectExpireDate.setText(day + "." + this.month + "." + year);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick under request code 100 with returned data is handled; a cancelled
        // picker leaves the previous selection in place.
        if (data != null && requestCode == 100 &&
                resultCode == Activity.RESULT_OK) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            String type = contentResolver.getType(data.getData());
            fileUri = data.getData();
            // Videos are shown with Glide from the resolved file path on a filled border, and
            // images with Picasso straight from the Uri on a plain border; both branches reveal
            // the upload button.
            if (type.contains("video")) {
                projectImage.setBackground(getContext().getResources().getDrawable(R.drawable.layout_border_filled));
                String path = FileUtils.getPath(getContext(), data.getData());
                Glide.with(getContext()).load(path).into(projectImage);
                projectImage.setVisibility(View.VISIBLE);
                uploadToServerBtn.setVisibility(View.VISIBLE);
            } else {
                projectImage.setBackground(getContext().getResources().getDrawable(R.drawable.layout_border));
                Picasso.with(getContext()).load(data.getData()).into(projectImage);
                projectImage.setVisibility(View.VISIBLE);
                uploadToServerBtn.setVisibility(View.VISIBLE);
            }

            fileType = type;
            // The File is used only for its name, which becomes part of the storage path.
            projectFile = FileUtils.getFile(getContext(), data.getData());
        }
    }

    private boolean checkFields() {
        // Every field is checked instead of stopping at the first, so all empty fields show their
        // errors together; the result is true only when none is empty.
        int errors = 0;
        if (TextUtils.isEmpty(projectName.getText().toString())) {
            nameTextLayout.setError(getString(R.string.profile_load_project_name_empty));
            nameTextLayout.setErrorEnabled(true);
            errors++;
        }

        if (TextUtils.isEmpty(projectDesc.getText().toString())) {
            descTextLayout.setError(getString(R.string.profile_load_project_desc_empty));
            descTextLayout.setErrorEnabled(true);
            errors++;
        }

        if (TextUtils.isEmpty(projectExpireDate.getText().toString())) {
            expireTextLayout.setError(getString(R.string.profile_load_project_expire_empty));
            expireTextLayout.setErrorEnabled(true);
            errors++;
        }

        return errors == 0;
    }

    private void resetErrors() {
        nameTextLayout.setErrorEnabled(false);
        descTextLayout.setErrorEnabled(false);
        expireTextLayout.setErrorEnabled(false);
    }

    private void uploadToServerProject() {
        // Errors from the last attempt are cleared before checkFields sets them again.
        resetErrors();

        if (checkFields()) {
            // The path is the current time in milliseconds, a colon and the file name, for example
            // "12345:clip.mp4", so picking the same file twice gives two objects; the same string
            // goes to the server as projectPath.
            projectPath = System.currentTimeMillis() + ":" + projectFile.getName();
            mFilepath = mStorage.child("projects").child(projectPath);
            // The server hears of the project only in firebaseUploadSuccess, after the file is
            // stored, and what is uploaded is the content at fileUri.
            mFilepath.putFile(fileUri).addOnSuccessListener(this::firebaseUploadSuccess).addOnFailureListener(this::firebaseUploadFailure);
            progressBar.setVisibility(View.VISIBLE);
            loadProjectBtn.setVisibility(View.GONE);
            uploadToServerBtn.setVisibility(View.GONE);
        }
    }

    private void firebaseUploadSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        String title = projectName.getText().toString();
        String desc = projectDesc.getText().toString();
        // month holds the 1-based value, so 5 March 2025 is sent as "3.5.2025".
        String expireTime = String.valueOf(month) + "." + String.valueOf(day) + "." + String.valueOf(year);
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", "")).uploadProject(title, desc, expireTime, fileType, projectPath)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    private void firebaseUploadFailure(Exception exception) {
        Toast.makeText(getContext(), R.string.profile_load_error_fail_upload, Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        loadProjectBtn.setVisibility(View.VISIBLE);
        uploadToServerBtn.setVisibility(View.VISIBLE);
    }

    private void handleResponse(com.zalvino.dev.avasystem.utils.Response response) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.toast_upload_message, Toast.LENGTH_LONG).show();
        Log.d("Resp", response.toString());
        // After success both buttons stay hidden, so the same file is not published twice from
        // this view.
        loadProjectBtn.setVisibility(View.GONE);
        uploadToServerBtn.setVisibility(View.GONE);
    }

    private void handleError(Throwable error) {
        progressBar.setVisibility(View.GONE);
        loadProjectBtn.setVisibility(View.VISIBLE);
        uploadToServerBtn.setVisibility(View.VISIBLE);
        // An HTTP error carries a JSON body that Gson parses into ErrorResponse; other errors,
        // such as network failures, go straight to deleting the stored file.
        if (error instanceof HttpException) {
            HttpException exception = (HttpException) error;
            retrofit2.Response response = exception.response();
            Converter.Factory converterFactory = GsonConverterFactory.create();
            Converter<ResponseBody, ?> converter;
            try {
                converter = converterFactory.responseBodyConverter(ErrorResponse.class, new Annotation[0], null);
                ErrorResponse errorResponse = (ErrorResponse) converter.convert(response.errorBody());
                // Every error deletes the uploaded file; a duplicate-project reply does it quietly,
                // after its own message.
                if (errorResponse.getMessage().equals("Project is already exists")) {
                    Toast.makeText(getContext(), R.string.profile_load_error_project_exists, Toast.LENGTH_LONG).show();
                    mFilepath.delete();
                } else {
                    mFilepath.delete().addOnSuccessListener(this::successFirebaseDelete).addOnFailureListener(this::failureFirebaseDelete);
                }
            } catch (IOException e) {
                // A body that cannot be parsed is handled like any other server error.
                e.printStackTrace();
                mFilepath.delete().addOnSuccessListener(this::successFirebaseDelete).addOnFailureListener(this::failureFirebaseDelete);
            }
        } else {
            mFilepath.delete().addOnSuccessListener(this::successFirebaseDelete).addOnFailureListener(this::failureFirebaseDelete);
        }
    }

    private void successFirebaseDelete(Void aVoid) {
        // Reached only after an error deleted the stored file, so the message reports the failed
        // upload rather than the deletion.
        Toast.makeText(getContext(), "Fail to upload project", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        loadProjectBtn.setVisibility(View.VISIBLE);
        uploadToServerBtn.setVisibility(View.VISIBLE);
    }

    private void failureFirebaseDelete(Exception exception) {
        // The stored file could not be removed; only a log line is written and the buttons come
        // back.
        Log.d("Error", "Error in uploading project");
        progressBar.setVisibility(View.GONE);
        loadProjectBtn.setVisibility(View.VISIBLE);
        uploadToServerBtn.setVisibility(View.VISIBLE);
    }
}
