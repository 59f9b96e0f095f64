/*
 * Shows the signed-in account's conversations as a selectable list and hands the chosen ones to
 * Remover for deletion. onCreate wires the views, then loadList either loads a saved list or asks
 * ListHelper, built with this activity, to build a fresh one. Sort reports through the
 * ListGeneratorProgress callbacks here. Those callbacks post to the main thread to drive the
 * Loader and install a new Adapter, so modelList and adapter are replaced each time rather than
 * updated in place. While the screen is resumed, a background thread shows interstitial ads, and
 * an AsyncTask compares the installed version with the store listing.
 */
package com.telnevex.toolbox.messagedelete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.Loader;
import com.telnevex.toolbox.Menu;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.RateDialog;
import com.telnevex.toolbox.WebviewDialog;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.UnityAds;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class MsgListActivity extends AppCompatActivity implements ListGeneratorProgress, PopupMenu.OnMenuItemClickListener {
    RecyclerView recyclerView;
    Button unfriendBtn;
    LinearLayout profileLayout,optionBtn;
    TextView nameTv, friendsCountTv;
    /**
     * The current conversation list. onCompleteProgress replaces it wholesale, and Sort sorts it
     * in place, so the spinner always sorts the most recently delivered list.
     */
    List<ListModel> modelList;
    Handler handler;
    Functions functions;
    /**
     * Starts with a null list and is replaced on each onCompleteProgress; the checkbox and the
     * delete button act on whichever Adapter is current at that moment.
     */
    Adapter adapter;
    Spinner spinner;
    Context context;
    Loader loader;
    ListHelper listHelper;
    WebviewDialog webviewDialog;
    Dialog animation;
    CheckBox checkBox;
    /**
     * Labels in the order Sort.getSortedList expects for positions 0 to 3.
     */
    String items[] = {"Message ↑", "Message ↓", "Time ↑", "Time ↓"};
    int sortOption = 0;
    RateDialog rateDialog;
    /**
     * Volatile because the ad thread reads it while main-thread lifecycle calls and the delete
     * button write it.
     */
    volatile Boolean isOnActivity = true;
    Thread adThread;
    int spinnerSelections = 0;
    /**
     * Set in UpdateChecker's background step and read later in onPostExecute and by the update
     * dialog's buttons.
     */
    String packageName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        optionBtn = findViewById(R.id.option_btn);
        webviewDialog = new WebviewDialog(this);
        spinner = findViewById(R.id.spinner);
        functions = new Functions(this);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        friendsCountTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        unfriendBtn = findViewById(R.id.unfriend_btn);
        // Must run before the UnityAds.show call in the delete button handler.
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
        modelList = new ArrayList<>();
        context = this;
        // Handler on the main looper; worker threads post all their view changes through it.
        handler = new Handler(getMainLooper());
        loader = new Loader(this);
        listHelper = new ListHelper(this);
        // Gives the RecyclerView an adapter until the real list arrives.
        adapter = new Adapter(null, this, 0);
        rateDialog = new RateDialog(this);
        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection once after its adapter is set.
                // Counting calls skips that first one, so only a later pick sorts, and the sort
                // reports back into this activity's progress methods.
                spinnerSelections++;
                if (spinnerSelections > 1)
                    new Sort(modelList, context).getSortedList(position);
                Log.i("onItemSelected", "onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });


        loadList();
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects or clears every row of the current adapter to match the checkbox.
                if (checkBox.isChecked())
                    adapter.selectAllItems();
                else
                    adapter.deSelectAllItems();
            }
        });

        optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(MsgListActivity.this, view);
                // Clicks on the popup's items come back to onMenuItemClick.
                popupMenu.setOnMenuItemClickListener(MsgListActivity.this);
                popupMenu.inflate(R.menu.menu);
                popupMenu.show();
            }
        });
        unfriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animation.show();
                // The rate prompt wins: when it can show, this tap deletes nothing, even if rows
                // are selected.
                if (rateDialog.canShow())
                    rateDialog.showDialog();
                else if (adapter.selectedList.size() == 0)
                    Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(MsgListActivity.this, Remover.class);
                    // The selection travels as a Serializable extra, so the list and ListModel
                    // must be serializable; Remover reads it back under the same "sList" key.
                    intent.putExtra("sList", (Serializable) adapter.selectedList);
                    startActivity(intent);
                    // Cleared before the ad and finish so the ad loop stops at its next check.
                    isOnActivity = false;
                UnityAds.show(MsgListActivity.this,"video");
                    finish();
                }
                // Reached on every branch, so the loading dialog is visible only while the checks
                // run.
                animation.dismiss();
            }
        });
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webviewDialog.showWebView("https://m.facebook.com/profile.php");
            }
        });

        new UpdateChecker().execute();
    }

    void loadList() {
        // The cache key is the account's c_user value plus a fixed suffix, so each account keeps
        // its own saved list.
        String key = functions.getCookie().c_user + "msg_list_data";
        String listData = functions.read(key);
        Log.i("List_data",listData);
        // A stored value of "null" or "[]" counts as no saved list and triggers a fresh build; any
        // other value is loaded from storage.
        if (listData.equals("null") || listData.equals("[]"))
            listHelper.updateList();
        else {
            listHelper.getSavedList();
        }
    }

    @Override
    public void getProgress(int progress, String processingName) {
        // Posts to the main thread so callers on any thread can report. Each call reshows the
        // loader and sets its text and percentage; Sort, for example, passes 90 and "Sorting
        // List...".
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(processingName);
                loader.setProgress(progress);

            }
        });
    }

    @Override
    public void onCompleteProgress(List<ListModel> listModels) {
        // Kept so a later spinner pick sorts this same list.
        modelList = listModels;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new Adapter and layout manager replace the old ones instead of notifying the
                // old adapter of a change.
                adapter = new Adapter(listModels, context, 0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                String url = functions.read(functions.getCookie().c_user + "dp");
                Log.i("dp_url",url);

                nameTv.setText("Delete conversations");
                friendsCountTv.setText("Conversations : " + listModels.size());
                // Keeps the loader on screen for about 1 s after the list appears, then dismisses
                // it on the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loader.dismiss();
                            }
                        });
                    }
                });
                thread.start();
            }
        });

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // One intent serves the three folder items; each adds a title and a page URL for Filtered
        // before starting it.
        Intent intent=new Intent(context,Filtered.class);
        switch (item.getItemId()) {

            case R.id.unread:
                intent.putExtra("title","Unread Messages");
                intent.putExtra("url","https://mbasic.facebook.com/messages/?folder=unread");
                startActivity(intent);
                return true;
            case R.id.archived:
                intent.putExtra("title","Archived Messages");
                intent.putExtra("url","https://mbasic.facebook.com/messages/?folder=action%3Aarchived");
                startActivity(intent);
                return true;
            case R.id.request:
                intent.putExtra("title","Message Requests");
                intent.putExtra("url","https://mbasic.facebook.com/messages/?folder=pending");
                startActivity(intent);
                return true;
            case R.id.refresh:
                // Rebuilds the list through ListHelper instead of using the saved copy.
                listHelper.updateList();
                return true;
            default:
                // Returning false leaves items this switch does not handle unconsumed.
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, opens the Menu screen and finishes this one.
        Intent intent = new Intent(this, Menu.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void hasnext(Boolean hasNext) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity = true;
        // Shows an interstitial every 30 s while isOnActivity holds. The flag is checked again
        // after each sleep so no ad appears once onPause has cleared it. Each onResume starts
        // another such thread, and onPause ends it.
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOnActivity) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isOnActivity)
                        StartAppAd.showAd(MsgListActivity.this);
                }
            }
        });
        adThread.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the ad loop, waking it from its 30 s sleep.
        isOnActivity = false;
        adThread.interrupt();
    }

    /**
     * Started once from onCreate. The page fetch runs on a background thread, then parsing and the
     * dialog run on the main thread, with the page text kept in data between the two steps.
     */
    class UpdateChecker extends AsyncTask {
        String currentVersion;
        String data = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Stored in the activity field so the dialog's buttons can build store links from it.
            packageName  = getPackageName();
            try {
                // On failure data stays null; onPostExecute then throws at the first indexOf, and
                // its catch ends the check with no dialog.
                data = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName).get().toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // scrape the published version string from the store page markup
                int start = data.indexOf("Current Version") + "Current Version".length();
                // Each step finds a marker after the previous position and moves a fixed distance
                // past it. The text from there up to the next closing span tag is taken as the
                // listed version.
                int end = data.indexOf("IQ1z0d", start) + 7;
                start = data.indexOf("htlgb", end) + 7;
                end = data.indexOf("</span>", start);
                currentVersion = data.substring(start, end);
                // Both versions are parsed as floats. For example, installed "1.4" and listed
                // "1.5" give 1.4 < 1.5, so the dialog shows. A text that is not a single decimal
                // number throws, and the catch skips the dialog.
                Float newVer = Float.parseFloat(currentVersion);
                Log.i("version", currentVersion);
                String oldVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
                Float oldVer = Float.parseFloat(oldVersion);
                if (oldVer < newVer) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MsgListActivity.this);
                    builder.setTitle("Update available");
                    builder.setMessage("New update available. Update your app to fix problems and to get new features.")
                            .setCancelable(false)
                            .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Tries the store app's market link first; if no app
                                        // handles it, opens the web page instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            }).setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.create().show();

                }

            } catch (Exception e) {

            }
        }
    }
}
