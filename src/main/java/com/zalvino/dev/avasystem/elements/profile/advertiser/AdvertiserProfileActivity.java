/*
 * Runs the advertiser's profile screen, a navigation drawer whose menu swaps project lists, the
 * upload form and profile settings into one content container, under a header built from the user
 * passed in the intent. Each drawer selection moves the current menu id into previousMenuItemId,
 * and each back press that pops the fragment back stack re-checks the menu item recorded there.
 * Leaving the settings fragment asks for confirmation when checkOldAndNewValues returns false. The
 * settings fragment reports saved changes back through onSuccessProfileUpdate, which refreshes the
 * header. Logout asks the server to unregister the stored token, removes it and returns to the
 * main menu.
 */
package com.zalvino.dev.avasystem.elements.profile.advertiser;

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

public class AdvertiserProfileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ProfileSettingsFragment.OnSuccessProfileUpdateListener {


    private DrawerLayout drawer;

    /**
     * Read from the "user_profile" extra and dereferenced straight away in onCreate, so the
     * activity cannot start without that extra; replaced by each successful profile update.
     */
    private User user;
    /**
     * Holds the menu id that was current before the last selection; it stays 0 until the first
     * selection, and 0 matches no menu id, so setMenuItemChecked changes nothing then.
     */
    private int previousMenuItemId;
    /**
     * Starts on active projects, matching the fragment added first and the menu item checked in
     * onCreate.
     */
    private int currentMenuItemId = R.id.nav_proj_active;
    private SharedPreferences mPreferences;
    private CompositeSubscription mSubscriptions;
    private TextView nameField, emailField, balanceField;
    private CircleImageView photoView;

