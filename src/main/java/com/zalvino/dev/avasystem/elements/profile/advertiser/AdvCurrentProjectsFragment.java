package com.zalvino.dev.avasystem.elements.profile.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.CardActiveComponents;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerView;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment showing the advertiser's active projects, refreshed by pull-to-refresh on either swipe
 * layout or by a local "projects_update" broadcast.
 */
public class AdvCurrentProjectsFragment extends Fragment {
    private SharedPreferences mPreferences;
    private CompositeSubscription mSubscriptions;

    private EmptyRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView emptyTextView;
    private EmptyRecyclerViewAdapter adapter;
    private FloatingActionButton fab;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout refreshLayout2;

    private StorageReference mStorage;

    // card components by file path
    private HashMap<String, CardActiveComponents> cardComponentsArray = new HashMap<>();
    // broadcast project update receiver
    private BroadcastReceiver bReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mSubscriptions = new CompositeSubscription();
        mStorage = FirebaseStorage.getInstance().getReference();

        // The receiver is built here but only registered between onStart and onStop, so
        // broadcasts that arrive while the fragment is stopped are missed until the next manual
        // refresh.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits the action to "projects_update"; this check keeps the
                // receiver from reloading on any other action if it is ever registered more
                // widely.
                if(intent.getAction().equals("projects_update"))
                    getProjects();
            }
        };

        return inflater.inflate(R.layout.fragment_adv_current_projects, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.projects_list);
        emptyTextView = view.findViewById(R.id.empty_view_text);
        fab = view.findViewById(R.id.float_add_project);
        fab.setOnClickListener(this::goToLoadProjects);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout = view.findViewById(R.id.curr_projects_swipe);
        // Both swipe layouts trigger the same reload, one wrapping the list and one wrapping the
        // empty view, so refresh works whether or not projects exist.
        refreshLayout.setOnRefreshListener(this::getProjects);

        refreshLayout2 = view.findViewById(R.id.curr_projects_swipe_2);
        refreshLayout2.setOnRefreshListener(this::getProjects);

        getProjects();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so a fragment that is only paused, for
        // example under a dialog, keeps one registration and still receives updates.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bReceiver,
                new IntentFilter("projects_update"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    // add project button on Click
    private void goToLoadProjects(View view) {
        Fragment fragment;
        fragment = new AdvLoadProjectFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.profile_content_container, fragment, "Advertiser profile fragment");
        ((AdvertiserProfileActivity)getActivity()).fabClicked();
        // Adding to the back stack lets Back return to this list after the load-project screen.
        transaction.addToBackStack(AdvCurrentProjectsFragment.class.toString());
        transaction.commit();
    }

    // download project from firebase callback
    private void successFirebaseProjectLoad(Uri data, String projectName) {
        // Keyed by project name; the callback assumes the card's components were registered first,
        // otherwise get returns null and the next line throws.
        CardActiveComponents component = cardComponentsArray.get(projectName);
        component.getProgressBar().setVisibility(View.GONE);

        // Any project type containing "video" plays in the VideoView; every other type is treated
        // as an image and loaded with Picasso.
        if(component.getProjectType().contains("video")) {
            VideoView video = component.getCardVideo();
            video.setVideoURI(data);
            MediaController ctlr = new MediaController(getContext());
            video.setMediaController(ctlr);
            video.requestFocus();
            video.setVisibility(View.VISIBLE);
        }
        else {
            ImageView image = component.getCardImage();
            Picasso.with(getContext()).load(data).into(image);
            image.setVisibility(View.VISIBLE);
        }
    }

    // download project from firebase failure callback
    private void failureFirebaseProjectLoad(Exception exception, String projectName) {
        Toast.makeText(getContext(),
                getString(R.string.profile_current_failure_load_content) + projectName,
                Toast.LENGTH_SHORT).show();
    }

    // loads active projects from server
    private void getProjects() {
        // An empty string is sent as the token when none is stored. Subscribing on io and
        // observing on main keeps the request off the UI thread while the handlers update views.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token",
                "")).getActiveProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleGetProjectsResponse,
                        this::handleGetProjectsError));
    }

    private void handleGetProjectsResponse(Project[] res) {
        // The list is reversed, so a server response ordered oldest-first shows newest first, e.g.
        // [A, B, C] becomes [C, B, A].
        ArrayList<Project> projectsList = new ArrayList<>(Arrays.asList(res));
        Collections.reverse(projectsList);
        // The adapter is created once for each view; later loads swap its data and clear the cached
        // card components, since the old cards no longer match the new list.
        if (recyclerView.getAdapter() == null) {
            adapter = new EmptyRecyclerViewAdapter(getContext(), projectsList, EmptyRecyclerViewAdapter.Modes.DEFAULT, null);
            recyclerView.setAdapter(adapter);
            recyclerView.setEmptyView(refreshLayout2);
        } else {
            cardComponentsArray.clear();
            adapter.updateProjectsList(projectsList);
        }
        // Both spinners are reset, since either layout can start a refresh.
        refreshLayout.setRefreshing(false);
        refreshLayout2.setRefreshing(false);
    }

    private void handleGetProjectsError(Throwable error) {
        // On error the spinners are stopped and the current list stays unchanged, with a message.
        refreshLayout.setRefreshing(false);
        refreshLayout2.setRefreshing(false);
        Toast.makeText(getContext(), R.string.projects_load_fail, Toast.LENGTH_SHORT).show();
    }
}
