/*
 * Activity that lists one year's posts for the screen chosen by the "screen" extra (0 uploaded, 1
 * shared, 2 tagged, going by getScreenTitle) and sends the selected ones to Main for an action. A
 * year spinner or the update button asks ListHelper for the posts, and results come back through
 * the ListGeneratorProgress callbacks getProgress and onCompleteProgress. onCompleteProgress keeps
 * posts whose time text holds the year and that fit the screen, storing them in modelList. The
 * privacy spinner copies a subset of modelList into list, and each filter builds a new Adapter for
 * a two-column grid. The delete, privacy and remove-tag buttons pack adapter.selectedList, the
 * year and a type code into the intent and finish the activity.
 */
package com.telnevex.toolbox.postManager;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.Loader;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.RateDialog;
import com.telnevex.toolbox.WebviewDialog;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.UnityAds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class ListView extends AppCompatActivity implements ListGeneratorProgress{
    Context context;
    TextView nameTv, notFound, countTv;
    CheckBox checkBox;
    String c_user;
    LinearLayout updateListBtn, profileLayout, shUpBottom, tagBottom;
    Intent intent;
    Spinner spinner, privacySpinner;
    Button delete, pvGo, hide, accept, removeTag, privacyChange;
    RecyclerView recyclerView;
    Dialog animation, privacyDialog;
    Loader loader;
    WebviewDialog webviewDialog;
    ListHelper listHelper;
    /**
     * modelList holds the year- and screen-filtered posts and is the base for every privacy
     * filter; list holds the privacy subset; filteredList refers to the same object as modelList
     * after onCompleteProgress.
     */
    List<ListModel> modelList, list, filteredList;
    Adapter adapter;
    String[] privacyItems = new String[]{"All", "Public", "Friends", "Only me"};
    /**
     * screen picks the title, which bottom bar is visible, and the rule in getFilteredList.
     */
    int sortIndex = 0, screen;
    /**
     * Volatile because the ad thread reads it while the UI thread sets it in onPause, onResume and
     * before finish().
     */
    volatile Boolean isOnActivity = true;
    Thread adThread;
    Functions functions;
    Handler handler;
    RadioGroup radioGroup;
    int filterIndex = 0;
    /**
     * Index into yearList for the year used by the update button and all three actions; it stays 0
     * until the year spinner reports a selection.
     */
    int spinnerPosition = 0;
    List<String> yearList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_listview);
        // Without the extra, screen 0 is used, the uploaded-posts view.
        screen = getIntent().getIntExtra("screen", 0);
        intent = new Intent(this, Main.class);
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
        updateListBtn = findViewById(R.id.update_btn);
        webviewDialog = new WebviewDialog(this);
        spinner = findViewById(R.id.spinner);
        privacySpinner = findViewById(R.id.spinner1);
        functions = new Functions(this);
        recyclerView = findViewById(R.id.recyclerView);
        profileLayout = findViewById(R.id.profile_layout);
        countTv = findViewById(R.id.friendsCountTv);
        nameTv = findViewById(R.id.nameTv);
        checkBox = findViewById(R.id.checkbox);
        delete = findViewById(R.id.delete);
        notFound = findViewById(R.id.notFound);
        shUpBottom = findViewById(R.id.shareUp);
        tagBottom = findViewById(R.id.tag);
        removeTag = findViewById(R.id.remove_tag);
        privacyChange = findViewById(R.id.change_pri);
        modelList = new ArrayList<>();
        list = new ArrayList<>();
        context = this;
        handler = new Handler(this.getMainLooper());
        loader = new Loader(this);
        listHelper = new ListHelper(this);
        adapter = new Adapter(null, this, 0);
        rateDialog = new RateDialog(this);
        animation = new Dialog(this);
        animation.setContentView(R.layout.loadingview);
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(R.layout.privecy_choices);
        radioGroup = privacyDialog.findViewById(R.id.radioGroup);
        pvGo = privacyDialog.findViewById(R.id.pvGo);
        // The tagged screen shows the tag bar instead of the share/upload bar; every other screen
        // value shows the share/upload bar.
        if (screen == 2) {
            shUpBottom.setVisibility(View.GONE);
            tagBottom.setVisibility(View.VISIBLE);
        } else {
            shUpBottom.setVisibility(View.VISIBLE);
            tagBottom.setVisibility(View.GONE);
        }
        // If timeMap cannot be parsed, only the current year is offered, and its posts are fetched
        // from the newest on.
        String json = functions.read("timeMap");
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must have a "year" string. For [{"year":"2021"},{"year":"2020"}]
                // the spinner lists 2021 then 2020. If a later element fails, years already added
                // are kept.
                yearList.add(jsonArray.getJSONObject(i).getString("year"));
            }
        } catch (Exception e) {

        }
        if (yearList.isEmpty()) {
            yearList.add(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        }
        c_user = functions.getCookie().c_user;
        nameTv.setText(getScreenTitle());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ListView.this, R.layout.spinner_item, yearList);
        arrayAdapter.setDropDownViewResource(R.layout.s_i);
        spinner.setAdapter(arrayAdapter);
        ArrayAdapter<String> privacyAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, privacyItems);
        privacyAdapter.setDropDownViewResource(R.layout.s_i);
        privacySpinner.setAdapter(privacyAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(ListView.this, 2));
        recyclerView.setAdapter(adapter);
        // When the stored position is the text "null", the first year is selected.
        if (functions.read("post_spinner1_position").equals("null")) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(Integer.parseInt(functions.read("post_spinner1_position")));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry is parsed as an int, so each yearList entry must be numeric text or
                // this throws NumberFormatException.
                listHelper.getSavedList(Integer.parseInt(yearList.get(i)));
                spinnerPosition = i;
                // Stored as text so that the next opening of this screen selects the same index.
                functions.write("post_spinner1_position", i + "");

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Labels in privacyItems map by index to the stored privacy strings; "Friends" corresponds
        // to "Your friends". The filter always starts from modelList, never from the previous
        // result.
        privacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                list.clear();
                if (position == 0) {
                    for (int i = 0; i < modelList.size(); i++) {
                        list.add(modelList.get(i));
                    }
                } else if (position == 1) {
                    for (int i = 0; i < modelList.size(); i++) {
                        if (modelList.get(i).getPrivacy().equals("Public")) {
                            list.add(modelList.get(i));
                        }
                    }
                } else if (position == 2) {
                    for (int i = 0; i < modelList.size(); i++) {
                        if (modelList.get(i).getPrivacy().equals("Your friends")) {
                            list.add(modelList.get(i));
                        }
                    }
                } else if (position == 3) {
                    for (int i = 0; i < modelList.size(); i++) {
                        if (modelList.get(i).getPrivacy().equals("Only me")) {
                            list.add(modelList.get(i));
                        }
                    }
                }
                // A fresh adapter is built for every filter, so any selection made in the previous
                // adapter is dropped while the checkbox keeps its checked state.
                adapter = new Adapter(list, context, 0);
                recyclerView.setAdapter(adapter);
                if (list.size() == 0) {
                    notFound.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    notFound.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on the adapter shown now, which may hold a privacy subset rather than
                // all of modelList.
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
                // Reuses the year last reported by the spinner through spinnerPosition.
                listHelper.generateList(Integer.parseInt(yearList.get(spinnerPosition)));
            }
        });
        privacyChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rate dialog comes first: while canShow() is true, the action does not
                // proceed even with posts selected.
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else if (adapter.selectedList.size() == 0) {
                    Toast.makeText(context, "No photo is selected", Toast.LENGTH_SHORT).show();
                } else {
                    privacyDialog.show();
                }
            }
        });
        // Set once here and shared by all three action intents, which only add their own extras.
        intent.putExtra("screen", screen);
        pvGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = privacyDialog.findViewById(selectedId);
                // The checked button's label, for example "Friends", is passed as "selection";
                // LocalFunctions.changePvInLocal maps "Public" and "Friends" and treats any other
                // text as "Only me".
                Log.i("choice", String.valueOf(radioButton.getText()));
                // The cast needs adapter.selectedList to be a Serializable list implementation
                // such as ArrayList, or a ClassCastException is thrown.
                intent.putExtra("sList", (Serializable) adapter.selectedList);
                intent.putExtra("year", Integer.parseInt(yearList.get(spinnerPosition)));
                // Type codes sent to Main: 4 is the privacy change here, 3 is delete and 5 is
                // remove tag.
                intent.putExtra("type", 4);
                intent.putExtra("selection", String.valueOf(radioButton.getText()));
                startActivity(intent);
                // Clearing the flag before finish() stops the ad loop from showing an ad over the
                // next screen.
                isOnActivity = false;
                finish();

            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else if (adapter.selectedList.size() == 0) {
                    Toast.makeText(context, "No photo is selected", Toast.LENGTH_SHORT).show();
                } else {
                    intent.putExtra("sList", (Serializable) adapter.selectedList);
                    intent.putExtra("year", Integer.parseInt(yearList.get(spinnerPosition)));
                    intent.putExtra("type", 3);
                    startActivity(intent);
                    isOnActivity = false;
                    finish();
                }

            }
        });
        removeTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rateDialog.canShow()) {
                    rateDialog.showDialog();
                } else if (adapter.selectedList.size() == 0) {
                    Toast.makeText(context, "No photo is selected", Toast.LENGTH_SHORT).show();
                } else {
                    intent.putExtra("sList", (Serializable) adapter.selectedList);
                    intent.putExtra("year", Integer.parseInt(yearList.get(spinnerPosition)));
                    intent.putExtra("type", 5);
                    startActivity(intent);
                    isOnActivity = false;
                    finish();
                }

            }
        });
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webviewDialog.showWebView("https://m.facebook.com/profile.php");
            }
        });
    }

    /**
     * Maps screen to its heading; any value other than 0, 1 or 2 gives an empty title.
     */
    String getScreenTitle() {

        switch (screen) {
            case 0:
                return "Manage Uploaded Posts";
            case 1:
                return "Manage Shared Posts";
            case 2:
                return "Manage Tagged Posts";
            default: {
                return "";
            }
        }
    }

    @Override
    public void getProgress(int progress, String message) {
        // Posted to the main-thread handler because the loader views may only be touched on the UI
        // thread; each report shows the loader again and updates its message and progress.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loader.showLoader();
                loader.setMessage(message);
                loader.setProgress(progress);
            }
        });

    }

    @Override
    public void onCompleteProgress(final List<ListModel> list) {
        final List<ListModel> finalList = new ArrayList<>();
        for (int i = 0; i < list.size(); i += 1) {
            if (list.get(i).getTime().contains(spinner.getSelectedItem().toString())) {
                finalList.add(list.get(i));
            }
        }

        // Stores the screen-filtered result as the new base for the privacy spinner.
        modelList = getFilteredList(finalList);
        filteredList = modelList;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Puts the privacy filter back to All so its listener starts from the new
                // modelList; the adapter built next shows that whole list.
                privacySpinner.setSelection(0);
                adapter = new Adapter(filteredList, context, 0);
                recyclerView.setAdapter(adapter);
                if (filteredList.size() == 0) {
                    notFound.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    notFound.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // The count is the size before any privacy filter.
                countTv.setText("Count : " + filteredList.size());
                // Keeps the loader up one more second before dismissing it; the sleep runs off the
                // UI thread and the dismiss is posted back to it.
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
     * Screen 1 keeps posts whose status type is "mobile_status_update". Screen 0 keeps other posts
     * whose link contains the user's c_user, and screen 2 keeps other posts whose link does not.
     * With c_user "123", a non-"mobile_status_update" post with link ".../123/posts/9" goes to
     * screen 0 only. Any other screen value returns an empty list.
     */
    List<ListModel> getFilteredList(List<ListModel> list) {
        List<ListModel> listModels = new ArrayList<>();
        if (screen == 1) {
            for (ListModel listModel : list) {
                if (listModel.getStatus_type().equals("mobile_status_update")) {
                    listModels.add(listModel);
                }

            }
        }
        if (screen == 0) {
            for (ListModel listModel : list) {
                if (!listModel.getStatus_type().equals("mobile_status_update")) {
                    if (listModel.getLink().contains(functions.getCookie().c_user)) {
                        listModels.add(listModel);
                    }
                }
            }
        }
        if (screen == 2) {
            for (ListModel listModel : list) {
                if (!listModel.getStatus_type().equals("mobile_status_update")) {
                    if (!listModel.getLink().contains(functions.getCookie().c_user)) {
                        listModels.add(listModel);
                    }
                }
            }
        }
        return listModels;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnActivity = false;
        // Interrupting wakes the thread from its 30-second sleep, and the catch block makes it
        // return.
        adThread.interrupt();
        Log.i("isOnActivity", isOnActivity + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnActivity = true;
        Log.i("isOnActivity", isOnActivity + "");
        // Shows an interstitial ad every 30 seconds while the activity is in the foreground;
        // onPause ends the thread
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again after the sleep, so no ad is shown if the activity
                // left while the thread slept without being interrupted.
                while (isOnActivity) {
                    try {
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isOnActivity) {
                        StartAppAd.showAd(ListView.this);
                    }
                }
            }
        });
        adThread.start();
    }

    /**
     * Created in onCreate; its canShow() gates the delete, privacy and remove-tag actions.
     */
    RateDialog rateDialog;
}
