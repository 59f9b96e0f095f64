/*
 * Callbacks a host uses to receive list progress, results and paging state.
 */
package com.telnevex.toolbox.leave;

import java.util.List;

public interface ListGeneratorProgress {
    void getProgress(int progress, String message);
    void onCompleteProgress(List<ListModel> friendlist);
    void hasnext(Boolean hasnext);
}
