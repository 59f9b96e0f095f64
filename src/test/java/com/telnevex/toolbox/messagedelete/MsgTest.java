/*
 * Tests the conversation deleter. open launches MsgListActivity from the menu and waits for the
 * account's 3 conversations. The tests cover sorting and deleting through Remover, stopping a run
 * before anything is sent, opening the mbasic folders in Filtered, refreshing, and showing an
 * update dialog once the server reports a newer store version. Results are read back through
 * facebook.state() and the cache under c_user + "msg_list_data".
 */
package com.telnevex.toolbox.messagedelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.telnevex.toolbox.R;
import com.telnevex.toolbox.StandInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MsgTest extends StandInTest {

    MsgListActivity open() throws Exception {
        MsgListActivity list = launch(MsgListActivity.class, openTool("Delete conversations"));
        waitFor(() -> list.adapter.getItemCount() == 3);
        return list;
    }

    @Test
    public void conversationsAreSortedAndTwoDeleted() throws Exception {
        MsgListActivity list = open();
        // Under the default order this conversation comes first; its row reuses the mutualTv label
        // to show the message count.
        assertEquals("Maria Lopez", list.adapter.itemList.get(0).getName());
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Messages : 2", ((TextView) list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mutualTv)).getText().toString());

        list.spinner.setSelection(2); // Time ↑: oldest first
        // The adapter re-sorts after the selection, so the first name is awaited rather than read
        // at once.
        waitFor(() -> list.adapter.itemList.get(0).getName().equals("Priya Shah"));

        check(list.recyclerView, 0);
        check(list.recyclerView, 1);
        list.unfriendBtn.performClick();
        Remover remover = launch(Remover.class, shadowOf(list).getNextStartedActivity());
        // Remover's stop button turns into "Back" once the run ends, so the log is complete after
        // this wait.
        waitFor(() -> remover.stop.getText().toString().equals("Back"));

        assertTrue(remover.log.getText().toString().contains("deleted successfully"));
        // Rows 0 and 1 of the oldest-first list are deleted, which leaves only 100002 both on the
        // server and in the cache.
        assertEquals("100002", ids("conversations"));
        JSONArray cache = new JSONArray(list.functions.read(account.getString("c_user") + "msg_list_data"));
        assertEquals(1, cache.length());
        assertEquals("100002", cache.getJSONObject(0).getString("id"));
    }

    @Test
    public void stopWhileQueuingSendsNothing() throws Exception {
        MsgListActivity list = open();
        check(list.recyclerView, 0);
        check(list.recyclerView, 1);
        list.unfriendBtn.performClick();
        Remover remover = launch(Remover.class, shadowOf(list).getNextStartedActivity());
        // Stopping right after launch ends Remover's threads before any delete goes out, so all 3
        // conversations remain.
        remover.stop.performClick();
        waitFor(() -> threadsIn(Remover.class).isEmpty());
        assertEquals(3, facebook.state().getJSONArray("conversations").length());
    }

    @Test
    public void foldersOpenFilteredAndRefreshRefetches() throws Exception {
        MsgListActivity list = open();
        // A PopupMenu inflated from the same menu resource supplies real MenuItems for
        // onMenuItemClick, without the popup ever being shown.
        PopupMenu popup = new PopupMenu(list, list.optionBtn);
        popup.inflate(R.menu.menu);
        // Each folder item maps by index to its mbasic URL; the archived folder's colon is
        // percent-encoded as %3A.
        String[] urls = {"https://mbasic.facebook.com/messages/?folder=unread",
                "https://mbasic.facebook.com/messages/?folder=action%3Aarchived",
                "https://mbasic.facebook.com/messages/?folder=pending"};
        int[] items = {R.id.unread, R.id.archived, R.id.request};
        for (int i = 0; i < items.length; i++) {
            assertTrue(list.onMenuItemClick(popup.getMenu().findItem(items[i])));
            Intent intent = shadowOf(list).getNextStartedActivity();
            Filtered filtered = launch(Filtered.class, intent);
            assertEquals(urls[i], shadowOf(filtered.web).getLastLoadedUrl());
            // Filtered takes its action bar title from the intent's title extra.
            assertEquals(intent.getStringExtra("title"), filtered.getSupportActionBar().getTitle().toString());
        }

        // A conversation added only on the server shows up after refresh, at index 0 under the
        // default order.
        facebook.state().getJSONArray("conversations").put(new JSONObject().put("id", "100005")
                .put("name", "Tom Becker").put("message_count", 9).put("updated_time", 1640000000));
        list.onMenuItemClick(popup.getMenu().findItem(R.id.refresh));
        waitFor(() -> list.adapter.getItemCount() == 4);
        assertEquals("Tom Becker", list.adapter.itemList.get(0).getName());
    }

    @Test
    public void updateIsOfferedOnlyForANewerStoreVersion() throws Exception {
        open();
        // Raising the store version makes the next MsgListActivity offer an update.
        facebook.state().put("store_version", "1.1");
        launch(MsgListActivity.class, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && updateDialogs() > 0);
        // Exactly one update dialog is expected: the first MsgListActivity was opened before the
        // version changed and adds none.
        assertEquals(1, updateDialogs());
    }

    static int updateDialogs() {
        int count = 0;
        // ProgressDialog extends AlertDialog, so it is excluded before the title is compared.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                    && "Update available".equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }
}
