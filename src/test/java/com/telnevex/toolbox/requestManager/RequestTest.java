/*
 * Covers the incoming and outgoing request lists end to end against the account the test base
 * serves. Each test ticks rows, presses an action and follows the Main activity that the list
 * starts until its run ends. It then checks the log text, the server's remaining ids and the app's
 * cached copy of the list. Because loading is asynchronous, every step that depends on list
 * contents waits on a condition instead of asserting at once.
 */
package com.telnevex.toolbox.requestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.telnevex.toolbox.StandInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RequestTest extends StandInTest {

    /**
     * Opens the incoming-requests tool and blocks until the adapter holds exactly count rows, so
     * later assertions see a fully loaded list.
     */
    IncomigList incoming(int count) throws Exception {
        IncomigList list = launch(IncomigList.class, openTool("Incoming requests"));
        waitFor(() -> list.adapter.getItemCount() == count);
        return list;
    }

    /**
     * Ticks each listed row position and presses the action button. It then launches the activity
     * the list started and waits until its stop button reads Go To Home, which these tests take as
     * the end of the run.
     */
    Main run(Activity list, RecyclerView rows, Button action, int... positions) throws Exception {
        for (int position : positions) {
            check(rows, position);
        }
        action.performClick();
        Main main = launch(Main.class, shadowOf(list).getNextStartedActivity());
        waitFor(() -> main.stop.getText().toString().equals("Go To Home"));
        return main;
    }

    /**
     * Parses the list the app cached under the account's c_user followed by fr_list_data and the
     * type number. The tests read type 1 for incoming and 0 for outgoing requests.
     */
    JSONArray cache(int type) throws Exception {
        return new JSONArray(new com.telnevex.toolbox.Functions(org.robolectric.RuntimeEnvironment.getApplication())
                .read(account.getString("c_user") + "fr_list_data" + type));
    }

    @Test
    public void incomingArePagedFilteredSortedAndTwoAccepted() throws Exception {
        JSONArray requests = facebook.state().getJSONArray("incoming");
        // Sixty added requests plus the three already in the state make the 63 rows. Odd i are
        // female, which gives 30; the later count of 32 means two of the existing three are female
        // too. Mutual counts run 0 to 6.
        for (int i = 0; i < 60; i++) {
            requests.put(new JSONObject().put("id", "51" + i).put("name", "Person " + i)
                    .put("gender", i % 2 == 0 ? "MALE" : "FEMALE").put("mutual", i % 7).put("time", 1600000000 + i));
        }
        IncomigList list = incoming(63);
        assertEquals("Count : 63", list.friendsCountTv.getText().toString());

        list.genderSpinner.setSelection(1); // Female
        waitFor(() -> list.adapter.getItemCount() == 32);
        list.spinner.setSelection(0); // Mutual ↑: most mutual friends first
        // 6 is the largest value i % 7 reaches, so the first row has it only once the
        // most-mutual-first sort has applied.
        waitFor(() -> list.adapter.itemList.get(0).getMutualCount() == 6);
        for (ListModel model : list.adapter.itemList) {
            assertEquals("FEMALE", model.getGender());
        }

        String first = list.adapter.itemList.get(0).getId(), second = list.adapter.itemList.get(1).getId();
        Main main = run(list, list.recyclerView, list.accept, 0, 1);
        assertTrue(main.log.getText().toString().contains("is successfully accepted"));
        // Accepted people are appended to the server's friends in the order they were accepted,
        // after any friends already there.
        assertTrue(ids("friends").endsWith("," + first + "," + second));
        assertTrue(!ids("incoming").contains(first) && !ids("incoming").contains(second));
        // The cache keeps every request still pending, 63 − 2 = 61, and not just the 32 female
        // rows that were shown.
        assertEquals(61, cache(1).length());
    }

    @Test
    public void incomingIsDeletedAndAWithdrawnOneFails() throws Exception {
        IncomigList list = incoming(3);
        // "Old" order: Nina, Omar, Lena; Lena withdrew her request meanwhile
        facebook.state().getJSONArray("incoming").remove(2);
        Main main = run(list, list.recyclerView, list.delete, 0, 2);
        assertTrue(main.log.getText().toString().contains("Friend request of Nina Park is successfully deleted"));
        assertTrue(main.log.getText().toString().contains("Error while deleting Friend request of Lena Vogel"));
        // Only the middle request stays on the server: the first was deleted and the third was
        // already gone.
        assertEquals("500002", ids("incoming"));
        // The cache drops only the request that was actually deleted, so it still holds the one
        // that failed: 3 − 1 = 2.
        assertEquals(2, cache(1).length());
        assertEquals(4, facebook.state().getJSONArray("friends").length());
    }

    @Test
    public void pauseEndsTheIncomingAdLoop() throws Exception {
        pauseAndResumeLeaveOneAdLoop(IncomigList.class, openTool("Incoming requests"));
    }

    @Test
    public void outgoingAreCanceled() throws Exception {
        OutGoingList list = launch(OutGoingList.class, openTool("Outgoing requests"));
        waitFor(() -> list.adapter.getItemCount() == 3);
        // Cancelling the first two of three outgoing requests leaves only the third, on the server
        // and in the outgoing cache.
        Main main = run(list, list.recyclerView, list.cancelBtn, 0, 1);
        assertTrue(main.log.getText().toString().contains("Friend request of Sam Carter is successfully canceled"));
        assertEquals("600003", ids("outgoing"));
        assertEquals(1, cache(0).length());
    }
}
