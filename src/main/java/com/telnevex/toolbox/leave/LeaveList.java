/*
 * Shows the user's liked pages (type 0) or joined groups (type 1) as a selectable list and hands
 * the chosen entries to LeaveMain. Saved data is used when it exists. Otherwise ListHelper
 * rebuilds the list on a background thread and reports back through ListGeneratorProgress, whose
 * callbacks post UI work to the main-thread handler. The header checkbox acts on the adapter's
 * selection, the spinner re-sorts modelList and the update button rebuilds the list through
 * ListHelper. A thread started in onResume shows an interstitial ad every 50 seconds until
 * onPause.
 */
package com.telnevex.toolbox.leave;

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

public class LeaveList extends AppCompatActivity implements ListGeneratorProgress {

    RecyclerView recyclerView;
    TextView friendsCountTv, nameTv;
    CheckBox checkBox;
    List<ListModel> modelList;
    Button unfriendBtn;
    Context context;
    Handler handler;
    Loader loader;
    Functions functions;
    Spinner spinner;
    String[] items = {"Time ↓", "Time ↑"};
    int s = 0;
    int type;
    LinearLayout profileLayout, updateListBtn;
    Dialog animation;
    volatile Boolean isOnActivity = true;
    Thread adThread;
    WebviewDialog webviewDialog;
    RateDialog rateDialog;
    int spinnerChangeCount = 0;
    Adapter adapter;
    List<Object> modelBase = new ArrayList<>();
    int NUMBER_OF_ADS = 4;
    ListHelper listHelper;
    int AD_START_POS = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        // With no extra, type defaults to 0, the liked pages. It picks the title and is part of
        // the stored-list key.
        type=getIntent().getIntExtra("type",0);
        updateListBtn=findViewById(R.id.update_btn);
        webviewDialog = new WebviewDialog(this);
        spinner = findViewById(R.id.spinner);
        functions = new Functions(this);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        friendsCountTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        unfriendBtn = findViewById(R.id.unfriend_btn);
        modelList = new ArrayList<>();
        context = this;
        handler = new Handler(getMainLooper());
        loader = new Loader(this);
        listHelper= new ListHelper(this,type);
        // The adapter starts with a null list, so it shows nothing until onCompleteProgress
        // supplies data.
        adapter = new Adapter(null, this,type);
        rateDialog = new RateDialog(this);
        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);



        if(type==0){
            nameTv.setText("Leave from liked pages");
        }
        else{
            nameTv.setText("Leave from joined groups");
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android calls onItemSelected once when the adapter is set. That first call is
                // counted and skipped, so only later selections (spinnerChangeCount > 1) re-sort.
                spinnerChangeCount++;
                if (spinnerChangeCount > 1) {
                    // Sort gets modelList and the chosen index, where 0 is "Time ↓" and 1 is "Time
                    // ↑".
                    new Sort(modelList, context).getSortedList(position);
                }
                Log.i("onItemSelected", "onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loadList();

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    adapter.selectAllItems();
                } else {
                    adapter.deSelectAllItems();
                }
            }
        });


        updateListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the list; progress and the result arrive through getProgress and
                // onCompleteProgress.
                listHelper.updateList();
            }
        });

        unfriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog covers the whole check. When the rate dialog can show, it
                // takes this press and the selection is not sent.
                animation.show();
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else {
                    if (adapter.selectedList.size() == 0) {
                        Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(LeaveList.this, LeaveMain.class);
                        // The selection travels as a Serializable extra together with type.
                        // Clearing isOnActivity lets the ad loop end after its current sleep.
                        intent.putExtra("sList", (Serializable) adapter.selectedList);
                        intent.putExtra("type",type);
                        startActivity(intent);
                        isOnActivity = false;

                    }
                }
                animation.dismiss();
            }
        });
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webviewDialog.showWebView("https://m.facebook.com/profile.php");
            }
        });


    }

    void loadList(){
        // Type 0 for  liked pages, type 1 for joined groups.
        String listData=functions.read(functions.getCookie().c_user+"leave_list_data"+type);
        Log.i("List_data",listData);
        // The stored text "null" or "[]" means nothing usable is saved, so the list is rebuilt on
        // a worker thread instead.
        if(!listData.equals("null")&&!listData.equals("[]")){
            listHelper.getSavedList();
        }
        else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                listHelper.updateList();
                }
            }).start();
        }

    }

    @Override
    public void getProgress(final int percent, final String processName) {
        // Called from worker threads, so all loader changes are posted to the main handler. Each
        // call shows the loader and then sets its message and percent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(processName);
                loader.setProgress(percent);
            }
        });
    }

    @Override
    public void onCompleteProgress(final List<ListModel> list) {
        // modelList is assigned on the caller's thread right away, so a later spinner sort uses
        // the new list.
        modelList = list;
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setItemList(list);
                adapter.notifyDataSetChanged();

                // A new adapter and layout manager replace the old ones. This also starts with an
                // empty selection, and the header shows the list size.
                adapter = new Adapter(list, context,0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);

                friendsCountTv.setText("Count : " + list.size());
                // The loader stays up for one second after the list appears, then is dismissed on
                // the main thread.
                new Thread(new Runnable() {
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
                }).start();


            }
        });

    }

    @Override
    public void hasnext(Boolean hasNext) {
    }


    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity = true;
        // Shows an interstitial every 50 seconds while isOnActivity is true. The flag is rechecked
        // after each sleep, and onPause ends the thread.
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOnActivity) {
                    try {
                        Thread.sleep(50000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isOnActivity)
                        StartAppAd.showAd(LeaveList.this);
                }
            }
        });
        adThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity = false;
        // Interrupting ends the ad thread's sleep, and its catch returns at once.
        adThread.interrupt();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
