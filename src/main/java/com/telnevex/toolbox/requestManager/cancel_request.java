/*
 * Hosts a WebView on the outgoing friend requests page and drives it with two injected scripts,
 * each started from its own button: one scrolls to the bottom so more pending requests render, the
 * other clicks every matched cancel control. Both scripts first compare the page address and
 * report what they did only through console.log. The chrome client turns chosen console messages
 * into toasts, so feedback flows from page to console to toast. Cancelling also shows an ad and
 * then reloads the page. The toolbar menu and the back key move through the WebView's own history.
 */
package com.telnevex.toolbox.requestManager;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telnevex.toolbox.R;
import com.unity3d.ads.UnityAds;

public class cancel_request extends AppCompatActivity {
    /**
     * Shared by both scripts, the menu handlers and back handling; it is only assigned in
     * onCreate.
     */
    WebView web;
    Toolbar toolbar;
    Activity activity;
    // Scrolls the outgoing requests page so more pending requests get loaded
    String loadjs= "i=document.getElementsByClassName('_54k8 _52jg _56bs _26vk _2b4n _56bt');\n" +
            "\n" +
            "if(window. location. href==\"https://m.facebook.com/friends/center/requests/outgoing/\"){\n" +
            "   if(i.length==0){console.log(\"No more request left\")}\n" +
            "   else{window.scrollTo(0,document.body.scrollHeight); \n" +
            "        console.log(i.length+\" friends are loaded\");}}\n" +
            "\n" +
            "\n" +
            "else{(console.log(\"Press 'Home' button in app bar to go request page\"))}\n" +
            "\n";
    // Clicks every cancel button on the outgoing requests page
    String js="btn=document.getElementsByClassName('_54k8 _52jg _56bs _26vk _2b4n _56bt');\n" +
            "\n" +
            "if(window. location. href==\"https://m.facebook.com/friends/center/requests/outgoing/\"){\n" +
            "   if(btn.length==0){console.log(\"No more request left\")}\n" +
            "   else{for(var i=0;i<btn.length;i++){ btn[i].click(); }  \n" +
            "        console.log(btn.length+\" sent requests are canceled\");}}\n" +
            "\n" +
            "\n" +
            "else{(console.log(\"Press 'Home' button in app bar to go request page\"))}\n" +
            "\n" +
            "\n";
    int i=0;
    Button load,cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_request);
        // Kept so cancelRequests can pass this activity to UnityAds.show.
        activity=this;
        load=findViewById(R.id.load_cancel_request);
        cancel=findViewById(R.id.cancelbtn);
        web=findViewById(R.id.cancel_request);
        web.setWebViewClient(new MyBrowser());
        // Without JavaScript neither injected script runs and no console message comes back to
        // become a toast.
        web.getSettings().setJavaScriptEnabled(true);
        // Both scripts require the address to equal this URL exactly; on any other address they
        // only log the hint to press Home.
        web.loadUrl("https://m.facebook.com/friends/center/requests/outgoing/");
        toolbar=findViewById(R.id.toolbard);
        toolbar.setTitle("Cancel request");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the status messages logged by the injected scripts as toasts
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only messages containing one of these phrases become toasts, so other page logs
                // stay silent; for example "12 friends are loaded" passes through the "friends are
                // loaded" check.
                if (consoleMessage.message().contains("friends are loaded") || consoleMessage.message().contains("No cancel button found") || consoleMessage.message().contains("Press 'Home' button in app bar to go request page") || consoleMessage.message().contains("sent requests are canceled") || consoleMessage.message().contains("No more request left")){
                    if(consoleMessage.message()=="0 friends are invited"){
                        Toast.makeText(cancel_request.this, "No invite button find",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(cancel_request.this, consoleMessage.message(),Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning the default result leaves normal console handling unchanged.
                return super.onConsoleMessage(consoleMessage);
            }
        });
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRequests();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRequests();
            }
        });
    }

        /**
         * Runs in this order: bump the counter, show an ad, then run the cancel script against the
         * current page.
         */
        public void cancelRequests(){
        i++;
            UnityAds.show(activity);
            // evaluateJavascript exists only from API 19; older versions run the same script
            // through a javascript: URL instead. Reloads once the script has run its clicks, so
            // the request list is fetched again.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The callback runs once the script has finished its synchronous click loop, so
                // the reload comes after every click has been dispatched.
                web.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        web.reload();
                    }
                });
            }
            else{
                web.loadUrl("javascript:"+js);
                web.reload();
            }
           }
        /**
         * No reload follows here, so rows loaded by scrolling stay on the page for a later cancel
         * run.
         */
        public void loadRequests(){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The script's result is discarded; its status arrives only through the console
                // handler.
                web.evaluateJavascript(loadjs, null);
            }
            else{
                web.loadUrl("javascript:"+loadjs);
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) throws NullPointerException {
            getMenuInflater().inflate(R.menu.tool_menu, menu);
            return true;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()){
                // The up arrow enabled in onCreate closes the activity.
                case android.R.id.home:
                    finish();
                    break;
                case R.id.forward:
                    if (web.canGoForward()) {
                        web.goForward();
                    }else{
                        Toast.makeText(this,"Can not go forward",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.back:
                    if (web.canGoBack()) {
                        web.goBack();
                    }else{
                        Toast.makeText(this,"Can not go back",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Loads the requests URL rather than reloading, so this also returns from any
                // other page the view has drifted to.
                case R.id.refresh:
                    web.loadUrl("https://m.facebook.com/friends/center/requests/outgoing/");
                    break;
            }
            // Every item, handled or not, still passes to the superclass.
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onBackPressed() {
            // Back first walks the WebView's history and leaves the activity only when there is
            // none.
            if (web.canGoBack()) {
                web.goBack();
            } else {
                finish();
            }
        }

    // Keeps link navigation inside the WebView
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps every clicked link inside
            // the app.
            view.loadUrl(url);
            return true;
        }
    }
}
