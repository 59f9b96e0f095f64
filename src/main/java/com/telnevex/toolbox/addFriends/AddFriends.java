/*
 * Hosts a mobile friend-suggestions page in a WebView and drives it with injected JavaScript. One
 * script scrolls the page to load more suggestions and reports how many add buttons it found, and
 * the other clicks those buttons one at a time on a timer. The scripts report back only through
 * console.log, and the WebChromeClient reads those messages to swap the visible buttons, update
 * the counter or show a toast. stop() reloads the page, which discards the running timer, and
 * restores the idle buttons. A thread started in onResume and ended in onPause shows an
 * interstitial ad every minute.
 */
package com.telnevex.toolbox.addFriends;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telnevex.toolbox.R;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.UnityAds;

public class AddFriends extends AppCompatActivity {
    WebView web;
    Button add,load,stop;
    TextView count,gap;
    Toolbar toolbar;
    int i=0;
    /**
     * Acts only on the suggestions URL. It collects the add buttons by their class list once, then
     * setInterval calls sendreq, which clicks the next button and logs "i of l requests are sent".
     * The delay is drawn once as floor(random*700+400), so it is 400 to 1099 ms. Once i reaches l,
     * each tick only repeats the log line.
     */
    String js="if( (window.location.href).includes(\"friends/center/suggestions\")){\n" +
            "\n" +
            "  console.log(\"start\");\n" +
            "  \n" +
            "  var a = document.getElementsByClassName('_54k8 _52jg _56bs _26vk _40x9 _56bu');      \n" +
            "  var i=0,l;  l=a.length;\n" +
            "\n" +
            "  function sendreq(){ if(i<l ){ a[i].click(); i++; }console.log(i+\" of \"+l+\" requests are sent\");} \n" +
            "  setInterval(sendreq,Math.floor((Math.random() * 700) + 400));   \n" +
            "\n" +
            "  \n" +
            "}\n" +
            "\n" +
            "   \n" +
            "else{(console.log(\"Press 'Home' button in app bar to go add friends page\"))}\n" +
            "\n" +
            "\n" +
            "\n" +
            "   \n";


    /**
     * Uses the same button class list. Off the suggestions page it logs the Home hint, and with no
     * buttons it logs "No add button found". Otherwise it scrolls to the bottom so the page
     * fetches more suggestions, and logs the count found before scrolling.
     */
    String loadjs="i=document.getElementsByClassName('_54k8 _52jg _56bs _26vk _40x9 _56bu');\n" +
            "\n" +
            "if((window.location.href).includes(\"friends/center/suggestions\")){\n" +
            "   if(i.length==0){console.log(\"No add button found\")}\n" +
            "   else{window.scrollTo(0,document.body.scrollHeight); \n" +
            "        console.log(i.length+\" friends are loaded\");}}\n" +
            "\n" +
            "\n" +
            "else{(console.log(\"Press 'Home' button in app bar to go add friends page\"))}\n" +
            "\n" +
            "\n";

    /**
     * Cleared in onPause and read by the ad thread started in onResume, which sets it back to true.
     */
    volatile Boolean isOnActivity=true;
    Thread adThread;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
        // Held so the stop button's anonymous listener can pass this activity to the ad call.
        activity=this;
        add=findViewById(R.id.add_btn);
        load=findViewById(R.id.load_add);
        stop=findViewById(R.id.stop_add);
        count=findViewById(R.id.count_add);
        gap=findViewById(R.id.gap_add);


        toolbar=findViewById(R.id.toolbara);
        toolbar.setTitle("Add Friends");


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        web=findViewById(R.id.add);
        // MyBrowser keeps link navigation inside this WebView, so the injected scripts act on the
        // page shown here.
        web.setWebViewClient(new MyBrowser());
        // Both scripts depend on JavaScript being enabled; they only run through
        // evaluateJavascript or javascript: URLs.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl("https://m.facebook.com/friends/center/suggestions/?mff_nav=1");


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add();
            }
        });

        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               UnityAds.show(activity);
                stop();
            }
        });
        // Only console lines containing the fixed phrases that js and loadjs log are handled;
        // other page console output passes straight to the default handler.
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                if( consoleMessage.message().contains("friends are loaded")||consoleMessage.message().contains("No add button found")
                        ||consoleMessage.message().contains("Press 'Home' button in app bar to go add friends page")||consoleMessage.message().contains("requests are sent")
                || consoleMessage.message().contains("start") ){

                    // "start" switches to the running layout, where only stop and the counter stay
                    // visible, so add and load cannot be pressed again while the timer runs.
                    if(consoleMessage.message().contains("start")){
                        stop.setVisibility(View.VISIBLE);
                        count.setVisibility(View.VISIBLE);
                        load.setVisibility(View.GONE);
                        add.setVisibility(View.GONE);
                        gap.setVisibility(View.GONE);
                    }

                    // Progress lines replace the counter text. Every other matched message,
                    // including "start" itself, is shown as a toast.
                    if(consoleMessage.message().contains("requests are sent")){
                        count.setText(consoleMessage.message());
                    }
                    else{
                        Toast.makeText(AddFriends.this, consoleMessage.message(), Toast.LENGTH_SHORT).show();
                    }

                }

                return super.onConsoleMessage(consoleMessage);

            }
        });

    }





    /**
     * evaluateJavascript exists from KitKat (API 19) on. Older versions run the same script by
     * loading it as a javascript: URL.
     */
    public void add(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.evaluateJavascript(js,null);
        } else {
            web.loadUrl("javascript:"+js);
        }
    }
    public void load(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.evaluateJavascript(loadjs,null);
        } else {
            web.loadUrl("javascript:"+loadjs);
        }
    }

    /**
     * Reloading drops the page's interval timer and the collected button references, so clicking
     * stops. The layout then returns to the idle set that was shown before "start".
     */
    public void stop(){
        web.reload();
        count.setVisibility(View.GONE);
        stop.setVisibility(View.GONE);
        load.setVisibility(View.VISIBLE);
        add.setVisibility(View.VISIBLE);
        gap.setVisibility(View.VISIBLE);
    }


    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.tool_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back and forward step through the WebView history and show a toast when there is none.
        // Refresh returns to the suggestions page, and the up arrow closes the screen.
        switch (item.getItemId()){

            case R.id.back:
                if( web.canGoBack()){
                    web.goBack();
                }
                else{
                    Toast.makeText(this, "Can not go back", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.forward:
                if( web.canGoForward()){
                    web.goForward();
                }
                else{
                    Toast.makeText(this, "Can not go forward", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.refresh:
                web.loadUrl("https://m.facebook.com/friends/center/suggestions/?mff_nav=1");
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // The back key walks the WebView history first and only leaves the screen when there is no
        // page to return to.
        if( web.canGoBack()){
            web.goBack();
        }
        else{
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity=true;
        // Shows an interstitial every 60 seconds while isOnActivity is true. The flag is checked
        // again after the sleep, so no ad appears if the activity paused during the wait, and
        // onPause ends the thread.
        adThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOnActivity) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isOnActivity)
                        StartAppAd.showAd(AddFriends.this);
                }
            }
        });
        adThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity=false;
        // Interrupting wakes the ad thread from its sleep, and its catch returns, so it ends at
        // once instead of after up to 60 seconds.
        adThread.interrupt();
    }
}
