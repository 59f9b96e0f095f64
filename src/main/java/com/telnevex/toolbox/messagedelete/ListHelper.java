/*
 * Builds the conversation list by paging a GraphQL query on a worker thread. It saves the result
 * as JSON under the signed-in user's c_user plus "msg_list_data", then hands it to Sort.
 * getSavedList rebuilds the list from that cache without network access, and removeFromLocal
 * prunes it after deletions. Progress and results reach the screen through the Context cast to
 * ListGeneratorProgress. updateList and getSavedList therefore need the one-argument constructor,
 * because the two-argument one leaves listGeneratorProgress null.
 */
package com.telnevex.toolbox.messagedelete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.requestManager.LocalFunction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account's conversations through GraphQL and caches them under c_user +
 * "msg_list_data". Lists go to the Context through Sort, so only a Context that implements
 * ListGeneratorProgress may ask for one.
 */
public class ListHelper {
    // the GraphQL thread-list query; its cursor is the last thread's updated_time_precise
    static final String THREAD_LIST_DOC_ID = "3336396659757871";
    Context context;
    Functions functions;
    LocalFunction localFunction;
    ListGeneratorProgress listGeneratorProgress;
    Handler handler;

    public ListHelper(Context context) {
        this(context, 0);
        // Throws ClassCastException when the Context does not implement ListGeneratorProgress.
        listGeneratorProgress = (ListGeneratorProgress) context;
    }

    /**
     * For screens that only prune the cache, such as Remover (which passes 0).
     */
    public ListHelper(Context context, int type) {
        this.context = context;
        functions = new Functions(context);
        localFunction = new LocalFunction(context);
        handler = new Handler(Looper.getMainLooper());
    }

    public void updateList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ListModel> list = new ArrayList<>();
                // An empty cursor asks for the first page; after that it holds the last thread's
                // updated_time_precise.
                String cursor = "";
                boolean hasNext = true;
                while (hasNext) {
                    // Progress is capped at 80: with 35 conversations fetched it shows 35, and
                    // with 200 it shows 80. This call runs on the worker thread.
                    listGeneratorProgress.getProgress(Math.min(80, list.size()), "Fetching conversations...");
                    try {
                        JSONObject threads = new JSONObject(localFunction.getPostData(THREAD_LIST_DOC_ID, cursor))
                                .getJSONObject("data").getJSONObject("viewer").getJSONObject("message_threads");
                        JSONArray nodes = threads.getJSONArray("nodes");
                        for (int i = 0; i < nodes.length(); i++) {
                            JSONObject node = nodes.getJSONObject(i);
                            cursor = node.getString("updated_time_precise");
                            list.add(new ListModel(node.getJSONObject("thread_key").getString("other_user_id"),
                                    node.getString("name"), node.getInt("messages_count"), (int) (Long.parseLong(cursor) / 1000)));
                        }
                        // Stops on an empty page even when has_next_page is true, since an empty
                        // page leaves the cursor unchanged and the same page would repeat.
                        hasNext = threads.getJSONObject("page_info").getBoolean("has_next_page") && nodes.length() > 0;
                    } catch (JSONException e) {
                        Log.i("thread_list", e.toString());
                        // A bad or missing field ends paging; the conversations fetched so far are
                        // still saved and shown.
                        hasNext = false;
                    }
                }
                // Saving and sorting run on the main thread, so Sort can report to the screen
                // directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveList(list);
                        new Sort(list, context).getSortedList(0);
                    }
                });
            }
        }).start();
    }

    void saveList(List<ListModel> list) {
        JSONArray array = new JSONArray();
        try {
            for (ListModel model : list) {
                array.put(new JSONObject().put("id", model.getId()).put("name", model.getName())
                        .put("count", model.getMessageCount()).put("time", model.getTiming()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Keyed by c_user so each signed-in account has its own cache.
        functions.write(functions.getCookie().c_user + "msg_list_data", array.toString());
    }

    public void getSavedList() {
        List<ListModel> list = new ArrayList<>();
        try {
            // With nothing cached, read gives "null", which is not a JSON array; the exception is
            // caught and an empty list is sorted.
            JSONArray array = new JSONArray(functions.read(functions.getCookie().c_user + "msg_list_data"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                list.add(new ListModel(object.getString("id"), object.getString("name"), object.getInt("count"), object.getInt("time")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Sort(list, context).getSortedList(0);
    }

    /**
     * Drops the given conversations from the cached list.
     */
    public void removeFromLocal(List<ListModel> list) throws JSONException {
        String key = functions.getCookie().c_user + "msg_list_data";
        // Unlike getSavedList, a missing cache throws JSONException to the caller.
        JSONArray array = new JSONArray(functions.read(key));
        for (ListModel model : list) {
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("id").equals(model.getId())) {
                    // Only the first matching entry is removed; the break also stops the loop
                    // after remove has shifted later indexes down.
                    array.remove(i);
                    break;
                }
            }
        }
        functions.write(key, array.toString());
    }
}
