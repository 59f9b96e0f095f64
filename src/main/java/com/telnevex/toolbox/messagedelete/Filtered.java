/*
 * Opens a web page inside the app with a back arrow. It takes the page address from the "url"
 * extra and the toolbar title from "title", and it finishes when the home arrow is tapped.
 */
package com.telnevex.toolbox.messagedelete;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telnevex.toolbox.R;

/**
 * Shows one messages folder page ("url") under its "title".
 */
public class Filtered extends AppCompatActivity {
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtered);
        Toolbar toolbar = findViewById(R.id.toolbarf);
        // Set on the Toolbar before it becomes the support action bar.
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        web = findViewById(R.id.filtered_web);
        web.setWebViewClient(new WebViewClient());
        // JavaScript is on, and the plain WebViewClient keeps link taps inside this WebView.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Also passed to super so the default handling still runs.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
