/*
 * Exercises the scheduling screen end to end. open launches AddScdul from the menu and waits for
 * its four friends. pick fills in the target through the search dialog and the time through the
 * time dialog. save types the message, picks a repeat, taps save and returns the alarm that was
 * set. Each test then fires that alarm's PendingIntent and checks the server state, or checks that
 * nothing was scheduled and no data.txt was written.
 */
package com.telnevex.toolbox.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.R;
import com.telnevex.toolbox.StandInTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class SchedulerTest extends StandInTest {

    AddScdul open(String tool) throws Exception {
        AddScdul add = launch(AddScdul.class, openTool(tool));
        // friendList fills in while the looper idles; pick's search filters this list, so it must
        // hold all four entries first.
        waitFor(() -> add.friendList != null && add.friendList.size() == 4);
        return add;
    }

    /** Picks the friend through the search dialog and the time through its dialog. */
    void pick(AddScdul add, String search, int hour, int minute) throws Exception {
        add.get_person.performClick();
        ((EditText) add.mydialog.findViewById(R.id.person_search_box1)).setText(search);
        RecyclerView found = add.mydialog.findViewById(R.id.re_view_ps);
        // The filter applies as the text changes, so the wait needs both a single match and a
        // bound view holder at position 0 before that row can be clicked.
        waitFor(() -> found.getAdapter().getItemCount() == 1 && found.findViewHolderForAdapterPosition(0) != null);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The name label starts as "Target profile" and changes only once the clicked row has been
        // handled, so the time dialog is not opened too early.
        waitFor(() -> !add.name.getText().toString().equals("Target profile"));

        add.ext_time.performClick();
        TimePicker picker = add.mydialog.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Pressing ok commits the picker; the screen shows the time as hour : minute, for example
        // "21 : 30".
        add.mydialog.findViewById(R.id.time_picker_ok).performClick();
    }

    ShadowAlarmManager.ScheduledAlarm save(AddScdul add, String message, int repeat) {
        add.message.setText(message);
        // Spinner positions map to repeat labels: position 2 is stored as "Every hour" and gives
        // an alarm interval of 3600000 ms.
        add.spinner.setSelection(repeat);
        add.button.performClick();
        // getNextScheduledAlarm gives null when nothing was scheduled, which emptyMessageIsRefused
        // relies on.
        return shadowOf((AlarmManager) add.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    String data(AddScdul add) throws Exception {
        // The schedule is kept as tagged text in the app's files directory and is read here in one
        // piece.
        return new String(Files.readAllBytes(new File(add.getFilesDir(), "data.txt").toPath()));
    }

    @Test
    public void messageIsRecordedAndSentAtTheAlarm() throws Exception {
        AddScdul add = open("Schedule a message");
        pick(add, "PRI", 21, 30);
        assertEquals("Priya Shah", add.name.getText().toString());
        assertEquals("21 : 30", add.time.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = save(add, "See you tomorrow", 2);

        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        // Only SECOND is zeroed on at, so both sides are divided by 1000 to drop leftover
        // milliseconds; at keeps today's date at 21:30:00.
        assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertEquals(3600000, alarm.interval);
        assertTrue(data(add).contains("<type>Message</type><status>pending</status><message>See you tomorrow</message>"
                + "<toName>Priya Shah</toName><time>21 : 30</time>"));
        // The stored record keeps the recipient's numeric id (100004 for this friend) right after
        // the repeat label.
        assertTrue(data(add).contains("<repeat>Every hour</repeat><toId>100004</toId><end>"));

        // Sending the PendingIntent plays the alarm going off; the message arrives asynchronously,
        // so the conversation's count is awaited before its second message is read.
        alarm.operation.send();
        JSONObject priya = facebook.state().getJSONArray("conversations").getJSONObject(2);
        waitFor(() -> priya.optInt("message_count") == 2);
        assertEquals("See you tomorrow", priya.getJSONArray("messages").getJSONObject(1).getString("text"));
    }

    @Test
    public void postOnADayIsPostedOnTheFriendsTimelineAtTheAlarm() throws Exception {
        AddScdul add = open("Schedule a post");
        pick(add, "john", 8, 5);
        add.ext_date.performClick();
        ((DatePicker) add.mydialog.findViewById(R.id.date_picker)).updateDate(2030, 4, 17);
        add.mydialog.findViewById(R.id.date_picker_ok).performClick();
        assertEquals("17 / 4 / 2030", add.date.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = save(add, "Happy birthday John!", 0);

        Calendar at = Calendar.getInstance();
        at.set(2030, 4, 17, 8, 5, 0);
        assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertTrue(data(add).contains("<type>Post</type>"));

        alarm.operation.send();
        JSONArray posts = facebook.state().getJSONArray("timeline_posts");
        waitFor(() -> posts.length() == 1);
        // The post lands on the picked friend's timeline: target holds that friend's id.
        assertEquals("100003", posts.getJSONObject(0).getString("target"));
        assertEquals("Happy birthday John!", posts.getJSONObject(0).getString("message"));
    }

    @Test
    public void searchClosedWithoutAPickStopsWaitingForOne() throws Exception {
        AddScdul add = open("Schedule a message");
        add.get_person.performClick();
        // Closing the search without a pick must end its worker; threadsIn finds live threads
        // running AddScdul's inner classes.
        add.mydialog.dismiss();
        waitFor(() -> threadsIn(AddScdul.class).isEmpty());
        assertEquals("Target profile", add.name.getText().toString());
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        AddScdul add = open("Schedule a message");
        pick(add, "maria", 9, 0);
        // An empty message makes save schedule nothing (a null alarm), show the toast and write no
        // data.txt.
        assertNull(save(add, "", 0));
        assertEquals("Write correct information", ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(add.getFilesDir(), "data.txt").exists());
    }
}
