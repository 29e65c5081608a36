/*
 * Loads the advertiser's expired projects from the server once the view exists and shows them,
 * newest first, in a list that falls back to a text view when empty. Network calls run on an IO
 * thread and report back on the main thread, and all of them are gathered in one subscription
 * group that is dropped with the view. Restoring a project sends a request by id and, on success,
 * removes that project's row from the adapter by its position.
 */
package com.zalvino.dev.avasystem.elements.profile.advertiser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.CardActiveComponents;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerView;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerViewAdapter;
import com.zalvino.dev.avasystem.utils.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AdvExpiredProjectsFragment extends Fragment {
    private SharedPreferences mPreferences;
    private CompositeSubscription mSubscriptions;

    private EmptyRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView emptyTextView;
    /**
     * Stays null until the first successful load, so a restore result can only remove rows once a
     * list has arrived.
     */
    private EmptyRecyclerViewAdapter adapter = null;

    // card components by file path
    private HashMap<String, CardActiveComponents> cardComponentsArray = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A fresh group is built for each view, because onDestroyView unsubscribes the old one and
        // an unsubscribed group cancels anything added to it later.
        mSubscriptions = new CompositeSubscription();

        return inflater.inflate(R.layout.fragment_adv_expired_projects, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.projects_list);
        emptyTextView = view.findViewById(R.id.empty_view_text);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The list loads once for each created view; there is no refresh gesture or update
        // broadcast here.
        getProjects();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    // loads expired projects from server
    private void getProjects() {
        // The saved token is sent with the request, or an empty string if none is stored.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token",
                "")).getExpiredProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleGetProjectsResponse,
                        this::handleGetProjectsError));
    }

    private void handleGetProjectsResponse(Project[] res) {
        ArrayList<Project> projectsList = new ArrayList<>(Arrays.asList(res));
        // The server's order is reversed for display, so a response of A, B, C shows as C, B, A.
        Collections.reverse(projectsList);
        // The first load creates the adapter and links the empty view; later loads swap the data
        // and drop the cached card components.
        if (recyclerView.getAdapter() == null) {
            adapter = new EmptyRecyclerViewAdapter(getContext(), projectsList, EmptyRecyclerViewAdapter.Modes.DEFAULT, null);
            recyclerView.setAdapter(adapter);
            recyclerView.setEmptyView(emptyTextView);
        } else {
            cardComponentsArray.clear();
            adapter.updateProjectsList(projectsList);
        }
    }

    /**
     * A failed load leaves the list empty or showing the previous results, with a message.
     */
    private void handleGetProjectsError(Throwable error) {
        Toast.makeText(getContext(), R.string.projects_load_fail, Toast.LENGTH_SHORT).show();
    }

    // restore project

    private void restoreProject(int projectId, int position) {
        // The position is captured with the request so the matching row can be removed when the
        // answer arrives.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", "")).restoreProject(projectId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(res -> handleChooseResponse(res, position),
                        this::handleChooseError));
    }

    private void handleChooseResponse(Response result, int position) {
        adapter.removeItem(position);

        Toast.makeText(getContext(), R.string.project_restored, Toast.LENGTH_SHORT)
                .show();
    }

    private void handleChooseError(Throwable error) {
        Toast.makeText(getContext(), R.string.project_err_restored, Toast.LENGTH_SHORT)
                .show();
    }
}
