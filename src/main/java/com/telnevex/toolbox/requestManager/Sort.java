/*
 * Sorts a list of ListModel in place by mutual count or by time. It reports progress 90 and then
 * hands the same list back to the context's onCompleteProgress. The context passed in must
 * implement ListGeneratorProgress, or the cast in the constructor fails.
 */
package com.telnevex.toolbox.requestManager;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sort {
    List<ListModel> list;
    ListGeneratorProgress listGeneratorProgress;
    public Sort(List<ListModel> list,Context context){
        this.list = list;
        listGeneratorProgress = (ListGeneratorProgress) context;
    }
    //put selected as 0/1/2/3
    public void getSortedList(int selected){
        listGeneratorProgress.getProgress(90,"Sorting List...");
        // Any other value leaves the order unchanged, but the callback still runs.
        switch (selected){
            case 0:
                Collections.sort(list, new SortByMutualUp());
                break;
            case 1:
                Collections.sort(list, new SortByMutualDown());
                break;
            case 2:
                Collections.sort(list, new SortByTimeDown());
                break;
            case 3:
                Collections.sort(list, new SortByTimeUp());
                break;
            default:{

            }
        }
        Log.i("sort","default");
        listGeneratorProgress.onCompleteProgress(list);

    }
    class SortByMutualUp implements Comparator<ListModel> {
        @Override
        public int compare(ListModel listModel, ListModel t1) {
            // Larger mutual count first. For counts 3 and 7, compare gives 7 - 3 = 4, so 7 sorts
            // before 3.
            return  (t1.getMutualCount() - listModel.getMutualCount());
        }
    }
    class SortByMutualDown implements Comparator<ListModel>{
        @Override
        public int compare(ListModel listModel, ListModel t1) {
            // Smaller mutual count first.
            return - (t1.getMutualCount() - listModel.getMutualCount());
        }
    }
    class SortByTimeDown implements Comparator<ListModel>{
        @Override
        public int compare(ListModel listModel, ListModel t1) {
            // Smaller getTime first. This is the order used for spinner position 2.
            return - (t1.getTime() - listModel.getTime());
        }
    }
    class SortByTimeUp implements Comparator<ListModel>{
        @Override
        public int compare(ListModel listModel, ListModel t1) {
            // Larger getTime first.
            return  (t1.getTime() - listModel.getTime());
        }
    }
}
