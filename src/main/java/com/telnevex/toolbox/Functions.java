package com.telnevex.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnevex.toolbox.Scheduler.FriendModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BasicFunction plus the app's own key/value storage and the friend list.
 */
public class Functions extends BasicFunction {
    SharedPreferences preferences;

    public Functions(Context context) {
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /**
     * Gives the text "null" for a key that was never written; callers compare with it.
     */
    public String read(String key) {
        return preferences.getString(key, "null");
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * All the account's friends from the Graph API, page by page. Blocks: call it off the main
     * thread.
     */
    public List<FriendModel> getFriendList(Context context) {
        List<FriendModel> friends = new ArrayList<>();
        String url = "https://graph.facebook.com/v3.0/me/friends?fields=name&limit=500&access_token=" + read("token");
        while (url != null) {
            try {
                JSONObject object = new JSONObject(page(url).body().text());
                JSONArray data = object.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    friends.add(new FriendModel(data.getJSONObject(i).getString("name"), data.getJSONObject(i).getString("id")));
                }
                JSONObject paging = object.optJSONObject("paging");
                url = paging == null ? null : paging.optString("next", null);
            } catch (JSONException e) {
                url = null;
            }
        }
        return friends;
    }

    /**
     * The friends whose name contains the text, ignoring case.
     */
    public List<FriendModel> getSearchedList(List<FriendModel> list, String text) {
        List<FriendModel> found = new ArrayList<>();
        for (FriendModel friend : list) {
            if (friend.name.toLowerCase().contains(text.toLowerCase())) {
                found.add(friend);
            }
        }
        return found;
    }
}
