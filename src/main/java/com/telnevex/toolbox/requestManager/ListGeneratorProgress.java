/*
 * Callbacks a list fetch reports to: progress messages, then the finished list.
 */
package com.telnevex.toolbox.requestManager;

import java.util.List;

public interface ListGeneratorProgress {
    void getProgress(int progress,String process);
    void onCompleteProgress(List<ListModel> models);
}
