/*
 * Screen for managing incoming friend requests. On create it either shows the saved list or starts
 * a fresh fetch through ListHelper, which reports back through the ListGeneratorProgress callbacks
 * from a worker thread. Those callbacks post to the main handler, where the list is filtered by
 * the gender spinner and placed in a new Adapter. Accept and delete pass the adapter's
 * selectedList to Main with type 1 or 2 and close this screen. While the screen is resumed, a
 * background thread shows an ad every 30 seconds.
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

public class IncomigList extends AppCompatActivity implements ListGeneratorProgress {
    Adapter adapter;
    LinearLayout updateListBtn;
    WebviewDialog webviewDialog;
    Spinner spinner;
    Spinner genderSpinner;
    CheckBox checkBox;
    RecyclerView recyclerView;
    Functions functions;
    /**
     * The last complete list from a fetch or the saved copy; the sort and gender spinners work
     * from it.
     */
    List<ListModel> modelList;
    /**
     * Filtered view of modelList handed to the current Adapter; filter clears and refills it.
     */
    List<ListModel>list;
    RateDialog rateDialog;
    Button delete, accept;
    TextView notFound;
    TextView nameTv, friendsCountTv;
    LinearLayout profileLayout;
    String c_user;
    String[] items = {"Mutual ↑", "Mutual ↓", "Old", "Recent"};
    String [] genderItems = {"All","Female","Male"};
    /**
     * Not read by the shown code; the sort choice is passed straight to Sort from the spinner
     * callback.
     */
    int sortSelection = 0;
    Dialog animation;
    Context context;
    Handler handler;
    Loader loader;
    ListHelper listHelper;
    /**
     * Set on the UI thread and polled by the ad thread started in onResume. The ad loop only stops
     * when this is false, or when onPause interrupts it.
     */
    volatile Boolean isOnActivity = true;
    Thread adThread;
    /**
     * Counts sort-spinner selection events; the gender spinner also checks it, so both spinners
     * ignore the selection events that arrive while the screen is being set up.
     */
    int spinnerChangeCount = 0;
    /**
     * Gender filter index: 0 all, 1 female, 2 male.
     */
    int spinnerPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);

        updateListBtn = findViewById(R.id.update_btn);
        webviewDialog = new WebviewDialog(this);
        spinner = findViewById(R.id.spinner);
        genderSpinner = findViewById(R.id.spinner1);
        functions = new Functions(this);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        friendsCountTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        delete = findViewById(R.id.delete);
        accept = findViewById(R.id.accept);
        notFound = findViewById(R.id.notFound);
        modelList = new ArrayList<>();
        list = new ArrayList<>() ;
        context = this;
        handler = new Handler(getMainLooper());
        loader = new Loader(this);
        listHelper = new ListHelper(this);
        // Starts with a null list, which shows no rows until onCompleteProgress supplies data.
        adapter = new Adapter(null, this, 0);
        rateDialog = new RateDialog(this);
        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);
        // The signed-in user id; ListHelper uses it as the prefix of the saved-list storage keys.
        c_user = functions.getCookie().c_user;
        nameTv.setText("Manage incoming requests");


        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, items);
        arrayAdapter.setDropDownViewResource(R.layout.s_i);
        spinner.setAdapter(arrayAdapter);

        ArrayAdapter genderAdapter = new ArrayAdapter(this, R.layout.spinner_item, genderItems);
        genderAdapter.setDropDownViewResource(R.layout.s_i);
        genderSpinner.setAdapter(genderAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first two selection events only force the choice to "Old" (index 2); from
                // the third event on, the picked index is passed to Sort for modelList.
                spinnerChangeCount++;
                if (spinnerChangeCount>2)
                    new Sort(modelList, context).getSortedList(i);
                else
                    spinner.setSelection(2);
                Log.i("onItemSelected","onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }


        });

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerPosition = i;
                // Before the sort spinner has seen two events, this only records the position, and
                // the next onCompleteProgress applies it.
                if (spinnerChangeCount>1)
                filter(modelList);
                Log.i("onItemSelected","onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }


        });
        loadList();

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the adapter field, which filter replaces, so this always targets the
                // adapter currently shown.
                if (checkBox.isChecked())
                    adapter.selectAllItems();
                else
                    adapter.deSelectAllItems();
            }
        });

        updateListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listHelper.getIncoming();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pending rating prompt takes priority; the action waits until a later tap.
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else {

                    if (adapter.selectedList.size() == 0) {
                        Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                    } else {

                        Intent intent = new Intent(IncomigList.this, Main.class);
                        // Main gets the chosen models under "sList"; type 1 is sent by this accept
                        // button.
                        intent.putExtra("sList", (Serializable) adapter.selectedList);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                        // Clearing the flag ends the ad loop before the activity finishes.
                        isOnActivity = false;
                        finish();
                    }

                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading dialog is shown and dismissed within this same click handler on the
                // UI thread.
                animation.show();

                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else {
                    if (adapter.selectedList.size() == 0) {
                        Toast.makeText(context, "No one is selected", Toast.LENGTH_SHORT).show();
                    } else {

                        Intent intent = new Intent(IncomigList.this, Main.class);
                        intent.putExtra("sList", (Serializable) adapter.selectedList);
                        // Type 2 marks the delete action, as opposed to accept's 1.
                        intent.putExtra("type", 2);
                        startActivity(intent);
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

    /**
     * Uses the saved incoming list (type 1) unless the stored text is "null" or an empty JSON
     * array; in that case it fetches from the network.
     */
    void loadList() {

        String data = functions.read(functions.getCookie().c_user+"fr_list_data1");
        Log.i("List_data" , data) ;
        if (!data.equals("null")&&!data.equals("[]"))
            listHelper.getSavedList(1);
        else
            listHelper.getIncoming();
    }





    @Override
    public void getProgress(int progress, String process) {

        // Called from ListHelper's worker thread, so the loader is updated through the main-looper
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(process);
                loader.setProgress(progress);
            }
        });


    }

    @Override
    public void onCompleteProgress(List<ListModel> models) {
        // Assigned on the calling thread before posting, so the spinners filter the new list from
        // then on.
        this.modelList = models;

        handler.post(new Runnable() {
            @Override
            public void run() {

                // An empty result shows the not-found text and skips filter, so the previous
                // adapter and count stay in place.
                if (models.size() == 0) {
                    notFound.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    notFound.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    filter(models);
                }

                // A helper thread waits one second, then posts the loader's dismissal back to the
                // main thread.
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

    /**
     * Matches gender strings exactly, e.g. 30 models with 12 whose gender is "FEMALE" give "Count
     * : 12" for position 1. Each call builds a new type 1 Adapter, so any earlier checkbox
     * selections are lost.
     */
    void filter(List<ListModel> models) {
        list.clear();
        switch (spinnerPosition) {
            case 0:
                Log.i("getSelectedItemPosition","0");
                for(int i = 0 ; i<models.size();i++){
                    list.add(models.get(i));
                }
                break;
            case 1:
                Log.i("getSelectedItemPosition","1");
                for (int i = 0;i<models.size();i++){
                    if (models.get(i).getGender().equals("FEMALE")){
                        list.add(models.get(i));
                    }
                }
                break;

            case 2:
                Log.i("getSelectedItemPosition","2");
                for (int i = 0;i<models.size();i++){
                    if (models.get(i).getGender().equals("MALE")){
                        list.add(models.get(i));
                    }
                }
                break;
        }

        adapter = new Adapter(list,context,1);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        friendsCountTv.setText("Count : " + list.size());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity = false;
        // The interrupt wakes the ad thread's 30-second sleep, and the thread then returns.
        adThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity = true;
        // Shows an ad, then sleeps 30 seconds. onPause wakes the sleep and ends the loop.
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isOnActivity) {
                    if (isOnActivity) {

                        StartAppAd.showAd(IncomigList.this);
                    }
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        adThread.start();
    }


}
