/*
 * Edits the cached post list kept for the current user and a given year as a JSON array under the
 * key c_user + "list_data" + year, with entries matched by their "link" field. Each method reads
 * the whole array, changes at most the first matching entry and writes the whole array back.
 */
package com.telnevex.toolbox.postManager;

import android.content.Context;

import com.telnevex.toolbox.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalFunctions {
    Context context;
    Functions functions;
    public LocalFunctions(Context context){
        this.context = context;
        functions = new Functions(context);
    }
    /**
     * If no entry matches, the unchanged array is still written back; stored text that is not a
     * valid JSON array throws JSONException before anything is written.
     */
    public void removeFromLocal(String link, int year)throws JSONException {
        String listData = functions.read(functions.getCookie().c_user + "list_data" + year);
        JSONArray jsonArray = new JSONArray(listData);
        for (int i = 0; i<jsonArray.length(); i+=1){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.getString("link").equals(link)){
                jsonArray.remove(i);
                break;
            }
        }
        functions.write(functions.getCookie().c_user + "list_data" + year, jsonArray.toString());
    }
    /**
     * Maps a dialog label to the stored text: "Public" stays "Public", "Friends" becomes "Your
     * friends", and any other label, including "Only me", becomes "Only me".
     */
    public void changePvInLocal(String link, int year, String pv) throws JSONException {
        String privacy = "";
        if (pv.equals("Public")){
            privacy = "Public";
        }else  if (pv.equals("Friends")){
            privacy = "Your friends";
        }else {
            privacy = "Only me";
        }
        String listData = functions.read(functions.getCookie().c_user + "list_data" + year);
        JSONArray jsonArray = new JSONArray(listData);
        for (int i = 0; i<jsonArray.length(); i+=1){
            JSONObject listObject = jsonArray.getJSONObject(i);
            if (listObject.getString("link").equals(link)){
                listObject.put("privacy", privacy);
                break;
            }
        }
        functions.write(functions.getCookie().c_user + "list_data" + year, jsonArray.toString());
    }


}
