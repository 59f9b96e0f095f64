package com.telnevex.toolbox.messagedelete;

import java.util.List;

/**
 * Implemented by the conversation list screen; ListHelper(Context) and Sort cast their Context to
 * it. getProgress may be called from a worker thread.
 */
public interface ListGeneratorProgress {
    void getProgress(int progress, String processingName);
    void onCompleteProgress(List<ListModel> listModels);
    void hasnext(Boolean hasNext);
}
