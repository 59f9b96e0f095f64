/*
 * Deletes the conversations passed in from MsgListActivity and shows a running log of the work.
 * onCreate reads the selected list, then a plain thread calls deleteConversation. That method runs
 * DeleteAllCon on a single-thread executor and blocks on its Future. DeleteAllCon puts every id
 * into one form and sends a single POST with the stored session cookies; on success, the same
 * entries are removed from the local saved list. The stop button and the back key clear shouldrun,
 * which DeleteAllCon checks after each item, and return to MsgListActivity. All view updates from
 * worker threads go through handler.
 */
package com.telnevex.toolbox.messagedelete;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.RateDialog;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Remover extends AppCompatActivity {
    Button stop;
    TextView log;
    Functions functions;
    List<ListModel> itemList;
    StartAppAd startAppAd;
    String xs;
    ListHelper listHelper;
    String userId;
    Handler handler;
    List<ListModel> slist;
    /**
     * Volatile because the UI thread clears it while the executor thread reads it.
     */
    volatile Boolean shouldrun = true;
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    private String int_id = "int1";
    private String banner_id = "ban1";
    int adshow = 1;
    RateDialog rateDialog;
    /**
     * Full log text, rebuilt by setLog with the newest entry first.
     */
    String logText = "";
    String dtsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfriend_main);
        Intent intent = getIntent();
        // Must be present, since slist.size() is called on it below; MsgListActivity puts it under
        // "sList".
        slist = (List<ListModel>) intent.getSerializableExtra("sList");
        stop = findViewById(R.id.stop);
        functions = new Functions(this);
        handler = new Handler(getMainLooper());
        log = findViewById(R.id.log);
        listHelper = new ListHelper(this, 0);
        rateDialog = new RateDialog(this);

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adshow == 1) {
                    adshow = 0;
                }
                // Returns to a new MsgListActivity. Clearing shouldrun stops an unfinished task at
                // its next item check, but a request already sent still completes.
                startActivity(new Intent(Remover.this, MsgListActivity.class));
                shouldrun=false;
                finish();
            }
        });

        setLog("You selected " + slist.size() + " conversation");

        // deleteConversation blocks on a Future, so it runs off the UI thread.
        Thread backgroundDelete = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteConversation(slist);
            }
        });
        backgroundDelete.start();

    }


    public Boolean deleteConversation(List<ListModel> list) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<String> futureTask = service.submit(new DeleteAllCon(list));
        // shutdown after submit lets the one task run to the end while refusing new ones; get then
        // waits for its result.
        service.shutdown();
        try {
            String data = futureTask.get();
            Log.i("msg_delete_data",data);
            // Reached only when the request returned without an exception, so after a failure
            // removeFromLocal is never called.
            listHelper.removeFromLocal(slist);
            setLog("All selected conversation is deleted successfully");
            showBack();
            // Counts a successful run toward the rate prompt that MsgListActivity's delete button
            // checks.
            rateDialog.increaseCount();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setLog("Something went wrong while deleting conversations");
            showBack();
            return false;
        }
    }


    // runs on the deleting thread, so the button changes on the main one
    void showBack() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stop.setText("Back");
            }
        });
    }

    // newest entry goes on top
    public void setLog(String s) {
        // For example, setLog("A") followed by setLog("B") leaves "B\n\nA\n\n".
        logText = s + "\n\n" + logText;
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    log.setText(logText);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (adshow == 1) {
            adshow = 0;
        }
        shouldrun=false;
        startActivity(new Intent(getApplicationContext(),MsgListActivity.class));
        finish();
    }

    /**
     * Builds one delete request for every item in sList and returns the server's response body;
     * runs on the executor thread.
     */
    private class DeleteAllCon implements Callable<String> {
        List<ListModel> sList;

        private DeleteAllCon(List<ListModel> sList) {
            this.sList = sList;
        }


        @Override
        public String call() throws Exception {
            // Browser-style headers plus the account's c_user and xs cookies make the request
            // under the signed-in session.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            headers.put("accept-language", "en-IN,en-US;q=0.9,en;q=0.8");
            headers.put("cache-control", "max-age=0");
            headers.put("content-type", "application/x-www-form-urlencoded");
            headers.put("origin", "https://www.facebook.com");
            headers.put("sec-fetch-dest", "document");
            headers.put("sec-fetch-mode", "navigate");
            headers.put("sec-fetch-site", "same-origin");
            headers.put("sec-fetch-user", "?1");
            headers.put("upgrade-insecure-requests", "1");
            headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36");
            HashMap<String, String> cookies = new HashMap<>();
            cookies.put("c_user", functions.getCookie().c_user);
            cookies.put("xs", functions.getCookie().xs);
            // Read once per run and sent as the fb_dtsg form field, together with dpr.
            String fbDtsg = functions.getFbDtsg();
            HashMap<String, String> formValue = new HashMap<>();
            formValue.put("fb_dtsg", fbDtsg);
            formValue.put("dpr", "1");
            // Ids are sent as ids[0], ids[1], and so on, so all threads go in one request. The 200
            // ms pause per item paces the log; for example, 10 conversations add about 2 s before
            // sending. Stop or back meanwhile ends the task before anything is sent.
            for (int i = 0; i < sList.size(); i++) {
                formValue.put("ids[" + i + "]", sList.get(i).getId());
                setLog("Adding " + sList.get(i).getName() + " to list");
                Thread.sleep(200);
                if (!shouldrun) throw new InterruptedException("Stopped");
            }
            try {
                setLog("Deleting all...");
                String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36";
                Log.i("user_agent",agent);
                // Returns the response body. A failure is logged and thrown on, so the caller
                // reports it.
                String result = Jsoup.connect("https://www.facebook.com/ajax/mercury/delete_thread.php")
                        .userAgent(agent)
                        .data(formValue)
                        .cookies(cookies)
                        .headers(headers)
                        .method(Connection.Method.POST)
                        .execute().body();
                Log.i("post_data", result);

                return result;
            } catch (Exception e) {
                Log.i("post_error", e.toString());
                throw e;
            }
        }

    }
}
