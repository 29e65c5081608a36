/*
 * Loads the processing projects for a moderator, shows them newest first in an EmptyRecyclerView,
 * and lets each card be approved or declined. onViewCreated connects two swipe layouts, the list's
 * own and the empty placeholder, to getProjects and then fetches once. The first answer creates
 * and attaches the adapter, and later answers only replace its list. A FIRST or SECOND menu click
 * sends the matching request with the stored token and removes that card when the request
 * succeeds. Every request joins one CompositeSubscription, and onDestroyView unsubscribes it.
 */
package com.zalvino.dev.avasystem.elements.profile.moderator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.network.NetworkUtils;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerView;
import com.zalvino.dev.avasystem.utils.EmptyRecyclerViewAdapter;
import com.zalvino.dev.avasystem.utils.Response;
import com.zalvino.dev.avasystem.utils.RightMenuItemsClickHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Moderator list of all processing projects, approved (FIRST) or declined (SECOND) from each
 * card's right-side menu.
 */
public class ModProcessingProjectsFragment extends Fragment implements RightMenuItemsClickHelper.RightMenuItemsClickListener {

    /**
     * Default shared preferences of the app; every request reads "token" from them afresh and
     * falls back to an empty string when none is stored.
     */
    private SharedPreferences mPreferences;
    /**
     * Holds every request started here, so that onDestroyView can cancel all of them at once.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Built with this fragment as its listener and handed to the adapter, so a card's right-menu
     * choice comes back to onItemClick with the card's project and position.
     */
    private RightMenuItemsClickHelper rightMenuItemsClickHelper;
    private EmptyRecyclerViewAdapter adapter;
    private EmptyRecyclerView recyclerView;
    /**
     * refreshLayout wraps the list and refreshLayout_2 is the empty view; both trigger the same
     * reload, so a pull works whether the list or the placeholder is on screen.
     */
    private SwipeRefreshLayout refreshLayout, refreshLayout_2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mSubscriptions = new CompositeSubscription();
        rightMenuItemsClickHelper = new RightMenuItemsClickHelper(this);

        return inflater.inflate(R.layout.fragment_mod_processing_projects, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.projects_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout = view.findViewById(R.id.process_projects_swipe);
        // Method references reload through the same path as the first load, so the adapter is
        // reused rather than rebuilt.
        refreshLayout.setOnRefreshListener(this::getProjects);
        refreshLayout_2 = view.findViewById(R.id.process_projects_swipe_2);
        refreshLayout_2.setOnRefreshListener(this::getProjects);

        getProjects();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onItemClick(RightMenuItemsClickHelper.MenuItems item, Project proj, int position) {
        Observable<Response> request;
        int successMessage;
        // FIRST approves and SECOND declines; the success text is chosen together with the request
        // so the later toast matches the action.
        if (item.equals(RightMenuItemsClickHelper.MenuItems.FIRST)) {
            request = NetworkUtils.getRetrofit(mPreferences.getString("token", "")).approveProject(proj.getId());
            successMessage = R.string.project_approved;
        } else if (item.equals(RightMenuItemsClickHelper.MenuItems.SECOND)) {
            request = NetworkUtils.getRetrofit(mPreferences.getString("token", "")).declineProject(proj.getId());
            successMessage = R.string.project_declined;
        } else {
            // Any other menu item sends nothing and shows no toast.
            return;
        }
        // Shown right away, before the request leaves, so the user sees something while the server
        // answers.
        Toast.makeText(getContext(), R.string.toast_processing, Toast.LENGTH_SHORT).show();
        // The lambda keeps the position from the moment of the click, and handleChooseResponse
        // removes that index once the server confirms.
        mSubscriptions.add(request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((response) -> handleChooseResponse(successMessage, position),
                        this::handleChooseError));
    }

    private void getProjects() {
        // The request runs on an io thread and its answer is observed on the main thread, because
        // both handlers touch views and toasts.
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                .getProcessingProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleGetProjectsResponse, this::handleGetProjectsError));
    }

    /**
     * The server's order is reversed for display, so an answer of A, B, C is shown as C, B, A.
     */
    private void handleGetProjectsResponse(Project[] projects) {
        ArrayList<Project> projectsList = new ArrayList<>(Arrays.asList(projects));
        Collections.reverse(projectsList);
        // The first answer creates the adapter. The empty view is set after setAdapter because
        // checkIfEmpty does nothing until an adapter exists.
        if (recyclerView.getAdapter() == null) {
            adapter = new EmptyRecyclerViewAdapter(getContext(), projectsList,
                    EmptyRecyclerViewAdapter.Modes.PROCESS, rightMenuItemsClickHelper);
            recyclerView.setAdapter(adapter);
            recyclerView.setEmptyView(refreshLayout_2);
        } else {
            adapter.updateProjectsList(projectsList);
        }
        // Both spinners are stopped, because the refresh may have started from either layout.
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
    }

    /**
     * On failure the current list stays as it is; only the spinners stop and a toast appears.
     */
    private void handleGetProjectsError(Throwable error) {
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
        Toast.makeText(getContext(), R.string.projects_load_fail, Toast.LENGTH_SHORT).show();
    }

    private void handleChooseResponse(int message, int position) {
        // The card is removed only after the server accepts the action, so a failed request leaves
        // it in place.
        adapter.removeItem(position);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void handleChooseError(Throwable error) {
        Toast.makeText(getContext(), R.string.action_sent_fail, Toast.LENGTH_SHORT).show();
    }
}
