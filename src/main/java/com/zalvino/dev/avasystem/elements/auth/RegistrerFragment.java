/*
 * Collects registration details in a form, checks them locally and sends a new user to the server,
 * then moves to the login screen on success. The user type arrives in the fragment arguments and
 * decides whether the car model and number fields are shown and required. Pressing register runs
 * resetErrors, then checkFields, then builds a User and starts an asynchronous request. Its result
 * reaches handleResponse or handleError on the main thread. The birth date is picked through a
 * dialog whose choice is stored in the year, month and day fields and shown as text; the request
 * is built from those fields, not from the text.
 */
package com.zalvino.dev.avasystem.elements.auth;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.CreateUserFactory;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.users.UserType;
import com.zalvino.dev.avasystem.utils.ErrorResponse;
import com.zalvino.dev.avasystem.utils.Response;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RegistrerFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView. PERFORMER adds the car fields to the form and to
     * validation, and the value is handed on unchanged to the login fragment.
     */
    private UserType userType;


    private EditText nameField;
    private TextInputLayout nameFieldLayout;
    /**
     * Holds the registration request so it can be cancelled with the view.
     */
    private CompositeSubscription mSubscriptions;

    private EditText surnameField;
    private TextInputLayout surnnameFieldLayout;
    private EditText middleNameField;
    private TextInputLayout middleNameFieldLayout;
    private EditText birthDateField;
    private TextInputLayout birthFieldLayout;
    private EditText emailField;
    private TextInputLayout emailFieldLayout;
    private EditText paswdField;
    private TextInputLayout passwdFieldLayout;
    private EditText confPasswdField;
    private TextInputLayout confPasswdFieldLayout;

    private EditText carModel;
    private TextInputLayout carModelFieldLayout;
    private EditText carNumber;
    private TextInputLayout carNumberFieldLayout;



    /**
     * One form-wide message for server or connection errors, as opposed to the per-field errors on
     * the layouts; resetErrors hides it.
     */
    private TextView errorText;
    private CheckBox agreeWithTerms;
    private TextView termsOfUseBtn;


    private Button registerBtn;
    private ProgressBar pBar;

    private OnFragmentInteractionListener mListener;
    /**
     * Date-picker state. month is one-based, as shown in the field.
     */
    private int year;
    private int month;
    private int day;

    public RegistrerFragment() {
        // Required empty public constructor
    }






    /**
     * The arguments must hold a UserType under the key "user". Without it userType stays null and
     * the equals calls in onViewCreated and checkFields throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        userType = (UserType)getArguments().getSerializable("user");
        // Created anew for each view because onDestroyView unsubscribes the old one, and an
        // unsubscribed CompositeSubscription unsubscribes anything added to it later.
        mSubscriptions = new CompositeSubscription();
        return inflater.inflate(R.layout.fragment_registrer, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running would answer to a view that is gone, so it is dropped with it.
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameFieldLayout = view.findViewById(R.id.regNameTextLayout);
        surnnameFieldLayout = view.findViewById(R.id.regSurnameLayout);
        middleNameFieldLayout = view.findViewById(R.id.regMiddleNameTextLayout);
        birthFieldLayout = view.findViewById(R.id.regBirthdateLayout);
        carNumberFieldLayout = view.findViewById(R.id.regCarNumberTextLayout);
        carModelFieldLayout = view.findViewById(R.id.regCarModelTextLayout);
        emailFieldLayout = view.findViewById(R.id.regEmailTextLayout);
        passwdFieldLayout = view.findViewById(R.id.regPasswordLayout);
        confPasswdFieldLayout = view.findViewById(R.id.regConfPasswordTextLayout);

        nameField = view.findViewById(R.id.regName);
        surnameField = view.findViewById(R.id.regSurname);
        middleNameField = view.findViewById(R.id.regMiddleName);
        birthDateField = view.findViewById(R.id.regBirthdate);
        // The focus listener opens the picker only when focus is gained. The click listener passes
        // true, so tapping a field that already has focus, which fires no focus change, still
        // opens it.
        birthDateField.setOnFocusChangeListener(this::showDatePicker);
        birthDateField.setOnClickListener((v) -> showDatePicker(v, true));
        emailField = view.findViewById(R.id.regEmail);
        paswdField = view.findViewById(R.id.regPassword);
        confPasswdField = view.findViewById(R.id.regConfPassword);
        agreeWithTerms = view.findViewById(R.id.regTermsAgree);
        errorText = view.findViewById(R.id.errorRegTextView);
        carModel = view.findViewById(R.id.carModel);
        carNumber = view.findViewById(R.id.carNumber);
        // Car fields are made visible only for performers. For other types their text is still
        // passed to the user factory but never checked.
        if(userType.equals(UserType.PERFORMER)){
            carNumberFieldLayout.setVisibility(View.VISIBLE);
            carModelFieldLayout.setVisibility(View.VISIBLE);
        }

        termsOfUseBtn = view.findViewById(R.id.termsOfUseBtn);
        // Shows the terms text in a dialog whose OK button only cancels it; agreement itself is
        // recorded by the checkbox.
        termsOfUseBtn.setOnClickListener((view1) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.term_of_use_title)
                    .setMessage(R.string.terms_of_use_text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        registerBtn = view.findViewById(R.id.regRegisterBtn);
        registerBtn.setOnClickListener((view1) -> registerBtnPressed());
        pBar = view.findViewById(R.id.registerPB);

        // Seeds the picker with today's date, with the month shifted to one-based. These values
        // only reach a request once the birth date field has text, since checkFields rejects an
        // empty field.
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        day = now.get(Calendar.DAY_OF_MONTH);
        month = now.get(Calendar.MONTH) + 1;
    }

    /**
     * Used both as the focus listener and by the click listener; losing focus does nothing.
     */
    private void showDatePicker(View view, boolean hasFocused){
        if(hasFocused){
            // The dialog expects a zero-based month.
            DatePickerDialog dtDialog = new DatePickerDialog(getContext(), this::setDate, year, month - 1, day);
            dtDialog.show();
        }

    }

    /**
     * Receives a zero-based month from the dialog, stores it one-based and writes the date as
     * day.month.year with day and month padded to two digits. For example day 5 with picker month
     * 2 becomes 05.03.1990, and day 15 with picker month 11 becomes 15.12.1990.
     */
    private void setDate(DatePicker dp, int year, int month, int day){
        this.day = day;
        this.month = month + 1;
        this.year = year;
        // Each branch pads only the parts below 10, since day runs 1 to 31 and the stored month 1
        // to 12.
        if(day >= 0 && day <= 9 && this.month >= 0 && this.month <= 9){
            birthDateField.setText("0"+ day + ".0" + (this.month) + "." + year);
        }else{
            if (day >= 0 && day <= 9){
                birthDateField.setText("0"+ day + "." + (this.month) + "." + year);
            }else{
                if (this.month >= 0 && this.month <= 9){
                    birthDateField.setText(day + ".0" + (this.month) + "." + year);
                }else{
                    birthDateField.setText(day + "." + (this.month) + "." + year);
                }
            }
        }
    }

    /**
     * Clears every earlier error mark first, so only the current failures are shown.
     */
    private void registerBtnPressed(){
        resetErrors();
        if (checkFields()){
            // The birth date is sent as month.day.year from the stored fields without padding, so
            // 5 March 1990 becomes 3.5.1990, unlike the padded day-first text shown in the field.
            User user = CreateUserFactory.createUser(nameField.getText().toString(),
                    surnameField.getText().toString(),
                    middleNameField.getText().toString(),
                    String.valueOf(month) + "." + String.valueOf(day) + "." + String.valueOf(year),
                    emailField.getText().toString(),
                    paswdField.getText().toString(),
                    userType,
                    carModel.getText().toString(),
                    carNumber.getText().toString());

            startRegister(user);


        }
    }

    /**
     * Forwards to the host only while attached, since onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onRegisterFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails attachment with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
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
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onRegisterFragmentInteraction(Uri uri);
    }

    private void startRegister(User user){
        // The button is hidden while the request runs so it cannot be sent twice; handleError
        // shows it again.
        pBar.setVisibility(View.VISIBLE);
        registerBtn.setVisibility(View.GONE);
        // The call runs on the io scheduler and its result is delivered on the main thread, so
        // both handlers may touch views. Keeping the subscription lets onDestroyView cancel it.
        mSubscriptions.add(NetworkUtils.getRetrofit().registerUser(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::handleError));
    }

    private void handleResponse(Response response){
        // Only the message "success" hides the progress bar and leaves for the login screen; any
        // other message changes nothing on screen.
        if(response.getMessage().equals("success")){
            pBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), getString(R.string.reg_create_acc_success), Toast.LENGTH_SHORT).show();
            goToLoginPage();
        }
    }

    private void handleError(Throwable throwable){
        pBar.setVisibility(View.GONE);
        registerBtn.setVisibility(View.VISIBLE);
        // An HttpException means the server answered with an error status, and its body is parsed
        // with Gson into ErrorResponse. Any other throwable, such as a network failure, is shown
        // as a connection problem.
        if ( throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            retrofit2.Response<?> response = exception.response();
            GsonConverterFactory factory = GsonConverterFactory.create();

            try {
                Converter<ResponseBody, ?> converter = factory.responseBodyConverter(ErrorResponse.class, new Annotation[0], null);
                ErrorResponse errorResponse = (ErrorResponse) converter.convert(response.errorBody());
                // Two known server messages map to user-facing strings. For any other message the
                // error text keeps whatever it last held.
                if (errorResponse.getMessage().equals("User is already registered")){
                    errorText.setText(R.string.reg_common_error);
                }else if (errorResponse.getMessage().equals("Error while register new user")){
                    errorText.setText(R.string.reg_server_error);
                }
            } catch (IOException e) {
                // A body that cannot be parsed is only logged; the error text is still made
                // visible below.
                e.printStackTrace();
            }
        }else{
            errorText.setText(R.string.connection_problems);
        }
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes every mark checkFields can set, including the red colour on the terms checkbox and
     * link.
     */
    private void resetErrors(){
        errorText.setVisibility(View.GONE);
        nameFieldLayout.setErrorEnabled(false);
        surnnameFieldLayout.setErrorEnabled(false);
        middleNameFieldLayout.setErrorEnabled(false);
        birthFieldLayout.setErrorEnabled(false);
        carModelFieldLayout.setErrorEnabled(false);
        carNumberFieldLayout.setErrorEnabled(false);
        emailFieldLayout.setErrorEnabled(false);
        passwdFieldLayout.setErrorEnabled(false);
        confPasswdFieldLayout.setErrorEnabled(false);
        agreeWithTerms.setTextColor(Color.BLACK);
        termsOfUseBtn.setTextColor(Color.BLACK);
    }

    /**
     * Runs every check without stopping at the first failure, so all problem fields show their
     * errors together. Returns true only when no check failed.
     */
    private boolean checkFields(){
        boolean result = true;
        int errors = 0;
        if (TextUtils.isEmpty(nameField.getText().toString())){
            nameFieldLayout.setError(getString(R.string.reg_name_empty));
            nameFieldLayout.setErrorEnabled(true);
            errors++;
        }
        if (TextUtils.isEmpty(surnameField.getText().toString())){
            surnnameFieldLayout.setError(getString(R.string.reg_sur_empty));
            surnnameFieldLayout.setErrorEnabled(true);
            errors++;
        }
        if (TextUtils.isEmpty(middleNameField.getText().toString())){
            middleNameFieldLayout.setError(getString(R.string.reg_middle_empty));
            middleNameFieldLayout.setErrorEnabled(true);
            errors++;
        }
        if (TextUtils.isEmpty(birthDateField.getText().toString())){
            birthFieldLayout.setError(getString(R.string.reg_birthdate_empty));
            birthFieldLayout.setErrorEnabled(true);
            errors++;
        }
        if(userType.equals(UserType.PERFORMER)){
            if (TextUtils.isEmpty(carModel.getText().toString())){
                carModelFieldLayout.setError(getString(R.string.reg_car_model_empty));
                carModelFieldLayout.setErrorEnabled(true);
                errors++;
            }
            if (TextUtils.isEmpty(carNumber.getText().toString())){
                carNumberFieldLayout.setError(getString(R.string.reg_car_number_empty));
                carNumberFieldLayout.setErrorEnabled(true);
                errors++;
            }
        }

        // An empty email and a malformed email get different messages; the format test uses the
        // platform's email address pattern.
        if (!TextUtils.isEmpty(emailField.getText().toString())){
            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                emailFieldLayout.setError(getString(R.string.login_email_invalid));
                emailFieldLayout.setErrorEnabled(true);
                errors++;
            }
        }else{
            emailFieldLayout.setError(getString(R.string.reg_empty_email));
            emailFieldLayout.setErrorEnabled(true);
            errors++;
        }
        String passwd = paswdField.getText().toString();
        if (!TextUtils.isEmpty(passwd)){
            // Requires at least one uppercase letter, one lowercase letter and one digit, with
            // eight or more characters in all. For example Passw0rd passes, while password1 fails
            // for lack of an uppercase letter.
            Pattern p = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,}$");
            Matcher m = p.matcher(paswdField.getText());
            if (!m.matches()){
                passwdFieldLayout.setError(getString(R.string.reg_passwd_invalid));
                passwdFieldLayout.setErrorEnabled(true);
                errors++;
            }
            // The confirmation is compared only when a password was entered, and is compared even
            // if the password failed the pattern, so both errors can show at once.
            String confPasswd = confPasswdField.getText().toString();
            if (!confPasswd.equals(passwd)){
                confPasswdFieldLayout.setError(getString(R.string.reg_passwd_not_match));
                confPasswdFieldLayout.setErrorEnabled(true);
                errors++;
            }
        }else{
            passwdFieldLayout.setError(getString(R.string.reg_empty_passwd));
            passwdFieldLayout.setErrorEnabled(true);
            errors++;
        }

        // An unchecked terms box gets no text error; the box and the terms link turn red instead.
        if(!agreeWithTerms.isChecked()){
            agreeWithTerms.setTextColor(Color.RED);
            termsOfUseBtn.setTextColor(Color.RED);
            errors++;
        }

        if (errors != 0){
            result = false;
        }
        return result;
    }

    private void goToLoginPage(){
        // Replaces the form with the login fragment without adding to the back stack, passing the
        // same user type under "user".
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", userType);

        fragment.setArguments(args);


        ft.replace(R.id.sign_fragment_container, fragment);
        ft.commit();
    }

}
