/*
 * Tests leaving liked pages and joined groups. open launches LeaveList through the menu and waits
 * for the expected row count. leave ticks rows, starts LeaveMain from the list and waits until its
 * log reports "0 left". Each test then checks the server lists, the cache under c_user +
 * "leave_list_data" + type, and what LeaveMain logs.
 */
package com.telnevex.toolbox.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.StandInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LeaveTest extends StandInTest {

    LeaveList open(String tool, int count) throws Exception {
        LeaveList list = launch(LeaveList.class, openTool(tool));
        waitFor(() -> list.adapter.getItemCount() == count);
        return list;
    }

    LeaveMain leave(LeaveList list, int... positions) throws Exception {
        for (int position : positions) {
            check(list.recyclerView, position);
        }
        list.unfriendBtn.performClick();
        LeaveMain main = launch(LeaveMain.class, shadowOf(list).getNextStartedActivity());
        // "0 left" in the log marks the queue as drained, so checks made after this see every
        // removal.
        waitFor(() -> main.log.getText().toString().contains("0 left"));
        return main;
    }

    @Test
    public void likedPagesArePagedAndTwoAreLeft() throws Exception {
        JSONArray pages = facebook.state().getJSONArray("pages");
        // 130 extra pages on top of the account's 5 give 135 rows, so the list has to be fetched
        // over several pages to show them all.
        for (int i = 0; i < 130; i++) {
            pages.put(new JSONObject().put("id", "21" + i).put("name", "Page " + i).put("picture", ""));
        }
        LeaveList list = open("Leave liked pages", 135);
        // The ids of rows 0 and 1 are kept so the test can check that exactly those two left the
        // server list.
        String first = list.adapter.itemList.get(0).getId(), second = list.adapter.itemList.get(1).getId();

        LeaveMain main = leave(list, 0, 1);

        assertTrue(main.log.getText().toString().contains("Removed successfully Coffee Lovers"));
        assertFalse(ids("pages").contains(first));
        assertFalse(ids("pages").contains(second));
        // 135 - 2 = 133: the removed entries are dropped from the cached list as well.
        assertEquals(133, new JSONArray(list.functions.read(account.getString("c_user") + "leave_list_data0")).length());
        // LeaveMain counts successful removals in the "count" preferences file.
        assertEquals(2, main.getSharedPreferences("count", 0).getInt("count", 0));
    }

    @Test
    public void groupIsLeftAndTheNextVisitReadsTheCache() throws Exception {
        LeaveList list = open("Leave joined groups", 3);
        LeaveMain main = leave(list, 1);
        // Leaving row 1 leaves the other two groups, in their order.
        assertEquals("300001,300003", ids("groups"));

        // back from the run reopens the groups list, read from the cache without the left group
        facebook.state().getJSONArray("groups").put(new JSONObject().put("id", "300009").put("name", "New").put("picture", ""));
        main.onBackPressed();
        Intent back = shadowOf(main).getNextStartedActivity();
        // Going back from LeaveMain restarts LeaveList with the same type extra, 1 for groups.
        assertEquals(1, back.getIntExtra("type", 0));
        LeaveList again = launch(LeaveList.class, back);
        waitFor(() -> again.adapter.getItemCount() == 2);

        again.updateListBtn.performClick();
        waitFor(() -> again.adapter.getItemCount() == 3);
    }

    @Test
    public void failedFetchIsReportedAndNotSaved() throws Exception {
        Intent pages = openTool("Leave liked pages");
        // The menu stores a working token; overwriting it after openTool but before launch makes
        // the list fetch fail.
        new Functions(RuntimeEnvironment.getApplication()).write("token", "expired");
        LeaveList list = launch(LeaveList.class, pages);
        waitFor(() -> "Could not get the list".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was cached, so the key reads back as the text "null".
        assertEquals("null", list.functions.read(account.getString("c_user") + "leave_list_data0"));
    }

    @Test
    public void refusedRemovalIsLogged() throws Exception {
        LeaveList list = open("Leave liked pages", 5);
        // gone meanwhile (e.g. unliked on another device): Facebook refuses the request
        facebook.state().getJSONArray("pages").remove(0);
        LeaveMain main = leave(list, 0);
        assertTrue(main.log.getText().toString().contains("Error while Removing Coffee Lovers"));
        // A failed removal leaves all 5 cached entries in place.
        assertEquals(5, new JSONArray(list.functions.read(account.getString("c_user") + "leave_list_data0")).length());
    }
}
