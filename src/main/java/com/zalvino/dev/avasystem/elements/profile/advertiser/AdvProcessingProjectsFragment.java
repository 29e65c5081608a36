/*
 * Shows the advertiser's processing projects fetched from the server, in reverse of the order the
 * server returns them. A load runs when the view is created, when either swipe layout is pulled,
 * and when a local "projects_update" broadcast arrives while the fragment is started. Each
 * response either builds the adapter or replaces its list, and every outcome stops both refresh
 * spinners. The token from the default preferences authorises each request.
 */
package com.zalvino.dev.avasystem.elements.profile.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.CardActiveComponents;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerView;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AdvProcessingProjectsFragment extends Fragment {
    /**
     * Recreated in every onCreateView because onDestroyView unsubscribes it, and RxJava 1 cancels
     * anything added to an already unsubscribed CompositeSubscription.
     */
    private CompositeSubscription mSubscriptions;
    private SharedPreferences mPreferences;

    private EmptyRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView emptyTextView;
    /**
     * Null until the first response builds it, then reused for every later load.
     */
    private EmptyRecyclerViewAdapter adapter = null;
    private HashMap<String, CardActiveComponents> cardComponentsArray = new HashMap<>();
    /**
     * refreshLayout wraps the list and refreshLayout_2 becomes the list's empty view; both get the
     * same listener, so a pull on either reloads.
     */
    private SwipeRefreshLayout refreshLayout, refreshLayout_2;
    private StorageReference mStorage;
    private BroadcastReceiver bReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mSubscriptions = new CompositeSubscription();
        mStorage = FirebaseStorage.getInstance().getReference();
        // The receiver is created here but is registered only while the fragment is between
        // onStart and onStop.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action triggers a reload, matching the filter registered in onStart.
                if (intent.getAction().equals("projects_update")) {
                    getProjects();
                }
            }
        };

        return inflater.inflate(R.layout.fragment_mod_processing_projects, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.projects_list);
        emptyTextView = view.findViewById(R.id.empty_view_text);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout = view.findViewById(R.id.process_projects_swipe);
        refreshLayout.setOnRefreshListener(this::getProjects);
        refreshLayout_2 = view.findViewById(R.id.process_projects_swipe_2);
        refreshLayout_2.setOnRefreshListener(this::getProjects);
        // The first load runs as soon as the views are bound, without waiting for a swipe or a
        // broadcast.
        getProjects();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                bReceiver, new IntentFilter("projects_update")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // This unregisters in onStop while registration happens in onStart, so a fragment that is
        // paused but still visible keeps receiving updates.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    private void getProjects() {
        // The request runs on the io scheduler and answers on the main thread, where the list is
        // touched; it is added to mSubscriptions so onDestroyView can cancel it.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                .getUserProcessingProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleGetProjectsResponse, this::handleGetProjectsError));
    }

    private void handleGetProjectsResponse(Project[] response) {
        ArrayList<Project> projectsList = new ArrayList<> (Arrays.asList(response));
        // The server's order is reversed before display, so the last project it returns is shown
        // first.
        Collections.reverse(projectsList);
        // The adapter is built on the first response for each view; later responses replace its
        // list so the view keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new EmptyRecyclerViewAdapter(getContext(), projectsList, EmptyRecyclerViewAdapter.Modes.DEFAULT, null);
            recyclerView.setAdapter(adapter);
            recyclerView.setEmptyView(refreshLayout_2);
        } else {
            // Cached card components belong to the old list, so they are cleared before the new
            // list replaces it.
            cardComponentsArray.clear();
            adapter.updateProjectsList(projectsList);
        }
        // Both spinners are stopped because either layout may have started the refresh.
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
    }

    /**
     * On error the spinners are stopped, the list stays as it was and a message is shown.
     */
    private void handleGetProjectsError(Throwable error) {
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
        Toast.makeText(getContext(), R.string.projects_load_fail, Toast.LENGTH_SHORT).show();
    }
}
