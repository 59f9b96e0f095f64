/*
 * Sorts a list in place by each item's time and hands it to the host through
 * ListGeneratorProgress. Method 0 puts the highest time first, method 1 the lowest, and any other
 * value leaves the order unchanged.
 */
package com.telnevex.toolbox.leave;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sort {
    List<ListModel> list;
    ListGeneratorProgress listGeneratorProgress;
    public Sort(List<ListModel> list, Context context) {
        this.list=list;
        listGeneratorProgress=(ListGeneratorProgress)context;
    }

    public void getSortedList(int method) {
        // Progress 90 is reported before sorting, even when no sort is applied.
        listGeneratorProgress.getProgress(90, "Sorting List...");
        //default
        if (method==0) {
            Collections.sort(list, new SortByTimeUp());
        }
        else if (method==1) {
            Collections.sort(list, new SortByTimeDown());
        }
        Log.i("sort", "default");
        // The same list instance, now reordered, is delivered.
        listGeneratorProgress.onCompleteProgress(list);
    }

    //orders by time, highest first
    class SortByTimeUp implements Comparator<ListModel> {

        @Override
        public int compare(ListModel l1, ListModel l2) {
            // Example: times 3 and 5 give 5 - 3 = 2, so the item with 5 comes first.
            return l2.getTime() - l1.getTime();
        }
    }

    //orders by time, lowest first
    class SortByTimeDown implements Comparator<ListModel> {

        @Override
        public int compare(ListModel l1, ListModel l2) {
            return -(l2.getTime() - l1.getTime());
        }
    }
}
