/*
 * Builds the list of one calendar year's feed posts for the signed-in account. The list comes
 * either from a copy saved on the device or from paging through the Graph API feed on a background
 * thread. getSavedList is the entry point: it delivers a saved list through onCompleteProgress at
 * once, or falls back to generateList when nothing usable is saved. generateList requests pages of
 * up to 300 posts and moves on with the until value taken from each page's next link. It keeps
 * posts whose date contains the year and stops once it passes that year or paging stops advancing.
 * It then saves the result per account and year and reports it on the main thread.
 */
package com.telnevex.toolbox.postManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.telnevex.toolbox.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHelper {

    ListGeneratorProgress listGeneratorProgress;
    List<ListModel> list;
    Functions functions;
    Context c;
    JSONArray timeMapJson = new JSONArray();
    Handler handler;


    String data = "";
    /**
     * Becomes 1 at the first post that matches the year and is never reset, so a later
     * non-matching post ends the fetch instead of being skipped.
     */
    int mark = 0;
    int round = 0;
    String preUrl = "";
    // set when a page holds no list (an error object, or no JSON at all)
    boolean failed;

    public ListHelper(Context c) {
        functions = new Functions(c);
        list = new ArrayList<>();
        // The Context passed in must implement ListGeneratorProgress, or this cast throws
        // ClassCastException.
        listGeneratorProgress = (ListGeneratorProgress) c;
        this.c = c;
        handler = new Handler(Looper.getMainLooper());
        try {
            // A missing or unparsable timeMap leaves the empty array, so getMillis finds no year.
            timeMapJson = new JSONArray(functions.read("timeMap"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void generateList(final int year) {
        // Requests run on a new thread, so getProgress is called from that worker thread, while
        // onCompleteProgress arrives on the main thread through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean breakTrue = true;
                listGeneratorProgress.getProgress(round,"Fetching list...");
                String token = functions.read("token");
                String untilParam = "";

                try {
                    // getMillis returns "" for a year missing from timeMap. The first request then
                    // carries "&until=" with no value.
                    untilParam = "&until="+getMillis(year);
                } catch (JSONException e) {e.printStackTrace();}

                int progress = 0;

                    while (true) {
                        // Reset each round. Only the year check below sets it, and then the loop
                        // ends after the current page.
                        breakTrue = false;
                        listGeneratorProgress.getProgress(progress,"Fetching list...");
                        String url = "https://graph.facebook.com/me/feed?fields=name,message,actions,privacy,status_type,picture,type&limit=300&access_token="+token+untilParam;
                        String response = functions.page(url).body().text();
                        // The logged URL leaves out the access token.
                        Log.i("request_url","https://graph.facebook.com/me/feed?fields=name,message,actions,privacy,status_type,picture,type&limit=300"+untilParam);

                        // same page requested twice: paging has stopped advancing
                        if (preUrl.equals(url)){
                            break;
                        }else {
                            preUrl = url;
                        }

                        // failed describes only the last page parsed. If a later page returns an
                        // error object, failure is reported even when earlier pages already added
                        // posts.
                        failed = true;
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray jsonArray = new JSONArray(object.getString("data"));
                            failed = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                                Log.i("response_data", jsonObject.toString());

                                // Each field keeps "" when its key is missing, because getString
                                // throws JSONException and the empty catch leaves the default.
                                String title = "";
                                try {
                                    title = jsonObject.getString("message");
                                } catch (Exception e) {
                                }

                                String date = "";
                                try {
                                    date = jsonObject.getString("created_time");
                                } catch (Exception e) {
                                }

                                String status_type = "";
                                try {
                                    status_type = jsonObject.getString("status_type");
                                } catch (Exception e) {
                                }

                                String type = "";
                                try {
                                    type = jsonObject.getString("type");
                                } catch (Exception e) {
                                }

                                String link = "";
                                try {
                                    // Takes the link of the first entry in actions and moves it
                                    // from the www host to the mbasic host.
                                    JSONArray actions = new JSONArray(jsonObject.getString("actions"));
                                    JSONObject jsonObject1 = actions.getJSONObject(0);
                                    link = jsonObject1.getString("link");
                                    link = link.replace("www.", "mbasic.");
                                } catch (Exception e) {
                                }

                                String privacy = "";

                                try {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("privacy");
                                    privacy = jsonObject1.getString("description");
                                } catch (Exception e) {}

                                String picture = "";

                                try {
                                    picture = jsonObject.getString("picture");
                                }catch (Exception e){}

                                String name = "";

                                try {
                                    name = jsonObject.getString("name");
                                }catch (Exception e){}

                                // For a created_time like 2019-05-04T10:20:30+0000, swapping T for
                                // a space and cutting at "+" gives 2019-05-04 10:20:30. The index
                                // taken from date fits replaced because the swap keeps the length.
                                // Without a "+", indexOf returns -1, substring throws, and date
                                // keeps its raw form.
                                try {
                                    String replaced = date.replace("T", " ");
                                    try {
                                        int pos = date.indexOf("+");
                                        date = replaced.substring(0, pos);
                                    } catch (Exception e) {
                                    }
                                }catch (Exception e){}


                                // posts come newest first: stop once past the requested year
                                if (date.contains(year+"")){
                                    Log.i("data",name+" "+title+" "+link+" "+picture+" "+status_type+" "+type+" "+date+" "+privacy);
                                    ListModel listModel = new ListModel(title, link, picture, status_type, type, date , privacy,name);
                                    list.add(listModel);
                                    mark = 1;
                                }else if (mark ==0){continue;}else {
                                    breakTrue = true;
                                    break;
                                }

                            }

                            // For a next link holding &limit=300&until=1234&x=y, since points just
                            // past that "&" and until at the following "&". The substring from
                            // since-1 is then "&until=1234", ready to append to the next URL.
                            String nextUrl = object.getJSONObject("paging").getString("next");
                            int since = nextUrl.indexOf("&until") + 1;
                            int until = nextUrl.indexOf("&",since);
                            untilParam = nextUrl.substring(since-1,until);
                            Log.i("next", nextUrl);
                        } catch (JSONException e) {
                            // On a missing "data" or "paging" key, untilParam is unchanged. The
                            // next round then builds the same URL, and the preUrl check ends the
                            // loop.
                            Log.e("JSONException_",e.getMessage());
                            e.printStackTrace();
                        }

                        if (breakTrue){break;}
                        // Progress rises by 15 per page with no upper limit: page 1 reports 0,
                        // page 7 reports 90 and page 8 reports 105.
                        progress = progress+15;


                    }

                // Saving and the completion callback run on the main thread. A failed fetch is
                // reported and leaves the saved list as it was.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (failed) {
                                Toast.makeText(c, "Could not get the list", Toast.LENGTH_SHORT).show();
                            } else {
                                saveList(list,year);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Called whether or not the fetch failed, with list holding every post
                        // gathered so far.
                        listGeneratorProgress.onCompleteProgress(list);
                    }
                });

            }
        }).start();

    }

    /**
     * Writes each post under the keys getSavedList reads back, storing getTime as created_time.
     * The array is stored under a key of the account's c_user value, then list_data, then the
     * year, so each account and year has its own copy. An empty list is stored as [], which
     * getSavedList treats as nothing saved.
     */
    void saveList(List<ListModel> list,int year) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        while (i<list.size()){
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("message",list.get(i).getMessage());
            jsonObject.put("link",list.get(i).getLink());
            jsonObject.put("picture",list.get(i).getPicture());
            jsonObject.put("status_type",list.get(i).getStatus_type());
            jsonObject.put("type",list.get(i).getType());
            jsonObject.put("created_time",list.get(i).getTime());
            jsonObject.put("privacy",list.get(i).getPrivacy());
            jsonObject.put("name",list.get(i).getName());

            jsonArray.put(jsonObject);
            i++;
        }

        functions.write(functions.getCookie().c_user+"list_data"+year,jsonArray.toString());
    }


    /**
     * Runs on the caller's thread: a saved list reaches onCompleteProgress before this returns,
     * while a fetch reports later from generateList.
     */
    public void getSavedList(final int year){
        String data = functions.read(functions.getCookie().c_user+"list_data"+year);
        List<ListModel> list = new ArrayList<>();
        Log.i("list_data",year+data);
        // The stored text "null" or an empty array counts as nothing saved and starts a fetch.
        if (data.equals("null")||data.trim().equals("[]")){
            generateList(year);
        }else {
            listGeneratorProgress.getProgress(50,"Getting Saved List...");

            try {
                    JSONArray jsonArray = new JSONArray(data);
                for (int i =0 ; i < jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String link = jsonObject.getString("link");
                    String message = jsonObject.getString("message");
                    String picture = jsonObject.getString("picture");
                    String status_type = jsonObject.getString("status_type");
                    String type = jsonObject.getString("type");
                    String time = jsonObject.getString("created_time");
                    String  privacy = jsonObject.getString("privacy");
                    String name = jsonObject.getString("name");
                    ListModel listModel = new ListModel(message, link, picture, status_type, type, time, privacy , name);
                    list.add(listModel);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A parse error partway keeps the posts read before it: with three good entries
            // followed by a bad one, those three are delivered. Only when none were read does it
            // fetch instead.
            if (list.size()==0){
                generateList(year);
            }else {
                listGeneratorProgress.onCompleteProgress(list);
            }

        }
    }

    /**
     * Scans the timeMap entries, each an object with year and millis strings, and returns the
     * millis of the first entry whose year text equals the argument. For example, 2019 matches an
     * entry whose year is "2019". With no match it returns the empty default.
     */
    String getMillis(int year) throws JSONException {
        String millis  = "";
        String yearText = year+"";
        for (int i = 0 ; i< timeMapJson.length();i++){
            JSONObject jsonObject = timeMapJson.getJSONObject(i);
            if (jsonObject.getString("year").equals(yearText)){
                millis = jsonObject.getString("millis");
                break;
            }
        }
        return millis;
    }

}
