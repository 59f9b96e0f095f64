package com.telnevex.toolbox;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Session helpers that need no Context: the cookies of the WebView's Facebook sign-in, the pages
 * fetched with them and the form token read from such a page.
 */
public class BasicFunction {

    /**
     * The session cookies; both fields are null when no one is signed in.
     */
    public static class Cookie {
        public String c_user;
        public String xs;
    }

    public Cookie getCookie() {
        Cookie cookie = new Cookie();
        String cookies = CookieManager.getInstance().getCookie("https://www.facebook.com");
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length < 2) {
                    continue;
                }
                if (pair[0].equals("c_user")) {
                    cookie.c_user = pair[1];
                } else if (pair[0].equals("xs")) {
                    cookie.xs = pair[1];
                }
            }
        }
        return cookie;
    }

    /**
     * GET with the session cookies. Graph answers JSON, so the content type is not checked; callers
     * read it through body().text(). A failed request gives an empty page.
     */
    public Document page(String url) {
        Cookie cookie = getCookie();
        Connection connection = Jsoup.connect(url).ignoreContentType(true);
        if (cookie.c_user != null && cookie.xs != null) {
            connection.cookie("c_user", cookie.c_user).cookie("xs", cookie.xs);
        }
        try {
            return connection.get();
        } catch (IOException e) {
            Log.i("page_error", url + " " + e);
            return Document.createShell(url);
        }
    }

    /**
     * Reads the fb_dtsg form token from the basic site's home page. Callers are on the main
     * thread, so the page is fetched on another one while this one waits. "" when there is none.
     */
    public String getFbDtsg() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                Element input = page("https://mbasic.facebook.com/").selectFirst("input[name=fb_dtsg]");
                return input == null ? "" : input.val();
            }
        });
        executor.shutdown();
        try {
            return future.get();
        } catch (Exception e) {
            return "";
        }
    }
}
