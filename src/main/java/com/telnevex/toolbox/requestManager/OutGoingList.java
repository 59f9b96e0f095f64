/*
 * Shows the account's outgoing friend requests and sends the checked ones to Main with type 0 to
 * be cancelled. It acts as the ListGeneratorProgress for ListHelper and Sort. Progress arrives
 * through getProgress, and finished lists arrive through onCompleteProgress, which swaps in a new
 * adapter on the main thread. The list comes from the cache when one exists and otherwise from
 * ListHelper's fetch. While the screen is resumed, a background thread shows a StartApp ad every
 * 40 s.
 */
package com.telnevex.toolbox.requestManager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.Loader;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.RateDialog;
import com.telnevex.toolbox.WebviewDialog;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OutGoingList extends AppCompatActivity implements ListGeneratorProgress {
    TextView notFound;
    TextView friendsCountTv;
    TextView nameTv;
    LinearLayout profileLayout;
    /**
     * Spinner labels. Their positions 0 to 3 are passed to Sort.getSortedList as its case number.
     */
    String[] items = {"Mutual ↑","Mutual ↓","Recent","Old"};

    Functions functions;
    String c_user;
    RecyclerView recyclerView;
    Adapter adapter;
    List<ListModel> modelList;
    LinearLayout updateListBtn;
    Context context;
    ListHelper listHelper;
    Spinner spinner;
    CheckBox checkBox;
    Button cancelBtn;
    Dialog animation;
    RateDialog rateDialog;
    int s = 0;
    Spinner option;
    WebviewDialog webviewDialog;
    /**
     * Volatile because the ad thread reads it while the main thread sets it in onResume, onPause
     * and the cancel button.
     */
    volatile Boolean isOnActivity = true;
    Thread adThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outgoig_list);

        updateListBtn = findViewById(R.id.update_btn);
        webviewDialog = new WebviewDialog(this);
        spinner = findViewById(R.id.spinner);
        functions = new Functions(this);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        friendsCountTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        cancelBtn = findViewById(R.id.unfriend_btn);
        notFound = findViewById(R.id.notFound);
        modelList = new ArrayList<>();
        context = this;
        // handler and loader are created before loadList runs, because getProgress posts through
        // handler to loader.
        handler = new Handler(getMainLooper());
        loader = new Loader(this);
        listHelper = new ListHelper(this);
        // Empty adapter until onCompleteProgress supplies the real list.
        adapter = new Adapter(null,this,0);
        rateDialog = new RateDialog(this);

        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);

        c_user = functions.getCookie().c_user;
        nameTv.setText("Manage outgoing requests");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
        arrayAdapter.setDropDownViewResource(R.layout.s_i);
        spinner.setAdapter(arrayAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first two selection events only force position 2 and do not sort. From the
                // third event on, modelList is sorted in place. Sort then reports back through
                // onCompleteProgress, which rebuilds the adapter.
                spinnerChangeCount++;
                if(spinnerChangeCount>2) {
                    new Sort(modelList, context).getSortedList(position);
                }else
                    spinner.setSelection(2);
                Log.i("onItemSelected","onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadList();

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkBox.isChecked()){
                    adapter.selectAllItems();
                }else
                    adapter.deSelectAllItems();
            }
        });

        updateListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the list again from ListHelper, which reports back through the same
                // progress callbacks.
                listHelper.getOutGoing();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                animation.show();
                // When the rate dialog is due, this press only shows it. The selection is sent on
                // a later press.
                if(rateDialog.canShow()){
                    rateDialog.showDialog();
                }else{
                    // An empty selection only shows a toast, and the screen stays open.
                    if(adapter.selectedList.size() == 0){
                        Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Intent intent = new Intent(OutGoingList.this,Main.class);
                        // The adapter's selection is sent as Serializable, and Main casts it back
                        // to a list of ListModel.
                        intent.putExtra("sList",(Serializable) adapter.selectedList);
                        intent.putExtra("type",0);
                        startActivity(intent);
                        // Clearing the flag before finish keeps the ad thread from showing another
                        // ad.
                        isOnActivity = false;
                        finish();
                    }
                }
                animation.dismiss();


            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webviewDialog.showWebView("https://m.facebook.com/profile.php");
            }
        });


    }

    void loadList(){
        // The cache key is the account id followed by fr_list_data0. A stored "null" or "[]"
        // counts as no cache and triggers a fresh fetch. Anything else loads saved list 0, the
        // same index Main uses for outgoing removals.
        String listData = functions.read(functions.getCookie().c_user+"fr_list_data0");
        Log.i("fr_List_data",listData);
        if(listData.equals("null") || listData.equals("[]")){
            listHelper.getOutGoing();
        }
        else
        {
            listHelper.getSavedList(0);
        }
    }


    Handler handler;
    Loader loader;
    @Override
    public void getProgress(int progress,String processName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(processName);
                loader.setProgress(progress);
            }
        });


    }

    @Override
    public void onCompleteProgress(List<ListModel> modelList) {
        // Kept so later spinner sorts work on the newest list.
        this.modelList = modelList;

        handler.post(new Runnable() {
            @Override
            public void run() {

                // A new adapter replaces the old one, so any earlier selection is dropped.
                adapter = new Adapter(modelList,context,0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                nameTv.setText("Manage outgoing requests");
                friendsCountTv.setText("Friends : "+modelList.size());
                // An empty list hides the recycler and shows the notFound text instead.
                if(modelList.size() == 0){
                    notFound.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                else {
                    notFound.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }



                // The loader stays up 1 s longer. The wait runs on its own thread so the main
                // thread is not blocked.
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
    protected void onResume() {
        super.onResume();
        isOnActivity = true;
        // Each resume starts a new thread. It shows an ad every 40 s while isOnActivity is true.
        // The flag is checked again after each sleep, so no ad is shown once it was cleared during
        // the wait, and onPause ends the thread.
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (isOnActivity){
                    try {
                        Thread.sleep(40000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if(isOnActivity){
                        StartAppAd.showAd(OutGoingList.this);
                    }
                }

            }
        });
        adThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity = false;
        // Interrupting wakes the 40 s sleep, so the thread returns at once instead of after the
        // wait.
        adThread.interrupt();
    }
    /**
     * Counts spinner selection events, as used in onItemSelected.
     */
    int spinnerChangeCount = 0;
}