    private NavigationView navigationView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser_profile);

        user = (User)getIntent().getSerializableExtra("user_profile");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        drawer = findViewById(R.id.advertiser_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        nameField = headerView.findViewById(R.id.profile_header_name);
        emailField = headerView.findViewById(R.id.profile_header_email);
        photoView = headerView.findViewById(R.id.profile_header_photo);

        nameField.setText(user.getName() + " " + user.getSurname());
        emailField.setText(user.getEmail());

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSubscriptions = new CompositeSubscription();

        // Index 2 is the active projects entry, the same index setMenuItemChecked uses for
        // nav_proj_active.
        navigationView.getMenu().getItem(2).setChecked(true);

        // Both null and empty paths are skipped, so the header keeps its layout image.
        if(user.getPhotoPath() != null && !user.getPhotoPath().equals(""))
            Picasso.with(this).load(Uri.parse(user.getPhotoPath())).into(photoView);

        // The first fragment is added without a back stack entry, so pressing back on it falls
        // through to super.onBackPressed(). A recreated activity gets its fragments back from the
        // saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new AdvCurrentProjectsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.profile_content_container, fragment, "Advertiser profile fragment");
            ft.commit();
        }


    }

    /**
     * Closing an open drawer takes priority over leaving the current fragment; with an empty back
     * stack the default handling runs, which leaves this activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.profile_content_container);

            // An exact class match, so only the settings fragment gets the unsaved-changes check.
            if (fragment.getClass().equals(ProfileSettingsFragment.class)) {
                ProfileSettingsFragment pFragment = (ProfileSettingsFragment) fragment;

                // When checkOldAndNewValues returns false, the fragment stays until the user
                // confirms; choosing no leaves both the fragment and the menu check unchanged.
                if(!pFragment.checkOldAndNewValues()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // set title
                    builder.setTitle(R.string.edit_profile_dialog_title)
                            // set dialog message
                            .setMessage(R.string.edit_profile_dialog_text)
                            // yes button discards the changes and returns to the previous fragment
                            .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                                getSupportFragmentManager().popBackStack();
                                setMenuItemChecked();
                            })
                            // no button to cancel the dialog
                            .setNegativeButton(R.string.button_no, (dialog, id) -> {
                                //do nothing
                            });
                    builder.show();
                }
                else {
                    setMenuItemChecked();
                    getSupportFragmentManager().popBackStack();
                }
            }
            else {
                setMenuItemChecked();
                getSupportFragmentManager().popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only updates the menu state for the upload screen; no fragment is replaced here, and the old
     * current id becomes the one a back press restores.
     */
    public void fabClicked(){
        previousMenuItemId = currentMenuItemId;
        currentMenuItemId = R.id.nav_proj_upload;
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every selection, including settings and logout, shifts the ids. Example: from active
     * projects choose expired, so previous is nav_proj_active and current is nav_proj_expired;
     * back then pops the expired list and re-checks item 2.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Fragment fragment = null;

        previousMenuItemId = currentMenuItemId;
        currentMenuItemId = id;

        if (id == R.id.nav_proj_upload) {
            fragment = new AdvLoadProjectFragment();
        }
        else if (id == R.id.nav_proj_processing) {
            fragment = new AdvProcessingProjectsFragment();
        }
        else if (id == R.id.nav_proj_active) {
            fragment = new AdvCurrentProjectsFragment();
        }
        else if (id == R.id.nav_proj_expired) {
            fragment = new AdvExpiredProjectsFragment();
        }
        else if (id == R.id.nav_prof_settings) {
            // The settings fragment gets the current user through its arguments and reports saved
            // changes to this activity.
            fragment = new ProfileSettingsFragment();
            ((ProfileSettingsFragment) fragment).setOnSuccessUpdateProfileListener(this);
            Bundle args = new Bundle();
            args.putSerializable("user_profile", user);
            fragment.setArguments(args);
        }
        else if (id == R.id.nav_prof_logout) {

            drawer.closeDrawer(GravityCompat.START);
            logout();
        }
        if(fragment != null) {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.profile_content_container);
            // Choosing the screen already shown commits nothing, so repeated taps do not stack
            // duplicate back stack entries.
            if(currentFragment.getClass() != fragment.getClass()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Each replacement goes on the back stack, which is what makes onBackPressed pop
                // instead of leaving.
                ft.replace(R.id.profile_content_container, fragment, fragment.getClass().toString());
                ft.addToBackStack(null);
                ft.commit();
            }
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The token must still be in preferences when unRegisterFCMToken reads it, so removal comes
     * after the request is built; the request runs on an io thread while the activity finishes.
     */
    private void logout() {
        unRegisterFCMToken();
        mPreferences.edit().remove("token").commit();
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    private void unRegisterFCMToken(){
        String token = mPreferences.getString("token", "");
        // The token authenticates the request; an empty string is passed when none is stored.
        mSubscriptions.add(NetworkUtils.getRetrofit(token).unregisterTokenOnServer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleUnregisterTokenResponse, this::handleUnregisterTokenError));
    }

    /**
     * The reply is only logged; nothing on screen depends on it.
     */
    private void handleUnregisterTokenResponse(final Response response) {
        Log.d("FCM Token", "FCM token unregistered successfully");
    }

    /**
     * A failed unregister is only logged and does not stop the logout.
     */
    private void handleUnregisterTokenError(Throwable error) {
        Log.e("FCM Token", "Failed to unregister FCM token");
    }

    /**
     * Unlike onCreate, only a null photo path is skipped here. The settings item stays the current
     * id, and the item checked is the one recorded before settings was opened.
     */
    @Override
    public void onSuccessProfileUpdate(User user){

        this.user = user;
        emailField.setText(user.getEmail());
        nameField.setText(user.getName() + " " + user.getSurname());
        if (user.getPhotoPath() != null){
            Picasso.with(this).load(Uri.parse(user.getPhotoPath())).into(photoView);
        }

        setMenuItemChecked();

    }

    /**
     * Maps the previous id to a fixed menu index from 0 to 3; settings, logout or 0 leave the
     * checked item as it is.
     */
    private void setMenuItemChecked(){
        if(previousMenuItemId == R.id.nav_proj_upload){
            navigationView.getMenu().getItem(0).setChecked(true);
        }
        else if(previousMenuItemId == R.id.nav_proj_processing){
            navigationView.getMenu().getItem(1).setChecked(true);
        }
        else if(previousMenuItemId == R.id.nav_proj_active){
            navigationView.getMenu().getItem(2).setChecked(true);
        }
        else if(previousMenuItemId == R.id.nav_proj_expired){
            navigationView.getMenu().getItem(3).setChecked(true);
        }
    }

}
