/*
 * Runs one bulk action over the posts passed in the launching intent: deleting them, changing
 * their privacy or removing the user's tag, as picked by the "type" extra. onCreate reads the
 * session values, builds browser-like headers and the c_user/xs cookies, reads the extras, then
 * starts RemoveAs. RemoveAs walks the list on a background thread and calls doTask for each post.
 * doTask runs one of the three Callable classes on its own executor and waits for its Boolean. Log
 * lines, toasts and local-list updates go through handler to the main thread, and shouldrun,
 * cleared by goToBack, lets the loop stop between posts.
 */
package com.telnevex.toolbox.postManager;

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

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Main extends AppCompatActivity {

    /**
     * Checked by the RemoveAs loop before each post; goToBack sets it false, so the loop ends at
     * its next check after the post in progress finishes.
     */
    Boolean shouldrun = true;
    /**
     * Selects the action: 3 deletes, 4 changes privacy, 5 removes a tag. When the extra is absent
     * it defaults to 40, which matches no branch in doTask or getMessage.
     */
    int type;
    int screen, year;
    int adshow = 1;
    List<ListModel> itemList;

    Button stop;
    TextView log;
    Functions functions;
    String userId, xs, dtsg;
    Handler handler;
    /**
     * header and cookies are filled once in onCreate and reused by the Jsoup POSTs in
     * DeleteOtherPost and RemoveTag.
     */
    HashMap<String, String> header = new HashMap<>();
    HashMap<String, String> cookies = new HashMap<>();
    /**
     * Privacy option label, used only for type 4; ChangePrivacy matches it against aria-label
     * attributes, and changePvInLocal stores it after a success.
     */
    String selection = "";
    ListHelper listHelper;
    LocalFunctions localFunctions;

    /**
     * Whole log buffer, newest message first; setLog rebuilds the TextView from it on every call.
     */
    String logText = "";

    StartAppAd startAppAd;
    RateDialog rateDialog;

    /**
     * Posts to process, in the order RemoveAs handles them.
     */
    List<ListModel> slist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_manager_main);

        // The user id, xs and dtsg are read once here and kept in fields for the whole run.
        functions = new Functions(this);
        localFunctions = new LocalFunctions(this);
        handler = new Handler(getMainLooper());

        UnityAds.show(this, "video");

        userId = functions.getCookie().c_user;
        xs = functions.getCookie().xs;
        dtsg = functions.getFbDtsg();
        header.put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
        header.put("accept-language", "en-IN,en-US;q=0.9,en;q=0.8");
        header.put("cache-control", "max-age=0");
        header.put("content-type", "application/x-www-form-urlencoded");
        header.put("origin", "https://www.facebook.com");
        header.put("sec-fetch-dest", "document");
        header.put("sec-fetch-mode", "navigate");
        header.put("sec-fetch-site", "same-origin");
        header.put("sec-fetch-user", "?1");
        header.put("upgrade-insecure-requests", "1");
        header.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36");

        cookies.put("c_user", userId);
        cookies.put("xs", xs);


        Intent i = getIntent();
        screen = i.getIntExtra("screen", 0);
        year = i.getIntExtra("year", 0);
        type = i.getIntExtra("type", 40);
        // For other types selection stays "".
        if (type == 4) {
            selection = i.getStringExtra("selection");
        }
        Log.i("type_s", type + "");
        // onPreExecute reads slist.size(), so the "sList" extra must be present before RemoveAs
        // starts.
        slist = (List<ListModel>) i.getSerializableExtra("sList");

        stop = findViewById(R.id.stop);
        log = findViewById(R.id.log);
        rateDialog = new RateDialog(this);

        // When the run has finished this button reads "Go To Home"; in both cases it shows an ad
        // and then leaves through goToBack.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnityAds.show(Main.this, "video");
                goToBack();
            }
        });
        // Started last, because onPreExecute writes to the log view found above.
        new RemoveAs().execute();
    }

    /**
     * Picks the Callable for the current type, submits it to a fresh single-thread executor and
     * waits for it; true only when that Callable returned true.
     */
    public Boolean doTask(String link) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> res = null;
        Boolean isSuccessful = false;
        if (type == 3) {
            res = executorService.submit(new DeleteOtherPost(link));

        } else if (type == 4) {
            res = executorService.submit(new ChangePrivacy(link));
        } else if (type == 5) {
            res = executorService.submit(new RemoveTag(link));
        }
        // shutdown lets the submitted task finish but accepts no more, so the executor's thread
        // ends once the task does.
        executorService.shutdown();
        try {
            // doTask runs on the RemoveAs background thread and blocks here until the task
            // finishes, so posts are handled one at a time. If type is not 3, 4 or 5, res is null
            // and the call throws; the catch turns that into false. The message is logged on the
            // main thread, like every other log line.
            isSuccessful = res.get();
            return isSuccessful;
        } catch (final Exception e) {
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

    /**
     * Prepends the message; after setLog("a") and then setLog("b") the text is "b\na\n". It
     * touches the view, so callers on other threads post it through handler.
     */
    public void setLog(String log) {
        logText = log + "\n" + logText;
        try {
            this.log.setText(logText);
        }catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToBack();
    }

    /**
     * Clears shouldrun before leaving so a running RemoveAs stops at its next check, then opens
     * ListView with the same screen extra and finishes this activity.
     */
    void goToBack() {
        if (adshow == 1) {
            adshow = 0;
        }
        shouldrun = false;
        Intent i = new Intent(getApplicationContext(), ListView.class);
        i.putExtra("screen", screen);
        startActivity(i);
        finish();
    }

    /**
     * code 0 is the start message, 1 success and 2 error; any other code or type gives "". For
     * example, type 3, code 1 and name Trip give "\"Trip\" is successfully deleted".
     */
    public String getMessage(int code, String name) {
        if (type == 3) {
            if (code == 0) {
                return "Deleting post \"" + name + "\"";
            } else if (code == 1) {
                return "\"" + name + "\" is successfully deleted";
            } else if (code == 2) {
                return "Error while deleting \"" + name + "\"";
            }
        } else if (type == 4) {
            if (code == 0) {
                return "Changing privacy of \"" + name + "\"";
            } else if (code == 1) {
                return "Privacy of \"" + name + "\" is successfully changed";
            } else if (code == 2) {
                return "Error while changing privacy of \"" + name + "\"";
            }
        } else if (type == 5) {
            if (code == 0) {
                return "Removing tag from \"" + name + "\"";
            } else if (code == 1) {
                return "Tag from \"" + name + "\" is successfully deleted";
            } else if (code == 2) {
                return "Error while removing tag from \"" + name + "\"";
            }
        }
        return "";
    }

    /**
     * Loads the post's story page, follows its privacy selector link, expands all options, then
     * requests the link of the option whose aria-label equals selection. Any exception returns
     * false; for example, a missing marker gives an index of -1 and substring throws.
     */
    class ChangePrivacy implements Callable<Boolean> {

        String link;

        public ChangePrivacy(String link) {
            this.link = link;
        }

        @Override
        public Boolean call() throws Exception {
            try {
                // The post id is everything after "posts/", so ".../posts/12345" gives "12345".
                // Without "posts/" indexOf gives -1, ind becomes 5 and the id is the link from its
                // sixth character on.
                int ind = link.indexOf("posts/") + 6;
                String postId = link.substring(ind);
                Log.i("url1", postId);

                String url = "https://mbasic.facebook.com/story.php?story_fbid=" + postId + "&id=" + functions.getCookie().c_user;
                Log.i("url1", url);

                String t = functions.page(url).toString();
                int ind1 = t.indexOf("privacyx/selector");
                // The href runs from the marker up to the next double quote, which gives a
                // relative path with its query; it is made absolute on the mbasic host.
                url = "https://mbasic.facebook.com/" + t.substring(ind1, t.indexOf("\"", ind1));
                url = url.replaceAll(";", "&");
                Log.i("url1", url);

                t = functions.page(url + "&priv_expand=see_all").toString();
                Log.i("url1", url + "&priv_expand=see_all");

                // If no option has that label, the change fails rather than take another option.
                int x_ind = t.indexOf("aria-label=\"" + selection + "\"");
                if (x_ind < 0) return false;
                // The search starts at the matched label, so the first "a/privacy/" link after
                // that label is the one taken.
                ind1 = t.indexOf("a/privacy/", x_ind);

                url = "https://mbasic.facebook.com/" + t.substring(ind1, t.indexOf("\"", ind1));
                url = url.replaceAll(";", "&");
                Log.i("url1", url);
                // The response of this last request is not read; getting here counts as success.
                functions.page(url);
                return true;

            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Loads the story page, follows its delete.php link, takes the "a/delete.php?" URL from that
     * second page and POSTs fb_dtsg and jazoest to it with the session cookies. Returns true once
     * the POST completes without an exception; the response body is only logged.
     */
    class DeleteOtherPost implements Callable<Boolean> {

        String link;

        public DeleteOtherPost(String link) {
            this.link = link;
        }

        @Override
        public Boolean call() throws Exception {
            try {
                int ind = link.indexOf("posts/") + 6;
                String postId = link.substring(ind);

                String t = functions.page("https://mbasic.facebook.com/story.php?story_fbid=" + postId + "&id=" + functions.getCookie().c_user).toString();
                int ind1 = t.indexOf("delete.php?");
                String url = "https://mbasic.facebook.com/" + t.substring(ind1, t.indexOf("\"", ind1));
                url = url.replaceAll(";", "&");
                t = functions.page(url).toString();

                ind1 = t.indexOf("a/delete.php?");
                url = "https://mbasic.facebook.com/" + t.substring(ind1, t.indexOf("\"", ind1));
                url = url.replaceAll(";", "&");

                HashMap<String, String> postData = new HashMap<>();
                postData.put("fb_dtsg", dtsg);
                // The jazoest field is sent as a fixed string, not derived from dtsg.
                postData.put("jazoest", "21983");

                String s = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116")
                        .data(postData)
                        .cookies(cookies)
                        .headers(header)
                        .method(Connection.Method.POST)
                        .execute().body();
                Log.i("post_data", s);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Opens the post on the mbasic host and takes one of two paths, depending on whether that page
     * already contains "Remove Tag". If it does not, it goes through the direct-actions page and
     * POSTs action_key UNTAG. If it does, it scans the anchors for one whose text holds "Remove
     * Tag" and requests that anchor's href.
     */
    class RemoveTag implements Callable<Boolean> {

        String link;

        public RemoveTag(String link) {
            this.link = link;
        }

        @Override
        public Boolean call() throws Exception {
            try {
                // replace changes every "www" in the link, not only the one in the host.
                String url1 = link.replace("www", "mbasic");
                String t = functions.page(url1).toString();
                Log.i("url1", url1);
                if (!t.contains("Remove Tag")) {
                    Log.i("url1", "first");

                    int ind = t.indexOf("nfx/basic/direct_actions");
                    url1 = "https://mbasic.facebook.com/" + t.substring(ind, t.indexOf("\"", ind));
                    url1 = url1.replaceAll(";", "&");
                    Log.i("url1", url1);

                    t = functions.page(url1).toString();
                    // The second page supplies the handle_action URL that receives the UNTAG form
                    // below.
                    ind = t.indexOf("nfx/basic/handle_action");
                    url1 = "https://mbasic.facebook.com/" + t.substring(ind, t.indexOf("\"", ind));
                    url1 = url1.replaceAll(";", "&");
                    Log.i("url1", url1);

                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("fb_dtsg", dtsg);
                    postData.put("jazoest", "21983");
                    postData.put("action_key", "UNTAG");
                    postData.put("submit", "Submit");

                    String s = Jsoup.connect(url1)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36 OPR/62.0.3331.116")
                            .data(postData)
                            .cookies(cookies)
                            .headers(header)
                            .method(Connection.Method.POST)
                            .execute().body();
                    Log.i("post_data", s);
                } else {
                    Log.i("url1", "second");
                    // i moves to the end of each anchor. The loop ends either at the break on a
                    // match or when no further anchor is found and substring throws, which the
                    // catch below turns into false.
                    int i = 0;
                    while (true) {
                        int ind = t.indexOf("<a href=", i);
                        int ind2 = t.indexOf("</a>", ind);
                        String href = t.substring(ind, ind2);
                        if (href.contains("Remove Tag")) {
                            Log.i("url1", href);
                            int start = href.indexOf("/nfx/basic");
                            String url = "https://mbasic.facebook.com" + href.substring(start, href.indexOf("\"", start));
                            // Hrefs here are HTML-escaped, so "&amp;" has to become "&" before the
                            // request.
                            url = url.replaceAll("&amp;", "&");
                            Log.i("url1", url);

                            functions.page(url);
                            break;
                        }
                        i = ind2;
                    }

                }
            } catch (Exception e) {
                // Both paths report any failure as false; reaching the end of the try returns
                // true.
                Log.i("url1", e.getStackTrace().toString());
                Log.i("url1", e.getMessage());

                return false;
            }
            return true;
        }
    }

    /**
     * onPreExecute runs on the main thread, loads a StartApp video ad and logs the post count;
     * doInBackground then handles the posts one after another.
     */
    class RemoveAs extends AsyncTask {
        @Override
        protected void onPreExecute() {
            startAppAd = new StartAppAd(Main.this);
            startAppAd.loadAd(StartAppAd.AdMode.VIDEO);

            setLog("You selected " + slist.size() + " posts");

            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // size counts the posts still left after the current one. With 3 posts, finalSize is 2
            // after the first ("2 left") and 0 after the last, which logs the finished message and
            // relabels the button.
            int size = slist.size();
            int count = 0;
            for (ListModel l : slist) {
                size--;
//                initializing vars to prevent use of non-final variable inside inner class
                String name = l.getName();
                // Posts without a name are logged by their message text.
                if (name.equals("")) {
                    name = l.getMessage();
                }
                if (!shouldrun) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main.this, "Stopped", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                // Copied into a variable that is never reassigned so the runnables below can
                // capture it.
                String postName = name;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLog(getMessage(0, postName));
                    }
                });
                // Blocks this thread until the post is handled; the local list is changed only on
                // success, from the main thread.
                if (doTask(l.getLink())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
//                            increase rate dialog count
                            rateDialog.increaseCount();
                            setLog(getMessage(1, postName));
                            try {
                                if (type == 4) {
                                    // A privacy change keeps the entry with the new selection,
                                    // while deletion and tag removal both drop the entry for that
                                    // year.
                                    localFunctions.changePvInLocal(l.getLink(), year, selection);
                                } else {
                                    localFunctions.removeFromLocal(l.getLink(), year);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setLog(getMessage(2, postName));
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
//                avoid getting blocked
                try {
                    // With the 1000 ms sleep below, each post takes at least 1.7 s on top of its
                    // own requests.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int finalSize = size;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalSize == 0) {
                            setLog("Well done! your job is finished\n");
                            stop.setText("Go To Home");
                        } else {
                            setLog("\n" + finalSize + " left\n");
                        }
                    }
                });
                count++;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // take a longer rest and show an ad after every 10 posts
                if (count >= 4 && count % 10 == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setLog("\n" +
                                    "Taking a rest. Otherwise Facebook will block your account\n" +
                                    "Until then, watch an ad\n");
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
                            // The ad is shown from the main thread because it needs the activity.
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
            // There is no onPostExecute; the finished message comes only from the finalSize == 0
            // branch, so a stopped run never shows it.
            return null;
        }
    }
}
