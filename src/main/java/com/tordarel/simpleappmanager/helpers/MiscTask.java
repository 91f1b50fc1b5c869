package com.tordarel.simpleappmanager.helpers;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

public class MiscTask {
     /**
      * Finds the progress bar with the given id in the row at the given position,
      * using the visible child when the row is on screen, otherwise a fresh adapter view.
      */
     static public ProgressBar getSubViewFromListView(int pos, int id, ListView list){
        ProgressBar spinner;
        try {
            int firstListItemPosition = list.getFirstVisiblePosition();
            // With first visible position 5 and 3 children, rows 5 to 7 are on screen.
            int lastListItemPosition = firstListItemPosition + list.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition ) {
                // Off-screen rows get a newly built adapter view, so this spinner is not one the
                // user sees.
                View subView = list.getAdapter().getView(pos, null, list);
                spinner = (ProgressBar) subView.findViewById(id);
            } else {
                final int childIndex = pos - firstListItemPosition;
                final View child = list.getChildAt(childIndex);
                spinner = (ProgressBar) child.findViewById(id);
            }
        }catch (Exception e){
            // Any exception, such as a null adapter, yields null, so callers must check for null.
            spinner = null;
            e.printStackTrace();
        }
        return spinner;
    }
}
