package com.telnevex.toolbox.requestManager;

import android.content.Context;
import android.util.Log;

import com.telnevex.toolbox.BasicFunction;
import com.telnevex.toolbox.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * The GraphQL list queries and the cached request lists.
 */
public class LocalFunction {
    Functions functions;

    public LocalFunction(Context context) {
        functions = new Functions(context);
    }

    /**
     * POSTs the query docId for the page after cursor ("" for the first) with the session, and
     * gives the answer's text, or "" when the request fails.
     */
    public String getPostData(String docId, String cursor) {
        BasicFunction.Cookie cookie = functions.getCookie();
        try {
            JSONObject variables = new JSONObject();
            variables.put("count", 50);
            variables.put("cursor", cursor.equals("") ? JSONObject.NULL : cursor);
            variables.put("scale", 1);
            return Jsoup.connect("https://www.facebook.com/api/graphql/")
                    .cookie("c_user", cookie.c_user)
                    .cookie("xs", cookie.xs)
                    .data("av", cookie.c_user)
                    .data("fb_dtsg", functions.getFbDtsg())
                    .data("fb_api_caller_class", "RelayModern")
                    .data("doc_id", docId)
                    .data("variables", variables.toString())
                    .method(Connection.Method.POST)
                    .execute().body();
        } catch (Exception e) {
            Log.i("post_error", e.toString());
            return "";
        }
    }

    /**
     * Drops the id from the list cached under c_user + "fr_list_data" + type.
     */
    public void removeFromLocal(String id, int type) throws JSONException {
        String key = functions.getCookie().c_user + "fr_list_data" + type;
        JSONArray array = new JSONArray(functions.read(key));
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                array.remove(i);
                break;
            }
        }
        functions.write(key, array.toString());
    }
}
