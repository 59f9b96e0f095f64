/*
 * Runs the bulk removal for a list of page or group ids passed in the launching Intent, sending
 * one Facebook GraphQL POST per id with the signed-in session's cookies. The request is keyed by
 * page_id when type is 0 and by group_id otherwise. onCreate reads the extras and starts RemoveAs,
 * whose onPreExecute captures userId, xs and dtsg on the main thread before Remove reads them from
 * an executor thread. The background loop blocks on each request, then posts log lines, the
 * success counter and the local-list edit back to the main thread through handler. Stop and back
 * clear shouldrun, which the loop checks before each item, and both return to LeaveList with the
 * same type.
 */
package com.telnevex.toolbox.leave;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telnevex.toolbox.BasicFunction;
import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LeaveMain extends AppCompatActivity {

    /**
     * Read from the Intent's "sList" extra and processed in order; it must be present, because
     * onPreExecute reads its size.
     */
    List<ListModel> slist;

    /**
     * Cleared by the stop button or back press and read by the background loop before each item,
     * so an item already in progress still finishes.
     */
    Boolean shouldrun = true;
    /**
     * Filled in onPreExecute, before doInBackground starts, and then read by Remove on the
     * executor thread.
     */
    String userId, xs, dtsg;
    Handler handler;
    Functions functions;
    BasicFunction basicFunction;
    Button stop;

    /**
     * Comes from the "type" extra, defaulting to 0; it picks the request shape in Remove and the
     * storage key in removeFromLocal, and is passed back to LeaveList.
     */
    int type;

    TextView log;
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    private String int_id = "int1";
    private String banner_id = "ban1";

    /**
     * Stays 1 until the stop button, a back press or reaching zero left shows the interstitial, so
     * those three paths show it at most once between them; the rest-pause ad ignores this flag.
     */
    int adshow = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfriend_main);

        IUnityAdsListener iUnityAdsListener = new UnityAdsListener();
        // Must run before any UnityAds.show call below.
        UnityAds.initialize(this, unityGameID, iUnityAdsListener, testMode);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        functions = new Functions(this);
        slist = (List<ListModel>) intent.getSerializableExtra("sList");
        stop = findViewById(R.id.stop);
        basicFunction = new BasicFunction();
        // Bound to the main looper, so runnables posted from the background loop can touch the
        // views.
        handler = new Handler(getMainLooper());
        log = findViewById(R.id.log);

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (adshow == 1) {
                    UnityAds.show(LeaveMain.this, int_id);
                    adshow = 0;
                }

                // The loop sees this only at its next check, so callbacks already posted for the
                // current item may run after finish().
                shouldrun = false;
                Intent intent = new Intent(getApplicationContext(), LeaveList.class);
                intent.putExtra("type", type);
                startActivity(intent);
                finish();

            }
        });
        // Processing starts as soon as the activity is created; no user action is needed.
        new RemoveAs().execute();
    }

    //function for removing like and getting boolean
    public Boolean unlike(String id) {
        // Blocks the caller until the request ends. It is only called from doInBackground, so the
        // UI thread is not held. Each call makes a new executor, shut down once its one request
        // is queued.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executorService.submit(new Remove(id));
        executorService.shutdown();

        try {
            // Any failure, whether get being interrupted or call throwing outside its own try,
            // falls through to return false, which the loop treats like a failed removal.
            return future.get();
        } catch (final Exception e) {
            // This runs on the background thread, so the message is logged on the main one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setLog(e.toString());
                }
            });
            e.printStackTrace();
        }
        return false;
    }

    //getting the count from the shared preference and increasing it
    private void increaseCount() {
        // The running total lives in a private preferences file named "count", under the key
        // "count", and starts from 0 when absent.
        SharedPreferences preferences = getSharedPreferences("count", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int val = preferences.getInt("count", 0);
        val++;
        editor.putInt("count", val);
        // commit writes synchronously; this runs on the main thread through the handler post.
        editor.commit();
    }

    //function to set text to textview
    String logText = "";

    public void setLog(String text) {
        // Newest text goes first: logging "A" and then "B" leaves "B\nA\n".
        logText = text + "\n" + logText;
        try {
            // Any exception from setText is swallowed, so a log call never stops the caller.
            log.setText(logText);
        } catch (Exception e) {
        }
    }

    //asyncTask that creates a new thread that works parallel to the ui runner and serves other functions
    class RemoveAs extends AsyncTask {

        //function run even before doInBackground
        @Override
        protected void onPreExecute() {
            userId = basicFunction.getCookie().c_user;
            xs = basicFunction.getCookie().xs;
            dtsg = basicFunction.getFbDtsg();
            // Runs on the main thread before the loop, so touching the view directly is allowed
            // here.
            setLog("You selected " + slist.size() + " pages");
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Counts every processed item, failed or not, so the "left" figure always falls by one
            // per item.
            int removed_no = 0;
            for (final ListModel model : slist) {
                if (!shouldrun) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LeaveMain.this, "Stopped", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLog("Removing " + model.name);

                    }
                });

                // Blocks until that item's POST has finished; the result decides which log line
                // and local update follow.
                if (unlike(model.id)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            increaseCount();
                            try {
                                // A JSONException is only printed; the count has already been
                                // raised and the success line is still logged.
                                removeFromLocal(model.id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setLog("Removed successfully " + model.name);

                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                setLog("Error while Removing " + model.name);


                            } catch (Exception e1) {
                            }
                        }
                    });
                }
                removed_no++;
                // Example: with 25 items, after the third one j is 25 - 3 = 22.
                final int j = (slist.size()) - removed_no;

                //showing how many are left
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // j reaches 0 only after the last item, so this ad can appear only at the
                        // very end of a full run.
                        if (j == 0) {
                            if (adshow == 1) {
                                UnityAds.show(LeaveMain.this, int_id);
                                adshow = 0;
                            }
                        }
                        setLog(j + " left\n");

                    }
                });

                //taking 1 second rest before removing the next one
                try {
                    // The one-second pause follows every item, including the last.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (removed_no >= 10) {
                    // removed_no is at least 1 here, so this fires after items 10, 20, 30 and so
                    // on, each time adding a ten-second pause on top of the usual one-second
                    // pause.
                    if (removed_no % 10 == 0) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLog("\nTaking a rest. Otherwise Facebook will block your account");
                            }
                        });

                        // Shows the default placement from the background thread, without checking
                        // or changing adshow.
                        UnityAds.show(LeaveMain.this);

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    //class that works remotely with facebook to remove like
    class Remove implements Callable<Boolean> {
        String id;

        public Remove(String id) {
            this.id = id;
        }


        @Override
        public Boolean call() throws Exception {

            //setting the headers request
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            headerMap.put("accept-language", "en-IN,en-US;q=0.9,en;q=0.8");
            headerMap.put("cache-control", "max-age=0");
            headerMap.put("content-type", "application/x-www-form-urlencoded");
            headerMap.put("origin", "https://www.facebook.com");
            headerMap.put("sec-fetch-dest", "document");
            headerMap.put("sec-fetch-mode", "navigate");
            headerMap.put("sec-fetch-site", "same-origin");
            headerMap.put("sec-fetch-user", "?1");
            headerMap.put("upgrade-insecure-requests", "1");
            headerMap.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36");

            //setting the cookies
            Map<String, String> cookieMap = new HashMap<>();
            // The session is carried only by these two cookies, taken from the fields set in
            // onPreExecute.
            cookieMap.put("c_user", userId);
            cookieMap.put("xs", xs);

            //setting the post data
            Map<String, String> postdata = new HashMap<>();
            postdata.put("fb_dtsg", dtsg);
            postdata.put("fb_api_caller_class", "RelayModern");

            if (type == 0) {
                // Unlike actor_id in the variables, av is read from a fresh getCookie call rather
                // than from userId.
                postdata.put("av", basicFunction.getCookie().c_user);
                postdata.put("fb_api_req_friendly_name", "PagesCometMusicVideosCardContainerQuery");
                postdata.put("server_timestamps", "true");
                // id and userId are spliced into the JSON text unescaped, so they must not contain
                // quotes or backslashes.
                postdata.put("variables", "{\"input\":{\"is_tracking_encrypted\":true,\"page_id\":\"" + this.id + "\",\"tracking\":[],\"actor_id\":\"" + userId + "\",\"client_mutation_id\":\"8\"}}");
                postdata.put("doc_id", "3510627399024993");
                postdata.put("dpr", "3");

            } else {
                postdata.put("dpr", "1");
                postdata.put("fb_api_req_friendly_name", "useGroupLeaveMutation");
                postdata.put("doc_id", "2018579381571489");
                postdata.put("variables", "{\"input\":{\"group_id\":\"" + this.id + "\",\"readd_policy\":\"ALLOW_READD\",\"source\":\"comet_group_page\",\"actor_id\":\"" + userId + "\",\"client_mutation_id\":\"6\"}}");
            }

            //making the connection and executing
            try {
                Connection con = Jsoup.connect("https://www.facebook.com/api/graphql/")
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116")
                        .data(postdata)
                        .cookies(cookieMap)
                        .headers(headerMap)
                        .method(Connection.Method.POST);
                // With jsoup's defaults, a non-success HTTP status throws, and the catch turns
                // that into false.
                Connection.Response res = con.execute();
                Log.i("post_data", res.body());
            } catch (Exception e) {
                return false;
            }


            return true;
        }

    }

    //if user presses back button
    @Override
    public void onBackPressed() {
        // The back press goes through the normal handling first; the rest repeats the stop
        // button's steps.
        super.onBackPressed();

        if (adshow == 1) {
            UnityAds.show(LeaveMain.this, int_id);
            adshow = 0;
        }

        shouldrun = false;
        Intent intent = new Intent(getApplicationContext(), LeaveList.class);
        intent.putExtra("type", type);
        startActivity(intent);
        finish();
    }

    //class for unity ads
    public static class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.e("error", s);

        }
    }

    //removed functionality from local storage
    public void removeFromLocal(String id) throws JSONException {
        // The key joins the user id, "leave_list_data" and type, the same key ListHelper saves
        // under, so this edits that cached list. Only the first entry with a matching id is
        // removed.
        String json = functions.read(functions.getCookie().c_user + "leave_list_data" + type);
        JSONArray jArray = new JSONArray(json);
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jsonobject = jArray.getJSONObject(i);
            String name = jsonobject.getString("id");
            if (name.equals(id)) {
                jArray.remove(i);
                break;
            }
        }

        functions.write(functions.getCookie().c_user + "leave_list_data" + type, jArray.toString());

    }

}
