/*
 * Sorts a conversation list in place by message count or timing and reports back through the
 * ListGeneratorProgress that the context implements. getSortedList first reports 90 percent with a
 * sorting message, then sorts with the comparator chosen by position, then hands the same list to
 * onCompleteProgress.
 */
package com.telnevex.toolbox.messagedelete;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sort {
    List<ListModel> list;
    ListGeneratorProgress listGeneratorProgress;

    public Sort(List<ListModel> list, Context context) {
        this.list = list;
        // Throws ClassCastException unless the context implements ListGeneratorProgress.
        listGeneratorProgress = (ListGeneratorProgress) context;
    }

    class SortByTimeUp implements Comparator<ListModel> {

        @Override
        public int compare(ListModel o1, ListModel o2) {
            // Larger timing first: timings 5 and 9 give 9 - 5 = 4, so 9 sorts ahead.
            return (o2.getTiming() - o1.getTiming());
        }

    }

    class SortByTimeDown implements Comparator<ListModel> {

        @Override
        public int compare(ListModel listModel, ListModel listModel2) {
            // The negation puts the smaller timing first.
            return -(listModel2.getTiming() - listModel.getTiming());
        }

    }

    class SortByMessageUp implements Comparator<ListModel> {

        @Override
        public int compare(ListModel listModel, ListModel listModel2) {
            // Larger message count first; SortByMessageDown negates this.
            return (listModel2.getMessageCount() - listModel.getMessageCount());
        }

    }

    class SortByMessageDown implements Comparator<ListModel> {

        @Override
        public int compare(ListModel listModel, ListModel listModel2) {
            return -(listModel2.getMessageCount() - listModel.getMessageCount());
        }

    }

    public void getSortedList(int position) {
        listGeneratorProgress.getProgress(90, "Sorting List...");
        // Positions match the spinner labels. Position 2 puts the smaller timing first and 3 the
        // larger; any other position keeps the order but still reports completion.
        switch (position) {
            case 0:
                Collections.sort(list, new SortByMessageUp());
                break;
            case 1:
                Collections.sort(list, new SortByMessageDown());
                break;
            case 2:
                Collections.sort(list, new SortByTimeDown());
                break;
            case 3:
                Collections.sort(list, new SortByTimeUp());
                break;
            default:
                break;
        }
        Log.i("sort", "default");
        listGeneratorProgress.onCompleteProgress(list);
    }

}
