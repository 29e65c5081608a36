/*
 * Lets a moderator see all active projects in a list and start, stop or delete each one through a
 * per-card menu. getProjects loads the list when the view is created and on a pull from either
 * swipe layout; the first reply creates the adapter, and later ones replace its data. Start, stop
 * and delete requests share one pair of reply handlers, which update or remove the single row at
 * the clicked position. Every request joins mSubscriptions, which is emptied when the view is
 * destroyed and built anew in onCreateView.
 */
package com.zalvino.dev.avasystem.elements.profile.moderator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import com.zalvino.dev.avasystem.utils.Response;
import com.zalvino.dev.avasystem.utils.RightMenuItemsClickHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ManageProjectsFragment extends Fragment implements RightMenuItemsClickHelper.RightMenuItemsClickListener{

    private SharedPreferences mPreferences;
    private CompositeSubscription mSubscriptions;
    private StorageReference mStorage;

    private RightMenuItemsClickHelper rightMenuItemsClickHelper;
    private EmptyRecyclerViewAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView emptyTextView;
    private SwipeRefreshLayout refreshLayout, refreshLayout_2;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Cleared each time a refresh replaces the adapter data.
     */
    private HashMap<String, CardActiveComponents> cardComponentsArray = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mSubscriptions = new CompositeSubscription();
        mStorage = FirebaseStorage.getInstance().getReference();

        rightMenuItemsClickHelper = new RightMenuItemsClickHelper(this);

        return inflater.inflate(R.layout.fragment_manage_projects, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        recyclerView = view.findViewById(R.id.manage_projects_list);
        emptyTextView = view.findViewById(R.id.empty_view_text_manage);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout = view.findViewById(R.id.manage_projects_swipe);
        // One swipe layout wraps the list and the other wraps the empty view, so a pull reloads
        // the projects whether or not any are shown.
        refreshLayout.setOnRefreshListener(this::getProjects);
        refreshLayout_2 = view.findViewById(R.id.manage_projects_swipe_2);
        refreshLayout_2.setOnRefreshListener(this::getProjects);

        getProjects();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An unsubscribed CompositeSubscription unsubscribes anything added later, so requests made
     * after this point are dropped until onCreateView builds a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests still running answer to a view that is gone, so they are dropped with it.
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * First item sends "start", second sends "stop", third asks for confirmation and deletes only
     * on yes; the position is captured here and used when the reply arrives.
     */
    @Override
    public void onItemClick(RightMenuItemsClickHelper.MenuItems item, Project proj, int position) {
        String action = "";
        if(item.equals(RightMenuItemsClickHelper.MenuItems.FIRST)) {
            action = "start";
        }
        else if(item.equals(RightMenuItemsClickHelper.MenuItems.SECOND)) {
            action = "stop";
        }
        else if(item.equals(RightMenuItemsClickHelper.MenuItems.THIRD)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.title_project_deleting)
                    .setMessage(R.string.message_project_deleting)
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> deleteProject(proj, position))
                    .setNegativeButton(R.string.button_no, (dialog, which) -> {});
            builder.create().show();
            return;
        }
        Toast.makeText(getContext(), R.string.toast_processing, Toast.LENGTH_SHORT).show();
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                .sendAction(proj.getId(), action)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((response) -> handleSendActionResponse(response, proj, position),
                        this::handleSendActionError));

    }

    //API Calls

    private void getProjects(){

        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                .getAllActiveProjects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleGetProjectsResponse, this::handleGetProjectsError));
    }

    /**
     * Shares the action reply handler, so the server's message text decides that the row is
     * removed.
     */
    private void deleteProject(Project project, int position){
        Toast.makeText(getContext(), R.string.toast_processing, Toast.LENGTH_SHORT).show();
        mSubscriptions.add(NetworkUtils.getRetrofit(mPreferences.getString("token", ""))
                .deleteProject(project.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((response) -> handleSendActionResponse(response, project, position),
                        this::handleSendActionError));
    }


    //Responses and Errors
    private void handleGetProjectsResponse(Project[] projects) {
        // The server order is reversed for display, so a reply of A, B, C is listed C, B, A.
        ArrayList<Project> projectsList = new ArrayList<>(Arrays.asList(projects));
        Collections.reverse(projectsList);
        // The adapter is created on the first load of each view; later refreshes replace its data so
        // the list and its empty view stay attached.
        if(recyclerView.getAdapter() == null) {
            adapter = new EmptyRecyclerViewAdapter(getContext(), projectsList,
                    EmptyRecyclerViewAdapter.Modes.MANAGE, rightMenuItemsClickHelper);
            recyclerView.setAdapter(adapter);
            // refreshLayout_2 is shown in place of the list while the adapter is empty.
            recyclerView.setEmptyView(refreshLayout_2);
        }
        else {
            cardComponentsArray.clear();
            adapter.updateProjectsList(projectsList);
        }
        // Both spinners are stopped, since the pull may have started on either layout.
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
    }

    private void handleGetProjectsError(Throwable error) {
        refreshLayout.setRefreshing(false);
        refreshLayout_2.setRefreshing(false);
        Toast.makeText(getContext(), R.string.projects_load_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * The message text is matched by substring, checking "stopped" before "activated" before
     * "deleted"; a message containing none of them changes nothing. Example: a reply containing
     * "stopped" sets the project's status to "stopped" and redraws its row.
     */
    private void handleSendActionResponse(Response response, Project project, int position){
        if(response.getMessage().contains("stopped")) {
            project.setStatus("stopped");
            adapter.updateProjectAtPosition(project, position);
            Toast.makeText(getContext(), R.string.action_set_success, Toast.LENGTH_SHORT).show();
        }
        else if(response.getMessage().contains("activated")) {
            project.setStatus("active");
            adapter.updateProjectAtPosition(project, position);
            Toast.makeText(getContext(), R.string.action_set_success, Toast.LENGTH_SHORT).show();
        }
        else if(response.getMessage().contains("deleted")) {
            // Removal uses the position captured when the menu item was clicked; a reload in
            // between can make it point at a different row.
            adapter.removeItem(position);
            Toast.makeText(getContext(), R.string.project_delete, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure only shows a toast; the list and the project keep their state.
     */
    private void handleSendActionError(Throwable error){
        Toast.makeText(getContext(), R.string.action_sent_fail, Toast.LENGTH_SHORT).show();
    }

}
