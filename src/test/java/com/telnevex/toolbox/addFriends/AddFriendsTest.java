/*
 * Walks the friend-request tool through one session. The WebView opens the suggestions page with
 * JavaScript enabled, and the load and add buttons inject the screen's scripts. The page's console
 * messages then drive the toasts, the counter and which of add and stop is visible. It ends with
 * the options menu: refresh, forward, back and home.
 */
package com.telnevex.toolbox.addFriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telnevex.toolbox.R;
import com.telnevex.toolbox.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class AddFriendsTest extends StandInTest {

    @Test
    public void loadsAddsAndStopsOnTheSuggestionsPage() throws Exception {
        AddFriends friends = launch(AddFriends.class, openTool("Send friend requests"));
        ShadowWebView web = shadowOf(friends.web);
        assertEquals("https://m.facebook.com/friends/center/suggestions/?mff_nav=1", web.getLastLoadedUrl());
        assertTrue(friends.web.getSettings().getJavaScriptEnabled());

        friends.load.performClick();
        // The injected script is the screen's own loadjs field; its console output comes back to
        // the user as a toast.
        assertEquals(friends.loadjs, web.getLastEvaluatedJavascript());
        console(web, "24 friends are loaded");
        assertEquals("24 friends are loaded", ShadowToast.getTextOfLatestToast());

        friends.add.performClick();
        assertEquals(friends.js, web.getLastEvaluatedJavascript());
        // The console message "start" is what swaps the add button for stop; later progress
        // messages fill the count label.
        console(web, "start");
        assertEquals(View.VISIBLE, friends.stop.getVisibility());
        assertEquals(View.GONE, friends.add.getVisibility());
        console(web, "3 of 24 requests are sent");
        assertEquals("3 of 24 requests are sent", friends.count.getText().toString());

        friends.stop.performClick();
        // Stop reloads the page once, which ends the injected script, shows add again and hides
        // the counter.
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.VISIBLE, friends.add.getVisibility());
        assertEquals(View.GONE, friends.count.getVisibility());

        friends.web.loadUrl("https://m.facebook.com/home.php");
        shadowOf(friends).clickMenuItem(R.id.refresh);
        // Refresh returns to the suggestions page, not to the URL currently loaded.
        assertEquals("https://m.facebook.com/friends/center/suggestions/?mff_nav=1", web.getLastLoadedUrl());
        shadowOf(friends).clickMenuItem(R.id.forward);
        // With no forward history, forward only shows a toast.
        assertEquals("Can not go forward", ShadowToast.getTextOfLatestToast());
        // Two history entries are pushed so that the back item has somewhere to go and calls
        // goBack.
        web.pushEntryToHistory("https://m.facebook.com/home.php");
        web.pushEntryToHistory("https://m.facebook.com/friends/center/suggestions/?mff_nav=1");
        shadowOf(friends).clickMenuItem(R.id.back);
        assertEquals(1, web.getGoBackInvocations());
        shadowOf(friends).clickMenuItem(android.R.id.home);
        assertTrue(friends.isFinishing());
    }
}
