/*
 * Signs the user in to Facebook in a WebView and then shows a button for each tool. onCreate
 * checks the WebView's cookie store for c_user; when it is missing, the WebView loads the sign-in
 * page and waits for a finished page load that has the cookie. onLogInComplete stores the screen
 * width, the table from timeMap() and a Graph token through Functions. It then calls showMenu. The
 * token is read on a worker thread, and the menu is built back on the main thread through the
 * handler.
 */
package com.telnevex.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.telnevex.toolbox.Scheduler.AddScdul;
import com.telnevex.toolbox.addFriends.AddFriends;
import com.telnevex.toolbox.interfaces.LoginInterface;
import com.telnevex.toolbox.leave.LeaveList;
import com.telnevex.toolbox.messagedelete.MsgListActivity;
import com.telnevex.toolbox.postManager.ListView;
import com.telnevex.toolbox.requestManager.IncomigList;
import com.telnevex.toolbox.requestManager.OutGoingList;
import com.telnevex.toolbox.requestManager.cancel_request;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Without a Facebook session it shows Facebook's sign-in page; once the WebView's
 * cookies hold c_user it stores what the tools read and shows one button per tool.
 */
public class Menu extends AppCompatActivity implements LoginInterface {
    Functions functions;
    WebView loginWeb;
    LinearLayout buttons;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        functions = new Functions(this);
        // Bound to the main looper so the token thread can hand showMenu back to the UI thread.
        handler = new Handler(getMainLooper());
        loginWeb = findViewById(R.id.login_web);
        buttons = findViewById(R.id.menu_buttons);
        // With an existing session the WebView is never made visible and its client is never set.
        if (functions.getCookie().c_user != null) {
            onLogInComplete();
            return;
        }
        loginWeb.setVisibility(View.VISIBLE);
        loginWeb.getSettings().setJavaScriptEnabled(true);
        loginWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The visibility check makes this fire once: after the first success the WebView
                // is GONE, so later page loads with the cookie still set do nothing.
                if (loginWeb.getVisibility() == View.VISIBLE && functions.getCookie().c_user != null) {
                    loginWeb.setVisibility(View.GONE);
                    onLogInComplete();
                }
            }
        });
        loginWeb.loadUrl("https://m.facebook.com/login");
    }

    /**
     * Stores the screen width, the feed's "until" value of each year and the Graph token, then
     * shows the menu.
     */
    @Override
    public void onLogInComplete() {
        functions.write("width", String.valueOf(getResources().getDisplayMetrics().widthPixels));
        functions.write("timeMap", timeMap().toString());
        // page() does network I/O, so the token is read off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Matcher matcher = Pattern.compile("\"accessToken\":\"([^\"]+)\"")
                        .matcher(functions.page("https://m.facebook.com/composer/ocelot/async_loader/?publisher=feed").html());
                // When the page has no accessToken, the stored "token" keeps its previous value,
                // or the "null" text if it was never written.
                if (matcher.find()) {
                    functions.write("token", matcher.group(1));
                }
                // showMenu touches views, so it must run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMenu();
                    }
                });
            }
        }).start();
    }

    /**
     * One entry per year from this one back to 2004, newest first. A year's posts are those before
     * the first second of the next year (UTC, in unix seconds as Graph's "until" takes it).
     */
    JSONArray timeMap() {
        JSONArray years = new JSONArray();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int year = calendar.get(Calendar.YEAR); year >= 2004; year--) {
            // clear() wipes the current time of day that getInstance filled in, so the entry is
            // exactly midnight, 1 January of year + 1, UTC, rather than that date at the present
            // hour.
            calendar.clear();
            calendar.set(year + 1, Calendar.JANUARY, 1);
            try {
                // The milliseconds are divided by 1000 because "until" takes whole unix seconds;
                // both values are stored as strings.
                years.put(new JSONObject().put("year", String.valueOf(year)).put("millis", String.valueOf(calendar.getTimeInMillis() / 1000)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return years;
    }

    void showMenu() {
        // Emptied first so a repeated call does not add a second set of buttons.
        buttons.removeAllViews();
        addTool("Send friend requests", new Intent(this, AddFriends.class));
        addTool("Cancel sent requests on the web", new Intent(this, cancel_request.class));
        addTool("Leave liked pages", new Intent(this, LeaveList.class).putExtra("type", 0));
        addTool("Leave joined groups", new Intent(this, LeaveList.class).putExtra("type", 1));
        addTool("Delete conversations", new Intent(this, MsgListActivity.class));
        addTool("Manage uploaded posts", new Intent(this, ListView.class).putExtra("screen", 0));
        addTool("Manage shared posts", new Intent(this, ListView.class).putExtra("screen", 1));
        addTool("Manage tagged posts", new Intent(this, ListView.class).putExtra("screen", 2));
        addTool("Incoming requests", new Intent(this, IncomigList.class));
        addTool("Outgoing requests", new Intent(this, OutGoingList.class));
        addTool("Schedule a message", new Intent(this, AddScdul.class).putExtra("type", "Message").putExtra("from", "menu"));
        addTool("Schedule a post", new Intent(this, AddScdul.class).putExtra("type", "Post").putExtra("from", "menu"));
        buttons.setVisibility(View.VISIBLE);
    }

    /**
     * The Intent is built once per button and reused on every tap.
     */
    void addTool(String label, final Intent intent) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        buttons.addView(button);
    }
}
