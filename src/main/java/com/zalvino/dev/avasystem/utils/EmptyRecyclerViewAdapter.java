/*
 * Shows a list of projects as cards in a RecyclerView, each with status, name, description, expiry
 * date and media fetched from storage. The mode chosen at construction decides whether each card
 * gets a slide-out right menu (MANAGE, PROCESS) or none (DEFAULT). Menu clicks go to the
 * RightMenuItemsClickHelper with the Project and its current position. Binding fills the text at
 * once, then asks ProjectDownloadUrlHelper for a download URI. When it arrives, a video goes into
 * the VideoView with play and stop buttons, and anything else loads as an image through Picasso.
 * The list is held by reference and changed through removeItem, updateProjectAtPosition and
 * updateProjectsList, each of which notifies the adapter.
 */
package com.zalvino.dev.avasystem.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zalvino.dev.avasystem.R;
import com.zalvino.dev.avasystem.elements.projects.Project;
import com.zalvino.dev.avasystem.utils.firebase.ProjectDownloadUrlHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Extends the raw adapter type, so onBindViewHolder has to cast each holder to ProjectViewHolder.
 */
public class EmptyRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list object itself is stored, not a copy, so outside changes show only after a
     * notify call.
     */
    private ArrayList<Project> projectsList;

    /**
     * Pixel distance the right menu slides, set once in the constructor.
     */
    private int widthRightMenu;

    /**
     * May be null, but it is called from the menu click listeners, which exist only outside
     * DEFAULT mode.
     */
    private RightMenuItemsClickHelper mHelper;
    /**
     * Fixed for the adapter's life; each view holder reads it when it is created.
     */
    private Modes mMode;

    /**
     * Must be an Activity, because the constructor casts it to read display metrics.
     */
    private Context mContext;

    /**
     * DEFAULT means no right menu; MANAGE and PROCESS pick the right_manage_menu or
     * right_process_menu layout inside the same item view.
     */
    public enum Modes {DEFAULT, MANAGE, PROCESS}

    /**
     * Class constructor.
     *
     * @param mode - mode of work. Look in <b>Modes</b> enum class.
     */
    public EmptyRecyclerViewAdapter(Context c, ArrayList<Project> pList,
                                    Modes mode, @Nullable RightMenuItemsClickHelper helper) {
        mContext = c;
        projectsList = pList;
        mHelper = helper;
        mMode = mode;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts 80 dp to pixels, using densityDpi/160 as the dp scale. For example, at 480 dpi
        // the menu width is 80 × 3.0 = 240 px.
        widthRightMenu = (int) (80 * (metrics.densityDpi / 160.0));
    }

    /**
     * Caches a card's views once per inflation. projectId records which project the holder is
     * bound to now, so late download answers can be dropped.
     */
    public class ProjectViewHolder extends RecyclerView.ViewHolder {
        int projectId;
        CardView projectCard;
        TextView projectStatus, projectName, projectDesc, projectTime, projectDownloadBtn;
        ImageView projectImage;
        VideoView projectVideo;
        FrameLayout projectContentLayout;
        ProgressBar contentProgressBar;
        RelativeLayout mediaLayout;
        ImageButton playVideoButton, stopVideoButton;
        ImageButton rightMenuOpenButton, rightMenuCloseButton, rightMenuFirstButton;
        /**
         * These stay null when the chosen menu layout lacks them, and onBindViewHolder checks for
         * that before adding listeners.
         */
        ImageButton rightMenuSecondButton = null;
        ImageButton rightMenuThirdButton = null;
        RelativeLayout rightMenuLayout;

        public ProjectViewHolder(View v) {
            super(v);
            projectCard = v.findViewById(R.id.item_card);
            projectStatus = v.findViewById(R.id.item_proj_status);
            projectName = v.findViewById(R.id.item_proj_name);
            projectDesc = v.findViewById(R.id.item_proj_descr);
            projectTime = v.findViewById(R.id.item_proj_time);
            projectDownloadBtn = v.findViewById(R.id.item_proj_download_btn);

            projectVideo = v.findViewById(R.id.item_proj_video);
            projectImage = v.findViewById(R.id.item_proj_image);
            projectContentLayout = v.findViewById(R.id.item_content_layout);
            contentProgressBar = v.findViewById(R.id.item_content_progress);
            mediaLayout = v.findViewById(R.id.media_control_layout);
            playVideoButton = v.findViewById(R.id.media_play_btn);
            stopVideoButton = v.findViewById(R.id.media_stop_btn);

            // In DEFAULT mode rightMenuLayout stays null, and the block below that uses it is
            // skipped.
            if (mMode.equals(Modes.MANAGE)) {
                rightMenuLayout = v.findViewById(R.id.right_manage_menu);
            } else if (mMode.equals(Modes.PROCESS)) {
                rightMenuLayout = v.findViewById(R.id.right_process_menu);
            }

            // Only the first menu button is assumed to exist; the second and third are kept only
            // if the chosen layout contains them.
            if (!mMode.equals(Modes.DEFAULT)) {
                // first item
                rightMenuFirstButton = rightMenuLayout.findViewById(R.id.right_menu_first_btn);

                // second item
                if (rightMenuLayout.findViewById(R.id.right_menu_second_btn) != null)
                    rightMenuSecondButton = rightMenuLayout.findViewById(R.id.right_menu_second_btn);

                // third item
                if (rightMenuLayout.findViewById(R.id.right_menu_third_btn) != null)
                    rightMenuThirdButton = rightMenuLayout.findViewById(R.id.right_menu_third_btn);

                // menu control buttons (open and close)
                rightMenuOpenButton = v.findViewById(R.id.right_menu_open_btn);
                // The open button is made visible only in menu modes; in DEFAULT it keeps the
                // visibility the layout gives it.
                rightMenuOpenButton.setVisibility(View.VISIBLE);
                // Open and close listeners are set once per holder, not per bind, because they act
                // only on this holder's own views.
                rightMenuOpenButton.setOnClickListener(view -> rightMenuOpen(v, this));

                rightMenuCloseButton = v.findViewById(R.id.right_menu_exit_btn);
                rightMenuCloseButton.setOnClickListener(view -> rightMenuClose(v, this));
            }
        }

        /**
         * Also makes the whole card clickable; onCreateViewHolder uses the one-argument
         * constructor instead.
         */
        public ProjectViewHolder(View v, View.OnClickListener listener) {
            this(v);
            v.setOnClickListener(listener);
        }

        int getId() {
            return projectId;
        }

        ImageView getImage() {
            return projectImage;
        }

        VideoView getVideo() {
            return projectVideo;
        }

        TextView getDownloadBtn() {
            return projectDownloadBtn;
        }

        ProgressBar getContentProgressBar() {
            return contentProgressBar;
        }

        ImageButton getPlayVideoButton() {
            return playVideoButton;
        }

        ImageButton getStopVideoButton() {
            return stopVideoButton;
        }

        ImageButton getRightMenuOpenButton() {
            return rightMenuOpenButton;
        }

        ImageButton getRightMenuCloseButton() {
            return rightMenuCloseButton;
        }

        ImageButton getRightMenuFirstButton() {
            return rightMenuFirstButton;
        }

        ImageButton getRightMenuSecondButton() {
            return rightMenuSecondButton;
        }

        ImageButton getRightMenuThirdButton() {
            return rightMenuThirdButton;
        }

        RelativeLayout getRightMenuLayout() {
            return rightMenuLayout;
        }

        FrameLayout getContentLayout() {
            return projectContentLayout;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_list_item, parent, false);
        // viewType is ignored, and every holder is a ProjectViewHolder, which the cast in
        // onBindViewHolder relies on.
        return new ProjectViewHolder(v);
    }

    /**
     * Removes the item and rebinds the items after it, so their click handlers get their new
     * positions.
     */
    public void removeItem(int position) {
        projectsList.remove(position);
        notifyItemRemoved(position);
        // For example, removing position 2 of 5 leaves 4 items and rebinds positions 2 and 3 (4 −
        // 2 = 2 items). An out-of-range position throws from ArrayList.remove first.
        notifyItemRangeChanged(position, projectsList.size() - position);
    }

    /**
     * Replaces the entry in the shared list and rebinds only that card, which restarts its media
     * download.
     */
    public void updateProjectAtPosition(Project project, int position) {
        projectsList.set(position, project);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProjectViewHolder holder = (ProjectViewHolder) viewHolder;
        // Stored so the download callbacks below can tell whether the holder still shows this
        // project.
        holder.projectId = projectsList.get(position).getId();
        // Holders are recycled, so a status that setStatus does not recognise keeps the text and
        // color of the last project bound to this holder.
        setStatus(projectsList.get(position).getStatus(), holder.projectStatus);
        holder.projectName.setText(projectsList.get(position).getName());
        holder.projectDesc.setText(projectsList.get(position).getDesc());
        holder.projectTime.setText(projectsList.get(position).getExpireDate());

        // The lambdas read projectsList at click time using the holder's position at that time,
        // which already counts removals that the list has not been rebound for yet. A card that is
        // on its way out has no position and ignores the click.
        if (!mMode.equals(Modes.DEFAULT) && mMode != null) {
            // Listeners are set again on every bind, replacing the ones from the holder's previous
            // project.
            holder.getRightMenuFirstButton().setOnClickListener(view -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    mHelper.menuItemClick(view, RightMenuItemsClickHelper.MenuItems.FIRST, projectsList.get(pos), pos);
            });

            if (holder.getRightMenuSecondButton() != null)
                holder.getRightMenuSecondButton().setOnClickListener(view -> {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION)
                        mHelper.menuItemClick(view, RightMenuItemsClickHelper.MenuItems.SECOND, projectsList.get(pos), pos);
                });

            if (holder.getRightMenuThirdButton() != null)
                holder.getRightMenuThirdButton().setOnClickListener(view -> {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION)
                        mHelper.menuItemClick(view, RightMenuItemsClickHelper.MenuItems.THIRD, projectsList.get(pos), pos);
                });
        }

        // Video projects get the filled border behind the content area and all other types the
        // plain one; a null project type throws here.
        if (projectsList.get(position).getProjectType().contains("video")) {
            holder.getContentLayout().setBackground(mContext.getResources().getDrawable(R.drawable.layout_border_filled));
        } else {
            holder.getContentLayout().setBackground(mContext.getResources().getDrawable(R.drawable.layout_border));
        }

        // Hide all elements which are not needed.
        holder.getPlayVideoButton().setVisibility(View.GONE);
        holder.getStopVideoButton().setVisibility(View.GONE);
        holder.getImage().setVisibility(View.GONE);
        holder.getVideo().setVisibility(View.GONE);
        // The spinner stays until the URI arrives and, for video, until the player is prepared.
        holder.contentProgressBar.setVisibility(View.VISIBLE);

        // Download content from firebase. An answer that comes after the holder was bound to
        // another project is dropped.
        int projectId = holder.projectId;
        // Captured now, because the list and positions may change before the asynchronous answer
        // arrives.
        String projectType = projectsList.get(position).getProjectType();
        ProjectDownloadUrlHelper.getDownloadUrl(projectsList.get(position).getFilePath())
                .addOnSuccessListener(uri -> {
                    // A recycled holder now bound to another project has a different projectId, so
                    // this answer is ignored for it.
                    if (holder.projectId == projectId)
                        successFirebaseProjectLoad(uri, holder, projectType, position);
                })
                .addOnFailureListener(e -> {
                    if (holder.projectId == projectId)
                        failureFirebaseProjectLoad(e, holder);
                });
    }

    @Override
    public int getItemCount() {
        // Follows the current list, including one swapped in by updateProjectsList.
        return projectsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public ArrayList<Project> getProjectsList() {
        return projectsList;
    }

    /**
     * Swaps in the new list by reference and rebinds every card, which also restarts every visible
     * card's media download.
     */
    public void updateProjectsList(ArrayList<Project> projects) {
        projectsList = projects;
        notifyDataSetChanged();
    }

    /**
     * Moves the menu's X translation from widthRightMenu to 0 over 300 ms, then swaps the open
     * button for the close button.
     */
    private void rightMenuOpen(View v, ProjectViewHolder holder) {
        animateLayout(widthRightMenu, 0, 300, true, holder.getRightMenuLayout());
        holder.getRightMenuOpenButton().setVisibility(View.GONE);
        holder.getRightMenuCloseButton().setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of rightMenuOpen: moves the translation from 0 back to widthRightMenu and shows
     * the open button again.
     */
    private void rightMenuClose(View v, ProjectViewHolder holder) {
        animateLayout(0, widthRightMenu, 300, true, holder.getRightMenuLayout());
        holder.getRightMenuOpenButton().setVisibility(View.VISIBLE);
        holder.getRightMenuCloseButton().setVisibility(View.GONE);
    }

    /**
     * Animates the layout's translation between two pixel values, on the X axis when axisIsX is
     * set and on Y otherwise. The decelerate interpolator slows the motion toward the end.
     * Translation moves the drawing without changing the layout's measured position.
     */
    public void animateLayout(int fromValue, int toValue, int duration, boolean axisIsX, RelativeLayout layout) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(fromValue, toValue);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            // ofInt yields Integer values, so the cast simply unboxes each frame's value.
            if (axisIsX)
                layout.setTranslationX((int) animation.getAnimatedValue());
            else
                layout.setTranslationY((int) animation.getAnimatedValue());
        });
        valueAnimator.start();
    }

    private void successFirebaseProjectLoad(Uri uri, ProjectViewHolder holder,
                                            String projectType, int position) {
        ImageView image = holder.getImage();
        VideoView video = holder.getVideo();
        ImageButton playButton = holder.getPlayVideoButton();
        ImageButton stopButton = holder.getStopVideoButton();

        // For video, the URI goes to the VideoView, and Glide is given the same URL for the image
        // view, which lies over the video until play is first pressed.
        if (projectType.contains("video")) {
            video.setVideoURI(uri);
            video.requestFocus();

            String path = uri.toString();
            Glide.with(mContext).load(path).into(image);

            // The spinner hides and play appears only after the player is prepared, and the play
            // and stop listeners are attached only then.
            video.setOnPreparedListener(mp -> {
                holder.contentProgressBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(v -> {
                    // Hides the image on the first play so the video underneath shows.
                    if (image.getVisibility() == View.VISIBLE) {
                        image.setVisibility(View.GONE);
                    }

                    playButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    video.start();
                });
                stopButton.setOnClickListener(v -> {
                    playButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    video.pause();
                });
                // The image is shown only once preparation is done.
                image.setVisibility(View.VISIBLE);
            });

            // When playback ends the card returns to its play state; nothing here shows the image
            // again.
            video.setOnCompletionListener(mp -> {
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            });
            // The video view is shown now, while the spinner keeps running until onPrepared.
            video.setVisibility(View.VISIBLE);
        } else {
            // Every non-video type is treated as an image, and the spinner hides at once, without
            // waiting for Picasso to finish.
            Picasso.with(mContext).load(uri).into(image);
            holder.contentProgressBar.setVisibility(View.GONE);
            // Show image for card.
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner hides and the download label shows the failure text; only a fixed message goes
     * to the log.
     */
    private void failureFirebaseProjectLoad(Exception e, ProjectViewHolder holder) {
        holder.contentProgressBar.setVisibility(View.GONE);
        holder.getDownloadBtn().setText(R.string.failure_download_proj_cont);
        Log.d("Ava", "Failed to download project content");
    }

    /**
     * Maps four exact, case-sensitive status strings to a label and color. For example, "Active"
     * matches nothing and changes neither, and a null status throws NullPointerException.
     */
    private void setStatus(String status, TextView statusView) {
        if (status.equals("active")) {
            statusView.setText(R.string.project_status_active);
            statusView.setTextColor(mContext.getResources().getColor(R.color.activeColor));
        } else if (status.equals("processing")) {
            statusView.setText(R.string.project_status_processing);
            statusView.setTextColor(mContext.getResources().getColor(R.color.processingColor));
        } else if (status.equals("expired")) {
            statusView.setText(R.string.project_status_expired);
            statusView.setTextColor(mContext.getResources().getColor(R.color.expiredColor));
        } else if (status.equals("stopped")) {
            statusView.setText(R.string.project_status_stopped);
            statusView.setTextColor(mContext.getResources().getColor(R.color.stoppedColor));
        }
    }
}
