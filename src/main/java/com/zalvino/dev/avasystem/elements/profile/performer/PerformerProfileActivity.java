/*
 * Hosts the performer profile screen: a navigation drawer whose header shows the signed-in user,
 * and a content container. The container starts with LoadToDeviceFragment and switches between it
 * and ProfileSettingsFragment as drawer items are chosen. Through onSave and onDelete it keeps the
 * Wi-Fi Direct service intent so it can stop the service on logout or destruction. Back navigation
 * pops the fragment back stack, asking for confirmation when the settings fragment's
 * checkOldAndNewValues returns false. setMenuItemChecked restores the drawer highlight from
 * previousMenuItemId.
 */
package com.zalvino.dev.avasystem.elements.profile.performer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.MainMenuActivity;
import com.zalvino.dev.avasystem.elements.profile.ProfileSettingsFragment;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.utils.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PerformerProfileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LoadToDeviceFragment.saveWifiDirectServiceListener, ProfileSettingsFragment.OnSuccessProfileUpdateListener {

    private Toolbar toolbar;
    private TextView nameField;
    private TextView emailField;
    private DrawerLayout drawer;
    private CircleImageView photoView;
    private User user;
    private CompositeSubscription mSubscriptions;
    private SharedPreferences mPreferences;

    /**
     * Non-null only between onSave and onDelete; logout and onDestroy stop the service it names.
     */
    private Intent wifiDirectService = null;
    /**
     * Starts at nav_connect to match the fragment added in onCreate.
     */
    private int currentMenuItemId = R.id.nav_connect;
    /**
     * Read by setMenuItemChecked after a back navigation; until a drawer item is chosen it is 0,
     * which matches neither branch there.
     */
    private int previousMenuItemId;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performer_profile);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The launching intent must carry a User under "user_profile"; its fields are read right
        // below.
        user = (User) getIntent().getSerializableExtra("user_profile");

        drawer = findViewById(R.id.performer_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 1 is taken as the connect entry, the same index setMenuItemChecked uses for
        // nav_connect (index 0 for nav_calc).
        navigationView.getMenu().getItem(1).setChecked(true);

        View headerView = navigationView.getHeaderView(0);
        nameField = headerView.findViewById(R.id.profile_header_name);
        emailField = headerView.findViewById(R.id.profile_header_email);
        photoView = headerView.findViewById(R.id.profile_header_photo);
        nameField.setText(user.getName() + " " + user.getSurname());
        emailField.setText(user.getEmail());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mSubscriptions = new CompositeSubscription();

        // The photo is loaded only for a non-null, non-empty path.
        if(user.getPhotoPath()!= null && !user.getPhotoPath().equals("")) {
            Picasso.with(this)
                    .load(Uri.parse(user.getPhotoPath()))
                    .into(photoView);
        }

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new LoadToDeviceFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.profile_content_container,fragment,"Performer profile fragment");
            transaction.commit();
        }
    }

    private TextView balanceField;


    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A back-stack entry exists only after a drawer choice replaced the fragment, since
            // the initial add is not put on the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.profile_content_container);
                // Exact class match, so only ProfileSettingsFragment itself gets the
                // unsaved-changes check.
                if(fragment.getClass().equals(ProfileSettingsFragment.class)){
                    ProfileSettingsFragment pFragment = (ProfileSettingsFragment)fragment;
                    if(!pFragment.checkOldAndNewValues()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Edit profile")
                                .setMessage("Are you sure to exit without changes?")
                                .setPositiveButton("Yes", (dialog, which) -> {
                                    // Yes pops the settings fragment and restores the highlight;
                                    // Cancel does nothing, so the user stays on the settings
                                    // screen.
                                    getSupportFragmentManager().popBackStack();
                                    setMenuItemChecked();
                                })
                                .setNegativeButton("Cancel", ((dialog, which) -> {

                                }));

                        builder.show();
                    } else {
                        setMenuItemChecked();
                        getSupportFragmentManager().popBackStack();
                    }
                } else {
                    setMenuItemChecked();
                    getSupportFragmentManager().popBackStack();
                }
            } else {
                // With an empty back stack the default behaviour applies.
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Fragment fragment = null;

        // Both ids are updated before any branch, so a nav_calc or logout choice also becomes the
        // previous item.
        previousMenuItemId = currentMenuItemId;
        currentMenuItemId = id;

        if (id == R.id.nav_calc) {
            // The drawer stays open on this branch, because closeDrawer runs only in the else
            // branch.
            Toast.makeText(this,"This page is temporary unavailable", Toast.LENGTH_SHORT).show();
        } else {

            if (id == R.id.nav_connect) {
                fragment = new LoadToDeviceFragment();
            }
            if (id == R.id.nav_prof_settings) {
                // The settings fragment reports saved changes back through onSuccessProfileUpdate
                // and gets the current user as its "user_profile" argument.
                fragment = new ProfileSettingsFragment();
                ((ProfileSettingsFragment) fragment).setOnSuccessUpdateProfileListener(this);
                Bundle args = new Bundle();
                args.putSerializable("user_profile", user);
                fragment.setArguments(args);
            } else if (id == R.id.nav_prof_logout) {
                drawer.closeDrawer(GravityCompat.START);
                // logout calls finish, so the fragment swap below is skipped because fragment is
                // still null.
                logout();
            }

            if (fragment != null) {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.profile_content_container);
                // Choosing the entry already shown adds nothing; each real switch goes on the back
                // stack so Back returns to the earlier screen.
                if (currentFragment.getClass() != fragment.getClass()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.profile_content_container, fragment, "Advertiser profile fragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }

            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Stops the service first. The token is read for the unregister request before it is removed,
     * and commit writes that removal before the main menu starts.
     */
    private void logout() {
        if(wifiDirectService != null) {
            stopService(wifiDirectService);
        }
        unRegisterFCMToken();
        mPreferences.edit().remove("token").commit();
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {

        Log.d("Ava","Destroying performer profile activity");

        // Stops a still-running Wi-Fi Direct service so it does not outlive this screen.
        if(wifiDirectService != null) {
            stopService(wifiDirectService);
        }

        super.onDestroy();
    }

    private void unRegisterFCMToken() {

        // Falls back to an empty string when no token is stored.
        String token = mPreferences.getString("token","");

        // The request runs on the IO scheduler and reports on the main thread; the subscription is
        // kept in mSubscriptions.
        mSubscriptions.add(NetworkUtils.getRetrofit(token).unregisterTokenOnServer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleUnregisterTokenResponse,
                        this::handleUnregisterTokenError
                ));
    }

    /**
     * Success only logs; the token was already removed locally in logout.
     */
    private void handleUnregisterTokenResponse(Response response) {
        Log.d("FCM Token", "FCM token unregistered successfully");
    }

    /**
     * Failure is only logged; logout goes ahead regardless.
     */
    private void handleUnregisterTokenError(Throwable throwable) {
        Log.e("FCM Token", "Failed to unregister FCM token");
    }


    @Override
    public void onSave(Intent intent) {
        this.wifiDirectService = intent;
    }

    @Override
    public void onDelete() {
        this.wifiDirectService = null;
    }


    /**
     * Refreshes the drawer header from the updated user and restores the highlight of the item
     * shown before the settings screen; the photo is reloaded only for a non-null path.
     */
    @Override
    public void onSuccessProfileUpdate(User user) {
        this.user = user;
        emailField.setText(user.getEmail());
        nameField.setText(user.getName() + " " + user.getSurname());
        if(user.getPhotoPath()!= null){
            Picasso.with(this)
                    .load(Uri.parse(user.getPhotoPath()))
                    .into(photoView);
        }
        setMenuItemChecked();
    }

    /**
     * Only nav_calc and nav_connect are handled; any other previous id leaves the checked item as
     * it is.
     */
    private void setMenuItemChecked(){
        if(previousMenuItemId == R.id.nav_calc) {
            navigationView.getMenu().getItem(0).setChecked(true);
        } else if( previousMenuItemId == R.id.nav_connect) {
            navigationView.getMenu().getItem(1).setChecked(true);
        }
    }
}
