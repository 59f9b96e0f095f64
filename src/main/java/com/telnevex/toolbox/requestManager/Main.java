/*
 * Works through a list of selected people passed in the intent and, for each one, posts one
 * request to the Facebook GraphQL endpoint. Type 0 cancels a sent friend request, type 1 accepts
 * an incoming one and type 2 deletes an incoming one, and progress is written to an on-screen log.
 * RemoveAs runs the loop off the main thread and calls doTask for each person. doTask runs the
 * matching Callable on its own executor and blocks until it has the Boolean result. Every view
 * update is posted through handler to the main looper. The volatile shouldrun flag, cleared by the
 * stop button or by back, ends the loop before its next person.
 */
package com.telnevex.toolbox.requestManager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.RateDialog;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Main extends AppCompatActivity {


    Functions functions;
    LocalFunction localFunction;
    String userId,xs;
    TextView log;
    Button stop;
    RateDialog rateDialog;
    List<ListModel> slist;
    String dtsg;
    /**
     * Request headers and session cookies shared by all three request Callables. Both are filled
     * once in onCreate before RemoveAs starts and are only read afterwards.
     */
    HashMap<String,String> header = new HashMap<>(),cookies=new HashMap<>();
    Handler handler;
    ListHelper listHelper;
    List<ListModel> itemList;
    String logText = "";
    StartAppAd startAppAd;
    /**
     * Stays 1 until the stop button has shown its Unity ad, so that ad appears at most once. A
     * back press also clears it.
     */
    int adshow = 1;
    /**
     * Chooses the action in doTask, the wording in getMessage and the list screen to return to. A
     * missing extra gives 4, which matches no branch of doTask.
     */
    int type;

    private String unityGameID = "UNITY_GAME_ID";
    private Boolean testMode = false;
    private String int_id = "int1";
    private String banner_id = "ban1";

    /**
     * Volatile because the main thread writes it while the RemoveAs background thread reads it.
     */
    volatile Boolean shouldrun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfriend_main);
        functions = new Functions(this);
        localFunction = new LocalFunction(this);
        handler = new Handler(getMainLooper());
        // The account id, the xs cookie and the dtsg token are read once here. Every request sends
        // them as cookies and form fields.
        userId = functions.getCookie().c_user;
        xs = functions.getCookie().xs;
        dtsg = functions.getFbDtsg();
        header.put("accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
        header.put("accept-language","en-IN,en-US;q=0.9,en;q=0.8");
        header.put("cache-control","max-age=0");
        header.put("content-type","application/x-www-form-urlencoded");
        header.put("origin","https://www.facebook.com");
        header.put("sec-fetch-dest","document");
        header.put("sec-fetch-mode","navigate");
        header.put("sec-fetch-site","same-origin");
        header.put("sec-fetch-user","?1");
        header.put("upgrade-insecure-requests","1");
        header.put("user-agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36");
        cookies.put("c_user",userId);
        cookies.put("xs",xs) ;

        
        Intent intent = getIntent();
        type = intent.getIntExtra("type",4);
        Log.i("type_s",""+type);
        // The caller must put a non-null list under sList, since onPreExecute reads its size.
        slist=(List<ListModel>) intent.getSerializableExtra("sList");
        stop = findViewById(R.id.stop);
        log = findViewById(R.id.log);
        rateDialog = new RateDialog(this);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {

                if(adshow == 1){
                    UnityAds.show(Main.this);
                    adshow=0;
                }
                // Clearing the flag only stops the loop at the start of its next pass. A request
                // already running, and the sleeps after it, still complete.
                shouldrun = false;
                Intent intent = null;
                // Type 0 returns to the outgoing list, and every other type goes to the incoming
                // list.
                if(type == 0)
                    intent = new Intent(getApplicationContext(),OutGoingList.class);
                else
                    intent = new Intent(getApplicationContext(),IncomigList.class);
                startActivity(intent);
                finish();
                }
            });
        new RemoveAs().execute();
    }

    class RemoveAs extends AsyncTask{
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the selection count
            // is the first log entry and ends up at the bottom as newer lines are prepended.
            startAppAd = new StartAppAd(Main.this);
            startAppAd.loadAd(StartAppAd.AdMode.VIDEO);
            setLog("You selected "+slist.size()+" people");
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
           // Number of people processed so far. It rises after each pass and drives both the
           // remaining count and the rest breaks.
           int count = 0;
            for (ListModel model:slist) {


                // Checked once per pass, before any request is sent, so a stop takes effect only
                // between people.
                if(!shouldrun){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main.this, "Stopped", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLog(getMessage(0,model.getName()));
                    }
                });

                // doTask blocks this background thread until the POST finishes, so requests go out
                // strictly one at a time.
                if(doTask(model.getId())){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            rateDialog.increaseCount();
                            setLog(getMessage(1,model.getName()));
                            try {
                                // Chooses which local list to remove from, and only after a
                                // successful request. Type 0 uses 0 and type 1 uses 1. Type 2 also
                                // uses 1, so a deleted request leaves the same saved incoming list
                                // as an accepted one.
                                int listType = 1;
                                if(type != 2)
                                    listType = type;
                                localFunction.removeFromLocal(model.getId(),listType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                setLog(getMessage(2,model.getName()));
                            }catch (Exception e){

                            }

                        }
                    });

                }
                try {
                    // Fixed 700 ms gap between consecutive requests.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Remaining people, computed before count rises. With 5 selected, the first pass
                // gives 5 - 0 - 1 = 4 and the fifth pass gives 0. At 0 the finished message is
                // logged and the stop button is relabelled.
                int j = slist.size() - count -1;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(j == 0){
                            setLog("Well done! your job is finished\n");
                            stop.setText("Go To Home");
                        }
                        else
                            setLog(j +" left\n");
                    }
                });

                count ++;

                if(count < 4)
                    continue;
                // After every tenth person (count 10, 20, and so on), the loop logs a rest notice
                // and waits 1 s. It then shows a Unity ad and waits 10 s more before the next
                // request.
                if(count%10 == 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setLog("\nTaking a rest. Otherwise Facebook will block your account\nUntil then, watch an ad\n");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UnityAds.show(Main.this);
                        }
                    });
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }
    }
    /**
     * Returns whether the request for one id finished. A new single-thread executor is made for
     * each call, and shutdown right after submit still lets the submitted task run before the
     * thread ends. job.get blocks until call returns. Any exception it throws is written to the
     * log and reported as false.
     */
    public Boolean doTask(String id){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> job = null;
        if(type == 0)
            job = executorService.submit(new RemoveSentRequest(id));
        else if( type == 2){
            Log.i("type_s","DeleteIncomigRequest");
            job = executorService.submit(new DeleteIncomingRequest(id));
        }else if(type == 1)
            job = executorService.submit(new AcceptIncomingRequest(id));
        executorService.shutdown();

        try {
            return job.get();
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setLog(e.toString());
                }
            });
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Posts the cancel mutation for one sent request. The three Callables share this form layout
     * and differ only in the friendly name, the variables JSON and doc_id. id and userId are
     * spliced into the JSON by string concatenation, so they are sent exactly as given.
     */
    class RemoveSentRequest implements Callable<Boolean> {
        String id;
        public RemoveSentRequest(String id){
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {

            HashMap<String,String> data = new HashMap<>();
            data.put("fb_dtsg",dtsg);
            data.put("av",userId);
            data.put("fb_api_caller_class","RelayModern");
            data.put("fb_api_req_friendly_name","FriendingCometFriendRequestCancelMutation");
            data.put("variables","{\"input\":{\"cancelled_friend_requestee_id\":\""+id+"\",\"source\":\"manage_outgoing_requests\",\"actor_id\":\""+userId+"\",\"client_mutation_id\":\"4\"},\"scale\":1}");
            data.put("server_timestamps","true");
            data.put("fb_api_analytics_tags","[\"qpl_active_flow_ids=30605361\"]");
            data.put("doc_id","3226051994092510");

            try {
                // Jsoup's execute throws for a failed connection and, by default, for a non-2xx
                // status, and either failure returns false. The body is only logged, so true means
                // the server answered with a success status, not that the action took effect.
                String res = Jsoup.connect("https://www.facebook.com/api/graphql/").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116").data(data).cookies(cookies).headers(header).method(Connection.Method.POST).execute().body();
                Log.i("post_data",res);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
    /**
     * Posts the delete mutation for the incoming request from id. Success and failure follow the
     * same rule as RemoveSentRequest.
     */
    class DeleteIncomingRequest implements Callable<Boolean> {
        String id;
        public DeleteIncomingRequest(String id){
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {

            HashMap<String,String> data = new HashMap<>();
            data.put("fb_dtsg",dtsg);
            data.put("av",userId);
            data.put("fb_api_caller_class","RelayModern");
            data.put("fb_api_req_friendly_name","FriendingCometFriendRequestDeleteMutation");
            data.put("variables","{\"input\":{\"friend_requester_id\":\""+id+"\",\"source\":\"friends_tab\",\"actor_id\":\""+userId+"\",\"client_mutation_id\":\"5\"},\"scale\":1,\"refresh_num\":0}");
            data.put("server_timestamps","true");
            data.put("fb_api_analytics_tags","[\"qpl_active_flow_ids=30605361\"]");
            data.put("doc_id","4037584816286780");

            try {
                String res = Jsoup.connect("https://www.facebook.com/api/graphql/").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116").data(data).cookies(cookies).headers(header).method(Connection.Method.POST).execute().body();
                Log.i("post_data",res);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
    /**
     * Posts the confirm mutation that accepts the incoming request from id, using the same form
     * layout and result rule as the other two.
     */
    class AcceptIncomingRequest implements Callable<Boolean> {
        String id;
        public AcceptIncomingRequest(String id){
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {

            HashMap<String,String> data = new HashMap<>();
            data.put("fb_dtsg",dtsg);
            data.put("av",userId);
            data.put("fb_api_caller_class","RelayModern");
            data.put("fb_api_req_friendly_name","FriendingCometFriendRequestConfirmMutation");
            data.put("variables","{\"input\":{\"friend_requester_id\":\""+id+"\",\"source\":\"friends_tab\",\"actor_id\":\""+userId+"\",\"client_mutation_id\":\"3\"},\"scale\":1,\"refresh_num\":0}");
            data.put("server_timestamps","true");
            data.put("fb_api_analytics_tags","[\"qpl_active_flow_ids=30605361\"]");
            data.put("doc_id","3734958129951117");

            try {
                String res = Jsoup.connect("https://www.facebook.com/api/graphql/").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116").data(data).cookies(cookies).headers(header).method(Connection.Method.POST).execute().body();
                Log.i("post_data",res);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }


    /**
     * New lines are prepended, so the newest entry sits at the top. logText keeps every line
     * written during the run. Failures of setText are ignored.
     */
    public void setLog( String text){
        logText =  text + "\n" + logText;

        try{
            log.setText(logText);
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        // Takes the same exit path as the stop button but shows no ad. The loop is told to stop
        // and the list screen for type is opened.
        super.onBackPressed();
        if(adshow == 1){
            adshow = 0;
        }
        shouldrun = false;
        Intent intent = null;
        if(type == 0)
            intent = new Intent(getApplicationContext(),OutGoingList.class);
        else
            intent = new Intent(getApplicationContext(),IncomigList.class);
        startActivity(intent);
        finish();
    }
    /**
     * phase selects the message: 0 is starting, 1 is success and 2 is error. Use only 0 to 2,
     * since other values fall through into the next type's messages. An unknown type gives "".
     */
    public String getMessage(int phase,String name){
        switch (type){
            case 1:
                switch (phase){
                    case 0: return "Accepting friend request of "+name;
                    case 1: return "Friend request of "+name+" is successfully accepted";
                    case 2: return "Error while accepting Friend request of "+name;
                }
            case 0:
                switch (phase){
                    case 0: return "Canceling friend request of "+name;
                    case 1: return "Friend request of "+name+" is successfully canceled";
                    case 2: return "Error while removing Friend request of "+name;
                }
            case 2:
                switch (phase){
                    case 0: return "Deleting friend request of "+name;
                    case 1: return "Friend request of "+name+" is successfully deleted";
                    case 2: return "Error while deleting Friend request of "+name;
                }
                return "";
            default:
                return "";

        }
    }

}
