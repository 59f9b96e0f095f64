/*
 * Tests the post manager for uploaded, shared and tagged posts. open presets the year spinner,
 * launches ListView and waits until both the count label and the adapter show the expected number.
 * run ticks rows, taps an action, answers the privacy dialog if one is shown and waits for Main to
 * finish. Posts are checked on the server through post and in the per-year cache under c_user +
 * "list_data" + year through cache. Further tests cover a missing year map, an expired token,
 * paging, a failed delete and the ad loop on pause.
 */
package com.telnevex.toolbox.postManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.telnevex.toolbox.Functions;
import com.telnevex.toolbox.StandInTest;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PostTest extends StandInTest {

    /** Opens the tool on the year the user chose last time (the app keeps the spinner's position). */
    ListView open(String tool, int year, int count) throws Exception {
        new Functions(RuntimeEnvironment.getApplication())
                .write("post_spinner1_position", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - year));
        ListView list = launch(ListView.class, openTool(tool));
        // The count label and the adapter fill separately, so both must reach count before any row
        // is checked.
        waitFor(() -> list.countTv.getText().toString().equals("Count : " + count) && list.adapter.getItemCount() == count);
        assertEquals(String.valueOf(year), list.spinner.getSelectedItem());
        return list;
    }

    Main run(ListView list, Button action, int... positions) throws Exception {
        for (int position : positions) {
            check(list.recyclerView, position);
        }
        action.performClick();
        // The dialog is answered only when the tapped action opened it: "Only me" is picked, then
        // pvGo starts Main.
        if (list.privacyDialog.isShowing()) {
            findText(list.privacyDialog.getWindow().getDecorView(), "Only me").performClick();
            list.pvGo.performClick();
        }
        Main main = launch(Main.class, shadowOf(list).getNextStartedActivity());
        // Main's stop button reads "Go To Home" once every selected post has been handled.
        waitFor(() -> main.stop.getText().toString().equals("Go To Home"));
        return main;
    }

    JSONObject post(String id) throws Exception {
        JSONArray posts = facebook.state().getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("id").equals(id)) {
                return posts.getJSONObject(i);
            }
        }
        // null means no post with that id is left on the server.
        return null;
    }

    JSONArray cache(ListView list, int year) throws Exception {
        return new JSONArray(list.functions.read(account.getString("c_user") + "list_data" + year));
    }

    @Test
    public void uploadedPostsOfTheYearAreDeleted() throws Exception {
        ListView list = open("Manage uploaded posts", 2021, 2);
        Main main = run(list, list.delete, 0, 1);
        assertTrue(main.log.getText().toString().contains("\"First snow\" is successfully deleted"));
        // Both ticked posts are gone from the server.
        assertEquals(null, post("400004"));
        assertEquals(null, post("400005"));
        assertEquals(3, cache(list, 2021).length()); // the year's other posts stay cached
    }

    @Test
    public void sharedPostsBecomeOnlyMe() throws Exception {
        ListView list = open("Manage shared posts", 2020, 2);
        run(list, list.privacyChange, 0, 1);
        assertEquals("Only me", post("400001").getString("privacy"));
        JSONArray cache = cache(list, 2020);
        // Cached rows keep their link, so the first is identified by its /posts/ id; the changed
        // rows read "Only me" while the uploaded one keeps its own privacy.
        assertTrue(cache.getJSONObject(0).getString("link").endsWith("/posts/400003"));
        assertEquals("Only me", cache.getJSONObject(0).getString("privacy"));
        assertEquals("Your friends", cache.getJSONObject(1).getString("privacy")); // an uploaded post
        assertEquals("Only me", cache.getJSONObject(2).getString("privacy"));
    }

    @Test
    public void taggedPostsLoseTheTagThroughBothPages() throws Exception {
        ListView list = open("Manage tagged posts", 2021, 2);
        Main main = run(list, list.removeTag, 0, 1);
        assertFalse(main.log.getText().toString().contains("Error"));
        // One post ends with no tags, while the other keeps the tag 100004.
        assertEquals("[]", post("400007").getJSONArray("tags").toString());
        assertEquals("[\"100004\"]", post("400008").getJSONArray("tags").toString());
        assertEquals(3, cache(list, 2021).length());
    }

    @Test
    public void aPrivacyThePageLacksIsNotSet() throws Exception {
        ListView list = open("Manage shared posts", 2020, 2);
        check(list.recyclerView, 0);
        check(list.recyclerView, 1);
        list.privacyChange.performClick();
        findText(list.privacyDialog.getWindow().getDecorView(), "Only me").performClick();
        list.pvGo.performClick();
        // a label that this post's privacy page does not offer
        Main main = launch(Main.class, shadowOf(list).getNextStartedActivity().putExtra("selection", "Custom"));
        waitFor(() -> main.stop.getText().toString().equals("Go To Home"));
        assertTrue(main.log.getText().toString().contains("Error while changing privacy of \"Working from home again\""));
        assertEquals("Only me", post("400003").getString("privacy"));
        assertEquals("Public", post("400001").getString("privacy"));
    }

    @Test
    public void withoutAYearMapTheCurrentYearIsOffered() throws Exception {
        Intent uploaded = openTool("Manage uploaded posts");
        // The year map the menu wrote is replaced by the text "null", so ListView has no stored
        // years to offer.
        new Functions(RuntimeEnvironment.getApplication()).write("timeMap", "null");
        // A post created a minute ago gives the current year exactly one row to find.
        facebook.state().getJSONArray("posts").put(new JSONObject().put("id", "42").put("owner", "100001")
                .put("created_time", System.currentTimeMillis() / 1000 - 60).put("message", "Today").put("type", "photo")
                .put("status_type", "added_photos").put("privacy", "Public").put("tags", new JSONArray()));
        ListView list = launch(ListView.class, uploaded);
        waitFor(() -> list.adapter.getItemCount() == 1);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), list.spinner.getSelectedItem());
    }

    @Test
    public void failedFetchIsReportedAndNotSaved() throws Exception {
        Intent uploaded = openTool("Manage uploaded posts");
        // The menu stores a working token; overwriting it after openTool but before launch makes
        // the list fetch fail.
        new Functions(RuntimeEnvironment.getApplication()).write("token", "expired");
        ListView list = launch(ListView.class, uploaded);
        waitFor(() -> "Could not get the list".equals(ShadowToast.getTextOfLatestToast()));
        // The cache key for the selected year still reads "null", so the failed answer was not
        // saved.
        assertEquals("null", list.functions.read(account.getString("c_user") + "list_data" + list.spinner.getSelectedItem()));
    }

    @Test
    public void pauseEndsTheAdLoop() throws Exception {
        // Pausing must end the screen's ad loop, so after resuming only one new loop of its own is
        // running.
        pauseAndResumeLeaveOneAdLoop(ListView.class, openTool("Manage uploaded posts"));
    }

    @Test
    public void aYearIsPagedPastGraphsLimit() throws Exception {
        JSONArray posts = facebook.state().getJSONArray("posts");
        for (int i = 0; i < 120; i++) {
            // 120 posts an hour apart within one year go past Graph's page limit, so the list has
            // to follow the paging to reach 120.
            posts.put(new JSONObject().put("id", "41" + i).put("owner", "100001").put("created_time", 1546300800 + i * 3600L)
                    .put("message", "Photo " + i).put("type", "photo").put("status_type", "added_photos")
                    .put("privacy", "Public").put("tags", new JSONArray()));
        }
        open("Manage uploaded posts", 2019, 120);
    }

    @Test
    public void failedDeleteIsLoggedAndTheCacheKept() throws Exception {
        ListView list = open("Manage shared posts", 2020, 2);
        facebook.state().getJSONArray("posts").remove(2); // 400003, deleted on another device
        // Deleting a post that is already gone is refused; the error is logged and the year's 3
        // cached entries stay.
        Main main = run(list, list.delete, 0);
        assertTrue(main.log.getText().toString().contains("Error while deleting \"Working from home again\""));
        assertEquals(3, cache(list, 2020).length());
    }
}
