/*
 * Plays a fullscreen splash video and decides where to go when it ends. If a network is connected,
 * it starts the video and, when a token is saved, fetches the user's profile in the background.
 * handleResponse fills userProfile and userType, and videoCompleted reads them. The route
 * therefore depends on whether the profile answered before playback finished: a moderator,
 * advertiser or performer profile screen, or else the main menu. With no connection, a dialog is
 * shown whose OK button reruns the check, so the video and the token check only start once a
 * connection is found.
 */
package com.zalvino.dev.avasystem.elements;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.moderator.ModeratorProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.performer.PerformerProfileActivity;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.ErrorResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SplashActivity extends AppCompatActivity  implements
                                                            DialogInterface.OnClickListener{

    private VideoView splashVideo;
    private Uri fileUri;

    /**
     * Holds the profile request so that onDestroy can cancel it if the activity goes away before
     * the server answers.
     */
    private CompositeSubscription mSubscriptions;
    private SharedPreferences mPreferences;
    /**
     * Only handleResponse sets this; it stays null without a saved token, on any request failure,
     * or while the request is still pending.
     */
    private User userProfile = null;

    private UserType userType = null;
    private boolean error = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag and the hidden action bar let the video fill the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();

        splashVideo = findViewById(R.id.splash_video);
        // The video is addressed by its resource id inside the package.
        fileUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video);

        splashVideo.setVideoURI(fileUri);
        // Navigation is driven only by the end of playback, never by the arrival of the profile.
        splashVideo.setOnCompletionListener(this::videoCompleted);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Must exist before checkInternetConnection, because getUser adds the profile request to
        // it.
        mSubscriptions = new CompositeSubscription();

        checkInternetConnection();
    }

    private void videoCompleted(MediaPlayer mPlayer) {
        // Both fields are set together in handleResponse. Either one being null means there was no
        // token, the request failed, or it has not answered yet.
        if (userProfile != null && userType != null) {
            if (userType.equals(UserType.MODERATOR)) {
                startModeratorProfileActivity(userProfile);
            } else {
                startUserProfileActivity(userProfile);
            }
        } else {
            startMainMenuActivity();
        }
    }

    private void checkInternetConnection() {
        final ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo gives null when no network is active; that case gets the same
        // dialog as a network that is present but not connected.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                // Playback starts only here, so while offline the completion listener never fires
                // and the screen waits on the dialog.
                splashVideo.start();
                checkToken();
            } else {
                showInternetConnectionProblemDialog();
            }
        } else {
            showInternetConnectionProblemDialog();
        }
    }

    private void checkToken() {
        String token = mPreferences.getString("token", null);

        // Without a saved token no request is made, so videoCompleted falls through to the main
        // menu.
        if (token != null) {
            getUser(token);
        }
    }

    private void showInternetConnectionProblemDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("Unable to connect to the internet\n" +
                        "Please, check your internet connection")
                .setPositiveButton("OK", this);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startMainMenuActivity() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // replay it.
        finish();
    }

    /**
     * Unlike startUserProfileActivity, this opens the moderator screen immediately, with no delay.
     */
    private void startModeratorProfileActivity(User userProfile) {
        Intent intent = new Intent(this, ModeratorProfileActivity.class);
        intent.putExtra("user_profile", userProfile);
        startActivity(intent);
        finish();
    }

    private void startUserProfileActivity(User userProfile) {
        Intent intent;
        // The server's type string is upper-cased to match the enum names, e.g. "performer"
        // becomes PERFORMER; a string with no matching constant makes valueOf throw
        // IllegalArgumentException.
        UserType uType = UserType.valueOf(userProfile.getUserType().toUpperCase());
        if (uType.equals(UserType.ADVERTISER)) {
            intent = new Intent(this, AdvertiserProfileActivity.class);
        } else if (uType.equals(UserType.PERFORMER)){
            intent = new Intent(this, PerformerProfileActivity.class);
        } else {
            // Any type other than advertiser or performer discards the saved token, so the next
            // launch won't reuse it, and the user goes to the main menu instead.
            mPreferences.edit().remove("token").commit();
            intent = new Intent(this, MainMenuActivity.class);
        }
        // The chosen screen opens 1000 ms later, and on every branch, the main menu included, it
        // receives the profile as the "user_profile" extra.
        new Handler().postDelayed(() -> {
            intent.putExtra("user_profile", userProfile);
            startActivity(intent);
            finish();
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a profile request still in flight, so its callbacks don't run against a
        // destroyed activity.
        mSubscriptions.unsubscribe();
    }

    private void getUser(String token) {
        // The request runs on the io scheduler and its results are delivered on the main thread,
        // where the callbacks write fields and preferences.
        mSubscriptions.add(NetworkUtils.getRetrofit(token).getUserProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse,this::handleError));
    }

    private void handleResponse(User user) {
        userProfile = user;
        // Same upper-casing as in startUserProfileActivity, e.g. "advertiser" becomes ADVERTISER.
        userType = UserType.valueOf(user.getUserType().toUpperCase());
    }

    /**
     * The saved token is removed only for an HTTP error whose body parses; a network failure, or a
     * body that fails to parse, keeps it. In every error case the profile fields stay null, so the
     * main menu follows the video.
     */
    private void handleError(Throwable error) {

        if (error instanceof HttpException) {

            HttpException exception = (HttpException) error;
            retrofit2.Response<?> response = exception.response();

            // A Gson converter is built on the spot to read the error body as an ErrorResponse.
            GsonConverterFactory converterFactory = GsonConverterFactory.create();

            Converter<ResponseBody, ErrorResponse> errorConverter = null;
            try {
                errorConverter = (Converter<ResponseBody, ErrorResponse>)
                        converterFactory.responseBodyConverter(ErrorResponse.class, new Annotation[0],
                                null);
                ErrorResponse errorResponse = errorConverter.convert(response.errorBody());
                mPreferences.edit().remove("token").commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Runs for the OK button of the connection dialog; if still offline, the check shows a
        // fresh dialog.
        checkInternetConnection();
    }
}
