/*
 * Runs the sign-in form for one account type. It validates the email and password locally, then
 * sends a login request: a moderator endpoint for MODERATOR, otherwise a user endpoint given the
 * lower-cased type. From the reply it stores the token and registers the device's Firebase token
 * with the server. It then fetches the profile and opens the matching profile screen only if the
 * server's type equals the chosen one. The type comes from the "user" argument, or is UNKNOWN
 * without arguments, in which case UserTypeSwitchDialogFragment asks for it and answers through
 * onResponse. The host activity must implement OnSuccessLoginListener, and every request shares
 * one CompositeSubscription cancelled in onDestroyView.
 */
package com.zalvino.dev.avasystem.elements.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.profile.advertiser.AdvertiserProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.moderator.ModeratorProfileActivity;
import com.zalvino.dev.avasystem.elements.profile.performer.PerformerProfileActivity;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.ErrorResponse;
import com.zalvino.dev.avasystem.utils.Response;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginFragment extends Fragment implements UserTypeSwitchDialogFragment.UserTypeSwitchDialogResponse {

    private final String LOGIN_STR = "signIn";
    private final String GO_TO_REG_STR = "goToReg";

    /**
     * Rebuilt in each onCreateView because an unsubscribed CompositeSubscription immediately
     * cancels anything added to it afterwards.
     */
    private CompositeSubscription mSubscriptions;
    /**
     * Set in onAttach and cleared in onDetach; it is only valid while the fragment is attached.
     */
    private OnSuccessLoginListener mListener;
    private SharedPreferences mSharedPreferences;

    private TextInputLayout emailFieldLayout;
    private TextInputLayout passwdFieldLayout;

    private EditText emailField;
    private EditText passwdField;

    private TextView header;
    private TextView errorTextView;


    private Button loginBtn;
    private TextView goToRegisterBtn;
    private TextView switchUserTypeBtn;

    private ProgressBar pBar;

    /**
     * The chosen account type; it sets the header, the login endpoint and its type parameter,
     * whether the registration link shows, and the type the profile must match.
     */
    private UserType userType;

    public LoginFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        try {
            // getArguments is null when no arguments were set, and the resulting
            // NullPointerException is caught to fall back to UNKNOWN.
            userType = (UserType) getArguments().getSerializable("user");
        } catch (NullPointerException e){
            userType = UserType.UNKNOWN;
        }

        mSubscriptions = new CompositeSubscription();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailFieldLayout = view.findViewById(R.id.emailTextLayout);
        passwdFieldLayout = view.findViewById(R.id.passwordTextLayout);

        emailField = view.findViewById(R.id.email);
        passwdField = view.findViewById(R.id.password);

        header = view.findViewById(R.id.signInHeader);

        errorTextView = view.findViewById(R.id.errorLoginText);

        loginBtn = view.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(v -> loginButtonPressed());

        goToRegisterBtn = view.findViewById(R.id.goToRegisterBtn);
        goToRegisterBtn.setOnClickListener(v -> goToRegisterButtonPressed());

        switchUserTypeBtn = view.findViewById(R.id.switchUserTypeBtn);
        switchUserTypeBtn.setOnClickListener(v -> switchUserTypePressed());

        pBar = view.findViewById(R.id.loginPB);

        // With no type chosen yet, the switch dialog opens at once, and its choice arrives in
        // onResponse, which also sets the header.
        if (userType.equals(UserType.UNKNOWN)) {
            UserTypeSwitchDialogFragment dialog = new UserTypeSwitchDialogFragment();
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "SwitchUserTypeDialogFragment");
        } else {
            setHeader(userType);
        }
    }

    /**
     * Picks the header text per type; UNKNOWN gets the generic sign-in title.
     */
    private void setHeader(UserType userType) {
        if (userType.equals(UserType.ADVERTISER)) {
            header.setText(R.string.sign_in_as_av);
        } else if (userType.equals(UserType.PERFORMER)) {
            header.setText(R.string.sign_in_as_perf);
        } else if (userType.equals(UserType.MODERATOR)) {
            header.setText(R.string.sign_in_as_mod);
        } else                                          {
            header.setText(R.string.sign_in);
        }
    }

    /**
     * Called when "LOGIN" button is pressed.
     */
    public void loginButtonPressed() {
        // Hides the previous server error before a new attempt.
        errorTextView.setVisibility(View.GONE);


        String email = emailField.getText().toString();
        String passwd = passwdField.getText().toString();

        emailFieldLayout.setErrorEnabled(false);
        passwdFieldLayout.setErrorEnabled(false);

        // Only a pair that passes the local checks is sent to the server.
        if(checkCredentials(email, passwd)) {
            startLogin(email, passwd);
        }


    }

    /**
     * Called whet "SIGN UP" button is pressed. Starts registration fragment.
     */
    public void goToRegisterButtonPressed() {

        // Swaps this fragment out of the shared container for registration, passing the current
        // type under the same "user" key that this fragment reads.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        RegistrerFragment fragment = new RegistrerFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", userType);
        fragment.setArguments(args);

        ft.replace(R.id.sign_fragment_container, fragment);
        ft.commit();
    }

    private void switchUserTypePressed() {
        UserTypeSwitchDialogFragment dialog = new UserTypeSwitchDialogFragment();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "SwitchUserTypeDialogFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host can't take the success callback, since
        // handleProfileResponse calls mListener without a null check.
        if(context instanceof OnSuccessLoginListener) {
            mListener = (OnSuccessLoginListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * Checks email and passwrd fields. If all is correct returns true.
     * Otherwise sets error messages.
     */
    private Boolean checkCredentials(String email, String passwd) {

        emailFieldLayout.setErrorEnabled(false);
        passwdFieldLayout.setErrorEnabled(false);

        Boolean isOk = true;

        // check all
        if(TextUtils.isEmpty(email) && TextUtils.isEmpty(passwd)) {
            emailFieldLayout.setError(getString(R.string.login_email_error));
            emailFieldLayout.setErrorEnabled(true);

            passwdFieldLayout.setError(getString(R.string.login_passwd_error));
            passwdFieldLayout.setErrorEnabled(true);

            isOk = false;
            // check email field
        } else if (TextUtils.isEmpty(email)){
            emailFieldLayout.setError(getString(R.string.login_email_error));
            emailFieldLayout.setErrorEnabled(true);

            isOk = false;
        // check passwd field
        }  else if (TextUtils.isEmpty(passwd)){
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailFieldLayout.setError(getString(R.string.login_email_invalid));
                emailFieldLayout.setErrorEnabled(true);
            }
            passwdFieldLayout.setError(getString(R.string.login_passwd_error));
            passwdFieldLayout.setErrorEnabled(true);

            isOk = false;

        }else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            emailFieldLayout.setError(getString(R.string.login_email_invalid));
            emailFieldLayout.setErrorEnabled(true);

            isOk = false;
        }

        return isOk;
    }

    /**
     * Send login request and user type to server.
     */
    private void startLogin(String username, String password) {

        // The button is hidden while a request runs to block a second submission. Every error path
        // and the UNKNOWN branch in handleProfileResponse make it visible again.
        loginBtn.setVisibility(View.GONE);
        pBar.setVisibility(View.VISIBLE);

        // Moderators use their own endpoint with no type parameter; other types send the enum name
        // lower-cased, e.g. PERFORMER as "performer".
        if(userType.equals(UserType.MODERATOR)) {
            mSubscriptions.add(NetworkUtils.getRetrofit().loginModerator(username, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleLoginResponse, this::handleLoginError));
        } else {
            mSubscriptions.add(NetworkUtils.getRetrofit().loginUser(username, password,
                    userType.toString().toLowerCase())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleLoginResponse, this::handleLoginError));
        }
    }

    /**
     * Send request to receive user profile.
     */
    private void goToUserProfile(String token) {
        // Builds a client that sends the fresh token, so the profile returned belongs to the
        // account just logged in.
        mSubscriptions.add(NetworkUtils.getRetrofit(token).getUserProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleProfileResponse, this::handleProfileError));
    }

    /**
     * Stores the token and opens the moderator screen directly, without fetching or checking a
     * profile.
     */
    private void moderatorHandleResponse(Response response) {
        registerFCMToken(response.getMessage());

        // keep token
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("token", response.getMessage());
        editor.apply();


        Intent intent = new Intent(getContext(), ModeratorProfileActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The response's message field carries the token; commit writes it synchronously before the
     * follow-up requests start.
     */
    private void handleLoginResponse(Response response) {
        // keep token
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("token", response.getMessage());
        editor.commit();

        // Firebase token registration and the profile fetch run independently, and only the
        // profile result decides navigation.
        registerFCMToken(response.getMessage());
        goToUserProfile(response.getMessage());

    }

    /**
     * Called when error response from server was received.
     * Changes error message depending on error from server.
     */
    @Nullable
    private void handleLoginError(Throwable error) {
        // Restores the button and hides the spinner first, so every error path leaves the form
        // usable.
        loginBtn.setVisibility(View.VISIBLE);
        pBar.setVisibility(View.GONE);

        if (error instanceof HttpException) {

            HttpException exception = (HttpException) error;
            retrofit2.Response<?> response = exception.response();

            GsonConverterFactory converterFactory = GsonConverterFactory.create();

            Converter<ResponseBody, ErrorResponse> errorConverter = null;
            try {
                errorConverter = (Converter<ResponseBody, ErrorResponse>)
                        converterFactory.responseBodyConverter(ErrorResponse.class, new Annotation[0],
                                null);
                ErrorResponse errorResponse = errorConverter.convert(response.errorBody());
                // Only these two server messages set new text; any other message leaves whatever
                // text errorTextView already held, which is then shown.
                if (errorResponse.getMessage().equals("Invalid credentials")) {
                    errorTextView.setText(R.string.login_common_error);
                } else if(errorResponse.getMessage().equals("Error while user authentication")) {
                    errorTextView.setText(R.string.auth_server_error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorTextView.setText(R.string.auth_server_error);
            }
        } else {
            // Any failure other than an HTTP error response is reported as a connection problem.
            errorTextView.setText(R.string.connection_problems);
        }

        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Receives user type from server and proceed accordingly.
     */
    private void handleProfileResponse(User user) {
        UserType uType = UserType.valueOf(user.getUserType().toUpperCase());

        // An account of another type is refused with the same message as bad credentials; for
        // example, a performer signing in on the advertiser form.
        if (!uType.equals(userType)) {
            loginBtn.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
            errorTextView.setText(R.string.login_common_error);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            Intent intent;
            if (userType.equals(UserType.ADVERTISER)){
                intent = new Intent(getContext(), AdvertiserProfileActivity.class);
            } else if (userType.equals(UserType.PERFORMER)) {
                intent = new Intent(getContext(), PerformerProfileActivity.class);
            } else if (userType.equals(UserType.MODERATOR)){
                intent = new Intent(getContext(), ModeratorProfileActivity.class);
            } else {
                // Reached only when both types are UNKNOWN; the form is restored with no message
                // and no navigation.
                loginBtn.setVisibility(View.VISIBLE);
                pBar.setVisibility(View.GONE);
                return;
            }

            // Starts the profile in a fresh task with earlier activities cleared, so Back does not
            // return to sign-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("user_profile", user);
            startActivity(intent);
            // Tells the host that login is done, after the profile screen has been started.
            mListener.onSuccessLogin();
        }
    }

    /**
     * Called when error response from server was received.
     * Changes error message depending on error from server.
     */
    private void handleProfileError(Throwable error) {
        loginBtn.setVisibility(View.VISIBLE);
        pBar.setVisibility(View.GONE);

        // An HTTP error here means the profile request was refused after a successful login, so it
        // is shown as a server error rather than bad credentials.
        if (error instanceof HttpException) {

             errorTextView.setText(R.string.auth_server_error);
        } else {
            errorTextView.setText(R.string.connection_problems);
        }

        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(UserType result) {
        userType = result;
        setHeader(userType);
        if (userType.equals(UserType.MODERATOR)) {
            goToRegisterBtn.setVisibility(View.GONE);
        } else {
            goToRegisterBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listener interface.
     */
    public interface OnSuccessLoginListener {
        void onSuccessLogin();
    }

    private void registerFCMToken(String jwtToken) {
        // The Firebase instance token is sent with the login JWT; its result is only logged and
        // never affects sign-in.
        String token = FirebaseInstanceId.getInstance().getToken();

        mSubscriptions.add(NetworkUtils.getRetrofit(jwtToken)
                .registerTokenOnServer(token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleRegisterTokenResponse,this::handleRegisterTokenError));
    }

    private void handleRegisterTokenResponse(Response response) {
        Log.d("FCM Token", "FCM token registered successfully");
    }

    private void handleRegisterTokenError(Throwable error) {
        Log.e("FCM Token", "Failed to register FCM token");
    }
}
