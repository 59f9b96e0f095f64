/*
 * Receives ListHelper's progress updates and its finished list of posts.
 */
package com.telnevex.toolbox.postManager;

import java.util.List;

public interface ListGeneratorProgress {
    void onCompleteProgress(List<ListModel> list);
    void getProgress(int progress, String text);
}
