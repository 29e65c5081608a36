/*
 * Passes a menu item click, with its project and list position, to the single listener given at
 * construction; the clicked View is accepted but not passed on.
 */
package com.zalvino.dev.avasystem.utils;

import android.view.View;

import com.zalvino.dev.avasystem.elements.projects.Project;

public class RightMenuItemsClickHelper {

    private RightMenuItemsClickListener mListener;

    public interface RightMenuItemsClickListener{
        void onItemClick(RightMenuItemsClickHelper.MenuItems item, Project proj, int listPosition);
    }


    public RightMenuItemsClickHelper(RightMenuItemsClickListener listener){
        mListener = listener;
    }

    public void menuItemClick(View v, MenuItems item, Project proj, int entryPosition){
        mListener.onItemClick(item, proj, entryPosition);
    }

    public enum MenuItems {
        FIRST, SECOND, THIRD, FOURTH, FIFTH
    }
}
