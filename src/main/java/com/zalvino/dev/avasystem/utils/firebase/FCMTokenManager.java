/*
 * The server call runs on RxJava's io scheduler, and its result is only logged, on the main
 * thread. Each call's subscription is kept in mSubscriptions.
 */
package com.zalvino.dev.avasystem.utils.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Token refresh service; the new token is sent to the server with updateFCMTokenOnServer.
 */
public class FCMTokenManager extends FirebaseInstanceIdService {

    private SharedPreferences mPreferences;

    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onTokenRefresh() {
        // The preferences must be loaded before updateFCMTokenOnServer is called, because that
        // method reads the stored "token" value from them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateFCMTokenOnServer(FirebaseInstanceId.getInstance().getToken());
    }

    private void updateFCMTokenOnServer(String refreshedToken){
        // The saved "token" preference, or an empty string when none is saved, goes to
        // getRetrofit, and the new FCM token goes in the request.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", "")).updateTokenOnServer(refreshedToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    private void handleResponse(Response response){
        Log.d("FCM Token", "Token has been refreshed");
    }

    private void handleError(Throwable error){
        Log.e("FCM Token", "Token hasn't been refreshed");
    }
}
