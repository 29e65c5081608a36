/*
 * Hosts the login and registration fragments in one container, passing each the user type that
 * arrived in the starting intent under EXTRA_LOGIN. It starts on the login fragment and finishes
 * itself when that fragment reports a successful login. setFragment swaps between the two fragment
 * classes and keeps the previous one on the back stack.
 */
package com.zalvino.dev.avasystem.elements.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.users.UserType;

import rx.subscriptions.CompositeSubscription;

public class SignInUpActivity extends AppCompatActivity implements LoginFragment.OnSuccessLoginListener, RegistrerFragment.OnFragmentInteractionListener {

    /**
     * Key of the intent extra carrying the UserType; onCreate reads it and hands it to the first
     * fragment as the "user" argument.
     */
    public static final String EXTRA_LOGIN = "com.zalvino.dev.ava.LOGIN";
    private SharedPreferences mSharedPreferences;

    private UserType userType;

    private CompositeSubscription mSubscriptions;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_up);

        userType = (UserType) getIntent().getSerializableExtra(EXTRA_LOGIN);

        mSubscriptions = new CompositeSubscription();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LoginFragment loginFragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", userType);
        loginFragment.setArguments(args);


        // The first fragment is added rather than replaced, so nothing is put on the back stack
        // for it. A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.sign_fragment_container, loginFragment)
                    .commit();
        }


    }




    @Override
    public void onSuccessLogin() {
        finish();
    }


    @Override
    public void onRegisterFragmentInteraction(Uri uri) {

    }

    /**
     * Метод для установки фрагмента. На вход принимает класс фрагмента
     * и устанавливает его как основной. Вызывает внутри себя
     * {@link android.support.v4.app.FragmentTransaction#replace}. Старый
     * фрагмент попадает в backstack
     */
    private void setFragment(Class fragmentClass) throws NullPointerException{

        // Only the two auth fragment classes are built. Any other class leaves fragment null and
        // ends in the NullPointerException below.
        Fragment fragment = null;
        if (fragmentClass.equals(LoginFragment.class)){
            fragment = new LoginFragment();
        }else if (fragmentClass.equals(RegistrerFragment.class)){
            fragment = new RegistrerFragment();
        }

        if (fragment == null){
            throw new NullPointerException("fragment is undefined");
        }

        Bundle args = new Bundle();
        // RegistrerFragment reads its user type from this key in onCreateView, so every fragment
        // built here must get it.
        args.putSerializable("user", userType);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.sign_fragment_container, fragment)
                .addToBackStack(null)
                .commit();

    }


}
