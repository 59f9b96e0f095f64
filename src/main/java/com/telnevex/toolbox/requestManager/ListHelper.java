/*
 * Fetches friend request lists page by page on a worker thread through LocalFunction.getPostData
 * and parses each JSON page into ListModel entries. Progress goes to the ListGeneratorProgress
 * that is the constructing context. When a fetch ends, the list is stored under the user id plus
 * "fr_list_data" plus a type (0 outgoing, 1 incoming) and passed to Sort with option 2.
 * getSavedList reads that stored JSON back and hands it straight to onCompleteProgress.
 */
package com.telnevex.toolbox.requestManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telnevex.toolbox.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListHelper {
    Context c;
    Handler handler;
    /**
     * Both fetch methods clear and fill this same list from their worker threads.
     */
    List<ListModel>list ;
    Functions functions;
    LocalFunction localFunction;
    ListGeneratorProgress listGeneratorProgress;
    /**
     * Raw response of the most recent page request.
     */
    String data = "";

    public ListHelper(Context context ) {
        functions = new Functions(context);
        list = new ArrayList<>();
        // The context must implement ListGeneratorProgress, or this cast throws
        // ClassCastException.
        listGeneratorProgress = (ListGeneratorProgress) context;
        c = context;
        handler = new Handler(Looper.getMainLooper());
        localFunction = new LocalFunction(context);
    }

    /**
     * Fetches at most 10 pages, 500 ms apart. The next page is keyed by the id of the last entry
     * read. The first request uses one query doc id and every later one uses another.
     */
    public void getOutGoing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listGeneratorProgress.getProgress(0,"Fetching list...");
                list.clear();
                Boolean nextPage = true;
                String lastId = "";
                String docId = "4197414966995373";
                int count = 0;

                while (count < 10) {
                    // Progress rises by 10 per page, from 0 to 90 over the ten possible pages.
                    listGeneratorProgress.getProgress(count * 10,"Fetching list...");
                    data = localFunction.getPostData(docId, lastId);
                    System.out.println(data);
                    Log.i("post_data", data);

                    try {
                        JSONObject object = (JSONObject) new JSONObject(data).get("data");
                        object = (JSONObject) object.get("viewer");
                        object = (JSONObject) object.get("outgoing_friend_requests_connection");
                        JSONArray outGoingArray = (JSONArray) object.get("edges");
                        JSONObject page_info = (JSONObject) object.get("page_info");

                        // If parsing fails before this point, nextPage keeps its previous value,
                        // so a bad page does not end the loop.
                        nextPage = page_info.getBoolean("has_next_page");
                        Log.i("post_data", nextPage + " " + lastId);
                        Log.i("json_data", outGoingArray.length() + "--" + data);


                        for ( int i = 0 ; i < outGoingArray.length();i++) {
                            JSONObject object1 = (JSONObject) outGoingArray.getJSONObject(i).get("node");

                            String name = object1.getString("name");
                            String id = object1.getString("id");
                            String dp = ((JSONObject) object1.get("profile_picture")).getString("uri");

                            int mutualCount = 0;

                            // The mutual count is the number before the first space in the text,
                            // e.g. "12 mutual friends" gives 12. Text without a leading number
                            // throws, and the outer catch then drops the rest of that page. The
                            // singular "1 mutual friend" counts too.
                            if (object1.toString().contains("common friend")||object1.toString().contains("mutual friend")) {
                                JSONObject jsonObject = object1.getJSONObject("social_context");
                                String text = jsonObject.getString("text");
                                mutualCount = Integer.parseInt(text.substring(0, text.indexOf(" ")));
                            }


                            // Order key built from the page and the index within it, e.g. page
                            // count 2, entry 3 gives 2 * 50 + 3 = 103. Outgoing entries get an
                            // empty gender.
                            int time = count * 50 + i;
                            Log.i("model_data", i + ". " + name + " " + dp + " " + id + " " + time);
                            ListModel model = new ListModel(name, id, dp, "", mutualCount, time);
                            list.add(model);
                            // The id of the last entry read becomes the cursor for the next
                            // request.
                            lastId = id;

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("Exception_l", e.getMessage());

                    }
                    count++;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The 500 ms pause happens even after the last page.
                    if (!nextPage) {
                        break;
                    }
                    docId = "3032982086830073";
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread after the loop, storing the outgoing list under
                        // type 0.
                        saveList(list, 0);
                        new Sort(list, c).getSortedList(2);

                    }
                });

            }
        }).start();

    }

    void getIncoming() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                listGeneratorProgress.getProgress(0,"Fetching list...");
                list.clear();
                Boolean nextPage = true;
                String endCursor = "";
                int count = 0;

                // Fetches at most 8 pages, 1500 ms apart; progress goes from 0 to 70.
                while (count < 8) {
                    listGeneratorProgress.getProgress(count*10,"Fetching list...");
                    data = localFunction.getPostData("4054077271329889", endCursor);
                    Log.i("post_data", data);
                    JSONObject object,pageObj,obj1 ;
                    JSONArray array ;
                    try {
                        object = (JSONObject) new JSONObject(data).get("data") ;
                        object = (JSONObject) object.get("viewer");
                        object = (JSONObject) object.get("friending_possibilities");
                        array = object.getJSONArray("edges");
                        pageObj = (JSONObject) object.get("page_info");

                        nextPage = pageObj.getBoolean("has_next_page");
                         // The cursor only advances when another page exists; after a failed parse
                         // it stays the same, so the next request asks for the same page again.
                         if (nextPage){
                             endCursor = pageObj.getString("end_cursor");
                         }

                        Log.i("json_data", pageObj.toString());
                        for (int i = 0 ; i<array.length() ;i++){
                            obj1 = array.getJSONObject(i);
                            // The order key comes from the response's own "time" field, not from
                            // the page position.
                            int time = obj1.getInt("time");
                            obj1 =(JSONObject) obj1.get("node");
                            String name = obj1.getString("name");
                            String id  =obj1.getString("id");
                            String gender = obj1.getString("gender");
                            String dp = ((JSONObject)obj1.get("profile_picture")).getString("uri");

                            int mutualCount = 0 ;
                            // Only "mutual friend" text is parsed here. The number before the
                            // first space becomes the count, and text without a leading number
                            // throws, which drops the rest of the page.
                            if (obj1.toString().contains("mutual friend")){
                                JSONObject jsonObject = obj1.getJSONObject("social_context");
                                String text =jsonObject.getString("text");
                                mutualCount = Integer.parseInt(text.substring(0,text.indexOf(" ")));
                            }
                            Log.i("model_data",i+". "+name + " "+dp+" "+id+" "+time);
                            ListModel model = new ListModel(name,id,dp,gender,mutualCount,time);
                            list.add(model);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count++;
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!nextPage)
                        break;

                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored under type 1, the key that IncomigList.loadList checks.
                        saveList(list,1);
                        new Sort(list,c).getSortedList(2);
                    }
                });

            }
        }).start();


    }



    /**
     * Serializes each model to a JSON object with id, name, dp, mutual, time and gender. An entry
     * whose put throws is skipped, and the rest are still saved.
     */
    void saveList(List<ListModel> models, int type) {

        JSONArray array = new JSONArray();
        for (ListModel model : models) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", model.getId());
                object.put("name", model.getName());
                object.put("dp", model.getDpUrl());
                object.put("mutual", model.getMutualCount());
                object.put("time", model.getTime());
                object.put("gender",model.getGender());
                array.put(object);
            } catch (Exception e) {

            }
        }


        Log.i("json" , array.toString());
        functions.write(functions.getCookie().c_user+"fr_list_data"+type, array.toString());

        System.out.println(array);
    }


    public void getSavedList(int type) {
        // Runs on the caller's thread. When the stored text is "null", nothing is reported, and
        // onCompleteProgress is never called.
        String datas = functions.read(functions.getCookie().c_user+"fr_list_data"+type);
        List<ListModel> list = new ArrayList<>();
        if (!datas.equals("null")) {
            listGeneratorProgress.getProgress(50,"Getting Saved List...");
            JSONArray arr = null;
            try {
                // A JSONException stops the loop, but the entries parsed so far are still reported
                // below.
                arr = new JSONArray(datas);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    String id = object.getString("id");
                    String name = object.getString("name");
                    String dpUrl = object.getString("dp");
                    String gender = object.getString("gender");
                    int mutualCount = object.getInt("mutual");
                    int time = object.getInt("time");
                    ListModel model = new ListModel(name, id, dpUrl, gender, mutualCount, time);
                    list.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listGeneratorProgress.onCompleteProgress(list);


        }
    }
}
