/*
 * Builds the user's list from the Graph API me/likes (type 0) or me/groups endpoints, up to seven
 * pages of 100, on a worker thread. It reports progress to the context, which must implement
 * ListGeneratorProgress, and caches the list as JSON under a per-user, per-type key. getSavedList
 * serves that cache through Sort and fetches only when the cache reads "null"; fresh fetches are
 * delivered unsorted. removeFromLocal drops chosen ids from the same cache LeaveMain edits.
 */
package com.telnevex.toolbox.leave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.telnevex.toolbox.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHelper {
    Functions functions;
    //type 0 is for pages, anything else for groups
    int type;
    /**
     * The paging link from the last page; round, nextUrl and time are fields, so a second
     * updateList call on this instance carries on from where the first stopped.
     */
    String nextUrl;
    String data = "";
    HashMap<String, ListModel> friendMap;
    String cUser;
    int round = 1;
    Handler handler;
    /**
     * A running counter that stamps each item with its fetch order: the first item gets 0, the
     * next 1, and so on.
     */
    int time = 0;
    // set when a page holds no list (an error object, or no JSON at all)
    boolean failed;
    Context context;
    ListGeneratorProgress listGeneratorProgress;

    public ListHelper(Context context, int type) {
        functions = new Functions(context);
        friendMap = new HashMap<>();
        // The cast throws unless the context implements ListGeneratorProgress.
        listGeneratorProgress = (ListGeneratorProgress) context;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        cUser = functions.getCookie().c_user;
        this.type = type;
    }

    public void updateList() {
        this.getList();
    }

    private void getList() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ListModel> friendList = new ArrayList<>();

                // round starts at 1, so at most seven pages are fetched, reporting progress from
                // 10 through 70.
                while (round < 8) {
                    // Called on the worker thread, so the host must not touch views directly
                    // inside it.
                    listGeneratorProgress.getProgress(round * 10, "Fetching list...");

                    //after the first page, continue with the paging link
                    String url;
                    if (nextUrl != null) {
                        url = nextUrl;
                    } else if (type == 0) {
                        url = "https://graph.facebook.com/v3.0/me/likes?fields=name,picture&limit=100&access_token=" + functions.read("token");
                    } else {
                        url = "https://graph.facebook.com/v3.0/me/groups?fields=name,picture&limit=100&access_token=" + functions.read("token");
                    }

                    data = functions.page(url).body().text();
                    Log.i("getIdMuName", data);
                    final JSONArray jsonArray;
                    JSONObject jsonObject;
                    JSONObject paging;

                    // Stays true only when the page body is not a JSON object with a "data" array.
                    failed = true;
                    try {
                        jsonObject = new JSONObject(data);
                        Log.i("json", data);
                        jsonArray = new JSONArray(jsonObject.getString("data"));
                        Log.i("json", jsonArray.toString());
                        failed = false;

                        for (int cnt = 0; cnt < jsonArray.length(); cnt++) {
                            JSONObject object = jsonArray.getJSONObject(cnt);

                            ListModel temp = new ListModel(
                                    object.getJSONObject("picture").getJSONObject("data").getString("url"),
                                    object.getString("name"),
                                    object.getString("id"), time);

                            friendList.add(temp);
                            Log.i("name", temp.name);

                            //for getting the time order
                            time++;
                        }


                        // On the last page, a missing "paging" or "next" throws here and ends the
                        // loop through the catch, but failed is already false, so the items are
                        // still saved.
                        paging = jsonObject.getJSONObject("paging");

                        nextUrl = paging.getString("next");
                        Log.i("nextUrl", nextUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Log.i("nextUrl", e.getMessage());

                        break;

                    }
                    round++;
                }

                // Delivery and saving happen on the main thread, even when the list is empty. A failed
                // fetch is reported and leaves the saved list as it was.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listGeneratorProgress.onCompleteProgress(friendList);
                        if (failed) {
                            Toast.makeText(context, "Could not get the list", Toast.LENGTH_SHORT).show();
                        } else {
                            saveList(friendList);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Items that fail to serialize are skipped; the whole array replaces the cached value.
     */
    void saveList(List<ListModel> like_list) {
        JSONArray jArray = new JSONArray();
        for (ListModel model : like_list) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", model.getId());
                obj.put("name", model.getName());
                obj.put("dp", model.getDpUrl());
                obj.put("time", model.getTime());

                jArray.put(obj);
            } catch (Exception e) {
            }
        }

        Log.i("json", jArray.toString());
        functions.write(functions.getCookie().c_user + "leave_list_data" + type, jArray.toString());
        System.out.println(jArray);

    }

    public void getSavedList() {
        String data = functions.read(functions.getCookie().c_user + "leave_list_data" + type);

        Log.i("saved_list", data);
        List<ListModel> like_list = new ArrayList<>();

        // The cache counts as absent only when read returns the text "null"; then a full fetch
        // runs instead.
        if (!(data.equals("null"))) {
            listGeneratorProgress.getProgress(50, "Getting Saved List...");
            JSONArray jArray;
            try {
                jArray = new JSONArray(data);


                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonobject = jArray.getJSONObject(i);

                    String id = jsonobject.getString("id");
                    String name = jsonobject.getString("name");
                    String dp = jsonobject.getString("dp");
                    int time = jsonobject.getInt("time");

                    like_list.add(new ListModel(dp, name, id, time));
                }

            } catch (JSONException e) {
                // On a parse error the items read so far are still sorted and delivered.
                e.printStackTrace();
            }

            // Method 0 puts the highest time first, so the most recently fetched items lead.
            new Sort(like_list, context).getSortedList(0);

        } else {
            updateList();
        }
    }

    //removes the selected items from the local storage
    public void removeFromLocal(List<ListModel> list) throws JSONException {
        String json = functions.read(functions.getCookie().c_user + "leave_list_data" + type);
        JSONArray jArray = new JSONArray(json);
        for (int i = 0; i < list.size(); i++) {
            jArray = remove(jArray, list.get(i).getId());

        }
        functions.write(functions.getCookie().c_user + "leave_list_data" + type, jArray.toString());

    }

    /**
     * Removes only the first entry with a matching id and returns the same array it changed.
     */
    public JSONArray remove(JSONArray jArray, String id) throws JSONException {
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jsonobject = jArray.getJSONObject(i);
            String name = jsonobject.getString("id");
            if (name.equals(id)) {
                jArray.remove(i);
                break;
            }
        }

        return jArray;

    }
}
