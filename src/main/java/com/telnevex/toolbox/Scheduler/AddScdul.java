/*
 * Builds a screen where the user schedules a message or a post for a friend, stores it in a
 * private file and sets an alarm for it. When the screen is created it fills in defaults, starts
 * loading the friend list in the background and wires one shared Dialog to three pickers: friend
 * search, time and date. Each picker writes both a label's text and the year, month, day, hour and
 * min fields. The label texts are what gets saved, and the int fields give the alarm time. On the
 * add button the screen checks the inputs, appends a tagged record to data.txt, registers a
 * broadcast to Receiver under the same random id, and closes.
 */
package com.telnevex.toolbox.Scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.telnevex.toolbox.BasicFunction;
import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.Loader;
import com.telnevex.toolbox.R;
import com.telnevex.toolbox.SearchListAdapter;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AddScdul extends AppCompatActivity {

    TextView name,time,date;
    Button button;
    /**
     * setScheduler matches repeats by position here: index 0 is exact, 1 repeats every 10 minutes,
     * 2 every hour, and any other value daily, so reordering this array changes the interval.
     */
    final String[] repeatOptions={"Once","10 minutes","Every hour","Every day"};
    Spinner spinner;
    LinearLayout get_person,ext_time,ext_date;
    Toolbar toolbar;
    BasicFunction basicFunction;
    TextInputEditText message;
    String type;
    ImageView dra_type;
    Functions functions;
    Calendar calendar;
    List<FriendModel> friendList;
    RecyclerView recyclerView;
    SearchListAdapter adapter;
    ProgressDialog dialog;
    Loader loader;
    Dialog mydialog;
    Handler handler;
    /**
     * Target moment for the alarm. month is zero-based as in Calendar, and hour and min start at 0
     * until a time is picked.
     */
    int year,month,day,hour,min;
    String toId;
    /**
     * Kept so the add-button listener can pass the activity to UnityAds.show.
     */
    Activity activity;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_add);
        activity=this;
        // Loads the "video" placement now so it can be shown when the add button is pressed.
        UnityAds.load("video");


        spinner= findViewById(R.id.spin);
        get_person= findViewById(R.id.get_person);
        ext_time= findViewById(R.id.ext_time);
        ext_date= findViewById(R.id.ext_date);
        name= findViewById(R.id.person_name);
        time= findViewById(R.id.time_text);
        date= findViewById(R.id.date_text);
        button= findViewById(R.id.add_sch);
        message= findViewById(R.id.sc_message);
        dra_type= findViewById(R.id.dra_type1);

        toolbar= findViewById(R.id.toolbarj);
        toolbar.setTitle("Add message");



        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        functions= new Functions(this);
        // Defaults the target date to today. The label text is still "Today", which the add button
        // turns into a numeric date.
        calendar= Calendar.getInstance();
        year=calendar.get(Calendar.YEAR);
        month=calendar.get(Calendar.MONTH);
        day=calendar.get(Calendar.DAY_OF_MONTH);
        loader= new Loader(this);
        Intent intent=getIntent();
        type= intent.getStringExtra("type");

        // Opening with "from" set to "bd" presets tomorrow at midnight and takes the target's name
        // and id from the extras. Calendar.set is lenient by default, so a day past the month's
        // end rolls over, for example day 31 plus one becomes the first of the next month.
        if(intent.getStringExtra("from").equals("bd")){
            day++;
            hour=0;
            min=0;
            time.setText("12 AM");
            date.setText("Tomorrow");
            name.setText(intent.getStringExtra("name"));
            toId= intent.getStringExtra("toId");

        }



        basicFunction= new BasicFunction();
        // Fills friendList off the main thread. searchDialog reads that field, so it only shows
        // friends once this load has finished.
        new FriendList().execute();
        // Any type other than "Post" keeps the message layout and is saved as "Message".
        if(type.equals("Post")){
            dra_type.setImageResource(R.drawable.ic_label_24dp);
            message.setHint("What you want to post");
            toolbar.setTitle("Add post");
        }

        ArrayAdapter repeatAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,repeatOptions);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(repeatAdapter);
        mydialog= new Dialog(this);

        get_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog(get_person);
            }
        });

        ext_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        ext_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();

            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnityAds.show(activity,"video");

                // An unchanged label still holds its initial text, so this rejects saving until a
                // person and a time have been picked and the message is not empty.
                if(
                        !name.getText().toString().equals("Target profile") &&
                                !time.getText().toString().equals("Time") &&
                                 !message.getText().toString().equals("")){

                    String dateText=date.getText().toString();
                    // Builds "day / month / year" from Calendar with a zero-based month, which
                    // matches the text the date picker writes.
                    if(date.getText().toString().equals("Today"))
                        dateText= calendar.get(Calendar.DAY_OF_MONTH) + " / " +calendar.get(Calendar.MONTH)+ " / " +calendar.get(Calendar.YEAR) ;
                    Calendar calendarT= Calendar.getInstance();
                    calendarT.set(year,month,day,hour,min,0);
                    try{
                        // Random id from 0 to 999998. It is both the record's id and, through
                        // setScheduler, the PendingIntent request code that keeps alarms apart.
                        String id = String.valueOf((int)(Math.random() * 999999.0));
                        if(type.equals("Post")){
                            write(id,"Post",message.getText().toString(),name.getText().toString(),time.getText().toString(),dateText,spinner.getSelectedItem().toString(),toId);
                            setScheduler(calendarT.getTimeInMillis(),spinner.getSelectedItem().toString(),type,id,toId,name.getText().toString(),message.getText().toString());}
                        else{
                            write(id,"Message",message.getText().toString(),name.getText().toString(),time.getText().toString(),dateText,spinner.getSelectedItem().toString(),toId);
                            setScheduler(calendarT.getTimeInMillis(),spinner.getSelectedItem().toString(),type,id,toId,name.getText().toString(),message.getText().toString());}
                        Toast.makeText(AddScdul.this, "Scheduler added successfully", Toast.LENGTH_SHORT).show();
                        // The screen closes only after both the write and the alarm succeed. An
                        // IOException leaves it open and shows the error.
                        finish();
                    }catch (IOException e){
                        Toast.makeText(AddScdul.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }

                }
                else
                    Toast.makeText(AddScdul.this, "Write correct information", Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Shows the loader animation while the friend list loads and dismisses it when the load
     * returns.
     */
    public class FriendList extends AsyncTask{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.showOnlyAnimation();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            friendList= new ArrayList<>();
            friendList= functions.getFriendList(AddScdul.this);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            loader.dismiss();
        }
    }

    /**
     * Reuses mydialog for the friend search. A worker thread polls the adapter until a friend is
     * chosen, then writes the name and toId back on the main thread.
     */
    public void searchDialog(View view){

        mydialog.setContentView(R.layout.search_dialog);
        recyclerView= mydialog.findViewById(R.id.re_view_ps);
        EditText search=mydialog.findViewById(R.id.person_search_box1);
        // Bound to the main looper so the polling thread can hand the result to UI code.
        handler=new Handler(getMainLooper());
        mydialog.show();

        adapter= new SearchListAdapter(this,friendList);
        recyclerView.hasFixedSize();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke replaces the adapter with a filtered one. The polling thread
                // reads the adapter field on each check, so it follows the newest list.
                adapter= new SearchListAdapter(AddScdul.this,functions.getSearchedList(friendList,s.toString()));
                recyclerView.hasFixedSize();
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(AddScdul.this));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Waits until a friend is picked in the list, then applies the choice on the main thread
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checks every 200 ms until the current adapter reports a friend with a
                        // non-empty name, and stops when the dialog is closed without a pick.
                        while (adapter.getFriendModel().name.equals("")){
                            // Ends the polling without a result once the dialog has been closed,
                            // for example by cancel or by another picker reusing it.
                            if (!mydialog.isShowing()) return;
                            try { Thread.sleep(200);
                            } catch (InterruptedException e) { e.printStackTrace();  }
                        }
                        // Views may only be changed on the main thread, so the result is posted
                        // there.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AddScdul.this.setName(adapter.getFriendModel().name);
                                        // toId is the target later passed into the record and the
                                        // alarm intent.
                                        toId=adapter.getFriendModel().id;
                                        mydialog.dismiss();
                                    }
                                }
                        );
                    }
                }
        ).start();

    }

    /**
     * Shows the time picker in mydialog. OK stores the hour (0 to 23) and minute for the alarm,
     * and the label gets unpadded text such as "9 : 5".
     */
    public void showTimePicker(){

        mydialog.setContentView(R.layout.time_picker);
        TimePicker timePicker= mydialog.findViewById(R.id.time_picker);
        TextView ok= mydialog.findViewById(R.id.time_picker_ok);
        TextView cancel= mydialog.findViewById(R.id.time_picker_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getHour and getMinute exist only from API 23. Older devices use the earlier
                // getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTime(timePicker.getHour()+" : "+timePicker.getMinute(),timePicker.getHour(),timePicker.getMinute());
                }else {
                    setTime(timePicker.getCurrentHour()+" : "+timePicker.getCurrentMinute(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
                }
                mydialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });
        mydialog.show();
    }

    /**
     * Shows the date picker in mydialog. OK saves the picked date in year, month and day for the
     * alarm, and the label shows it as "day / month / year".
     */
    public void showDatePicker(){

        mydialog.setContentView(R.layout.date_picker);
        DatePicker datePicker= mydialog.findViewById(R.id.date_picker);
        TextView ok= mydialog.findViewById(R.id.date_picker_ok);
        TextView cancel= mydialog.findViewById(R.id.date_picker_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, so day 5 of the third month shows as "5 / 2 /
                // year".
                setDate(datePicker.getDayOfMonth()+" / "+datePicker.getMonth()+" / "+datePicker.getYear());
                    year=datePicker.getYear();
                    month=datePicker.getMonth();
                    day=datePicker.getDayOfMonth();
                    mydialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });
        mydialog.show();
    }

    public void setName(String friendName){
        name.setText(friendName);
    }

    /**
     * Keeps the label text and the numbers the alarm uses in step. Only this method sets hour and
     * min after creation.
     */
    public void setTime(String timeText,int hour,int min){
        time.setText(timeText);
        this.hour=hour;
        this.min=min;
    }

    public void setDate(String date){
        this.date.setText(date);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Treats the toolbar's up arrow as closing the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the whole existing file through ReadData on a one-thread executor. get() blocks until
     * the read is done, so the old data is known before the rewrite.
     */
    public void write(String id,String type,String message,String name,String time,String date,String repeat,String to) throws FileNotFoundException, IOException {

        ExecutorService executor=Executors.newSingleThreadExecutor();
        Future<String> s=executor.submit(new ReadData(getApplicationContext()));
        String oldData= null;
        try {
            oldData = s.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.shutdown();
        // MODE_PRIVATE truncates the file, which is why the old contents are written back first,
        // followed by the new record.
        FileOutputStream file=  openFileOutput("data.txt",MODE_PRIVATE);
        OutputStreamWriter writer= new OutputStreamWriter(file);
        // ReadData drops line breaks, so all records run together on one line, each framed by
        // <start> and <end>.
        writer.append(oldData);
        writer.append("<start>");
        writer.append("<id>"+id+"</id>");
        writer.append("<type>"+type+"</type>");
        // Every new record starts with status "pending".
        writer.append("<status>pending</status>");
        writer.append("<message>"+message+"</message>");
        writer.append("<toName>"+name+"</toName>");
        writer.append("<time>"+time+"</time>");
        writer.append("<date>"+date+"</date>");
        writer.append("<repeat>"+repeat+"</repeat>");
        writer.append("<toId>"+to+"</toId>");
        writer.append("<end>");
        writer.flush();
        writer.close();

    }

    /**
     * Sends the id, target, text, type and repeat to Receiver as intent extras. The request code
     * comes from the numeric id, so schedules with different ids get separate PendingIntents.
     */
    private void setScheduler(long time,String repeat,String type, String id,String to,String name,String message){

        AlarmManager alarmManager= (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent= new Intent(this, Receiver.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        intent.putExtra("message",message);
        intent.putExtra("toId",to);
        intent.putExtra("type",type);
        intent.putExtra("repeat",repeat);
        // Integer.parseInt cannot fail here because the id is always the decimal string of a
        // non-negative int.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(this,Integer.parseInt(id),intent,0);

        // "Once" picks the most exact one-shot call each API level offers. From API 23
        // setExactAndAllowWhileIdle also fires in Doze idle mode, and from API 19 setExact is
        // needed because set became inexact.
        if(repeat.equals("Once")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }

        }else {
            // Intervals are in milliseconds (600000 = 10 min). From API 19 setRepeating is
            // inexact, so repeats may drift.
            if(repeat.equals(repeatOptions[1]))
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,time,600000,pendingIntent);
            else if(repeat.equals(repeatOptions[2]))
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,time,AlarmManager.INTERVAL_HOUR,pendingIntent);
            else
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,time,AlarmManager.INTERVAL_DAY,pendingIntent);
        }

    }

    /**
     * Returns the contents of data.txt as one string, with lines joined and no separators.
     */
    class ReadData implements Callable<String> {

        Context context;

        public ReadData(Context context){
            this.context=context;
        }

        @Override
        public String call() throws Exception {

            FileInputStream fis = null;
            try {
                fis = context.openFileInput("data.txt");
            } catch (FileNotFoundException e) {
                // A missing file is created empty and reopened, so the first save reads "" instead
                // of failing.
                context.openFileOutput("data.txt",MODE_PRIVATE).close();
                fis = context.openFileInput("data.txt");
            }

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader also closes the underlying FileInputStream.
            isr.close();
            return sb.toString();
        }
    }
}
