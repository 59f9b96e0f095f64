/*
 * Sends one scheduled message or timeline post when the scheduler's broadcast arrives. The work
 * runs on a new thread, and goAsync keeps the broadcast alive until finish() is called. send()
 * reads the session cookies and a fresh fb_dtsg token through Functions, then posts a basic-site
 * form with them.
 */
package com.telnevex.toolbox.Scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnevex.toolbox.BasicFunction;
import com.telnevex.toolbox.Functions;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * The scheduler's alarm: sends the scheduled "message" to "toId", as a message for type "Message"
 * or as a post on that friend's timeline for "Post", through the basic site's forms.
 */
public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Without goAsync the receiver could be ended as soon as onReceive returns, before the
        // network thread finishes.
        final PendingResult pendingResult = goAsync();
        final Functions functions = new Functions(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(functions, intent.getStringExtra("type"), intent.getStringExtra("toId"), intent.getStringExtra("message"));
                } catch (Exception e) {
                    // Any failure, including a missing extra that makes type.equals throw, is only
                    // logged; the alarm is not retried here.
                    Log.i("schedule_error", e.toString());
                } finally {
                    // In finally so the pending broadcast is released on success and on failure
                    // alike.
                    pendingResult.finish();
                }
            }
        }).start();
    }

    void send(Functions functions, String type, String toId, String message) throws Exception {
        BasicFunction.Cookie cookie = functions.getCookie();
        Connection connection;
        // Any type other than "Post", including "Message", takes the message branch.
        if (type.equals("Post")) {
            connection = Jsoup.connect("https://mbasic.facebook.com/composer/mbasic/?av=" + cookie.c_user)
                    .data("target", toId)
                    .data("xc_message", message);
        } else {
            connection = Jsoup.connect("https://mbasic.facebook.com/messages/send/?icm=1")
                    .data("ids[" + toId + "]", toId)
                    .data("body", message);
        }
        connection.cookie("c_user", cookie.c_user)
                .cookie("xs", cookie.xs)
                .data("fb_dtsg", functions.getFbDtsg())
                .method(Connection.Method.POST)
                .execute();
    }
}
