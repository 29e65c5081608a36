/*
 * Bundles the views of one project card (image, video, download label and progress bar) with the
 * project's type string, so they can be passed around as one object. It only stores what the
 * constructor receives and hands it back through getters, without changing or checking the views.
 */
package com.zalvino.dev.avasystem.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

public class CardActiveComponents {

    private ImageView cardImage;
    private VideoView cardVideo;
    private TextView downloadBtn;
    private ProgressBar cardProgressBar;
    private String projectType;

    /**
     * The argument order puts the type string before the progress bar, unlike the field order.
     */
    public CardActiveComponents(ImageView iView, VideoView vView, TextView tView, String projType, ProgressBar pBar){
        cardImage = iView;
        cardVideo = vView;
        downloadBtn = tView;
        projectType = projType;
        cardProgressBar = pBar;
    }

    public ImageView getCardImage() {
        return cardImage;
    }

    public VideoView getCardVideo() {
        return cardVideo;
    }

    public TextView getDownloadBtn() {
        return downloadBtn;
    }

    public String getProjectType() {
        return projectType;
    }

    public ProgressBar getProgressBar() {
        return cardProgressBar;
    }

}
