/*
 * Moderator profile screen. The drawer switches profile_content_container between the manage list
 * and the processing list, and it also offers logout. onCreate reads the User from the
 * "user_profile" extra to fill the drawer header and adds the manage list on a fresh start.
 * onNavigationItemSelected swaps fragments only when the class changes and puts each swap on the
 * back stack. previousMenuItemId lets onBackPressed re-check the drawer item that matches the list
 * it returns to.
 */
package com.zalvino.dev.avasystem.elements.profile.moderator;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.MainMenuActivity;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.users.User;
import com.zalvino.dev.avasystem.utils.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Profile screen for moderators: a navigation drawer that swaps the manage and processing project
 * lists in profile_content_container, plus logout and a header with the user's name, email and
 * photo.
 */
public class ModeratorProfileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private NavigationView navigationView;

    private User user;
    /**
     * Set from currentMenuItemId on every drawer selection; onBackPressed uses it to check the
     * drawer item again when a fragment is popped.
     */
    private int previousMenuItemId;
    /**
     * Starts at the manage item, because the manage list is the first fragment onCreate shows.
     */
    private int currentMenuItemId = R.id.nav_mod_manage;
    private SharedPreferences mPreferences;
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderator_profile);

        // The header reads the name, surname, email and photo path from this object, so the
        // activity must be started with a User under "user_profile".
        user = (User) getIntent().getSerializableExtra("user_profile");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.moderator_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Draws the toggle icon to match whether the drawer is currently open.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the manage item, matching the first fragment added below.
        navigationView.getMenu().getItem(0).setChecked(true);

        View headerView = navigationView.getHeaderView(0);
        TextView nameField = headerView.findViewById(R.id.profile_header_name);
        TextView emailField = headerView.findViewById(R.id.profile_header_email);
        CircleImageView photoView = headerView.findViewById(R.id.profile_header_photo);
        nameField.setText(user.getName() + " " + user.getSurname());
        emailField.setText(user.getEmail());

        // A null or empty photo path skips Picasso, and the header keeps whatever image the layout
        // defines.
        if (user.getPhotoPath() != null && !user.getPhotoPath().equals(""))
            Picasso.with(this).load(Uri.parse(user.getPhotoPath())).into(photoView);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSubscriptions = new CompositeSubscription();

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // This runs only on a fresh start; adding again after a recreation would stack a
            // second manage list in the container.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profile_content_container, new ManageProjectsFragment(), "Moderator profile fragment")
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops one fragment swap, and only with an empty
        // back stack falls through to the default behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The drawer's checked item is set before the pop so that it names the list that
            // becomes visible.
            setMenuItemChecked();
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;

        // The ids are shifted for every selection, logout included, before the fragment is chosen.
        previousMenuItemId = currentMenuItemId;
        currentMenuItemId = id;

        if (id == R.id.nav_mod_manage) {
            fragment = new ManageProjectsFragment();
        } else if (id == R.id.nav_mod_processing) {
            fragment = new ModProcessingProjectsFragment();
        } else if (id == R.id.nav_prof_logout) {
            drawer.closeDrawer(GravityCompat.START);
            logout();
        }
        if (fragment != null) {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.profile_content_container);
            // Choosing the list that is already shown replaces nothing and adds no back-stack
            // entry, for example picking manage while ManageProjectsFragment is visible.
            if (currentFragment.getClass() != fragment.getClass()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.profile_content_container, fragment, fragment.getClass().toString());
                // Each real swap is recorded, so back returns to the list shown before it.
                ft.addToBackStack(null);
                ft.commit();
            }
        }
        // Runs for every item, so the drawer closes even when nothing was replaced.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void logout() {
        // Sent first, while the token is still stored; unRegisterFCMToken reads it before the next
        // line removes it.
        unRegisterFCMToken();
        // commit writes synchronously, so the main menu started next already sees no token.
        mPreferences.edit().remove("token").commit();
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    private void unRegisterFCMToken() {
        // Read here rather than later, because logout removes the token right after this request
        // is built.
        String token = mPreferences.getString("token", "");
        mSubscriptions.add(NetworkUtils.getRetrofit(token).unregisterTokenOnServer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleUnregisterTokenResponse, this::handleUnregisterTokenError));
    }

    private void handleUnregisterTokenResponse(Response response) {
        Log.d("FCM Token", "FCM token unregistered successfully");
    }

    private void handleUnregisterTokenError(Throwable error) {
        Log.e("FCM Token", "Failed to unregister FCM token");
    }

    /**
     * Maps the previous id to its menu index, 0 for manage and 1 for processing; any other id
     * leaves the checked item unchanged.
     */
    private void setMenuItemChecked() {
        if (previousMenuItemId == R.id.nav_mod_manage) {
            navigationView.getMenu().getItem(0).setChecked(true);
        } else if (previousMenuItemId == R.id.nav_mod_processing) {
            navigationView.getMenu().getItem(1).setChecked(true);
        }
    }
}
