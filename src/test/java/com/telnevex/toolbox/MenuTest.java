/*
 * Drives the launcher menu through sign-in. With no session cookies it shows the login WebView.
 * Once signIn sets c_user and xs and the page-finished callback fires, it stores the token, the
 * fb_dtsg and a per-year time map, then fills its buttons container with 12 tool buttons. The
 * other tests tap one tool and check the intent it starts, and sign in with a bad xs to check that
 * the menu still builds its buttons when no token is stored.
 */
package com.telnevex.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telnevex.toolbox.leave.LeaveList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends StandInTest {

    @Test
    public void signedOutShowsSignInThenTheMenuOnceTheCookiesAreSet() throws Exception {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        assertEquals(View.VISIBLE, menu.loginWeb.getVisibility());
        // Before any cookies exist, the WebView is pointed at the mobile login page; the shadow
        // reports the URL it was asked to load.
        assertEquals("https://m.facebook.com/login", shadowOf(menu.loginWeb).getLastLoadedUrl());

        // the browser finishes sign-in: its cookies are set, then the page finishes loading
        signIn();
        // Setting the cookies alone does not move the menu on: the WebViewClient's onPageFinished
        // is what it reacts to, so the callback is invoked by hand after signIn, in that order.
        shadowOf(menu.loginWeb).getWebViewClient().onPageFinished(menu.loginWeb, "https://m.facebook.com/home.php");
        // waitFor keeps idling the main looper until all 12 buttons exist, so the assertions below
        // see the finished state rather than a half-built menu.
        waitFor(() -> menu.buttons.getChildCount() == 12);

        assertEquals(View.GONE, menu.loginWeb.getVisibility());
        assertEquals(account.getString("token"), menu.functions.read("token"));
        assertEquals(account.getString("fb_dtsg"), menu.functions.getFbDtsg());
        JSONArray years = new JSONArray(menu.functions.read("timeMap"));
        int thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // One entry per year from 2004 to the current year inclusive, newest first: index thisYear
        // - 2021 holds 2021, so index 0 is the current year.
        assertEquals(thisYear - 2004 + 1, years.length());
        // the feed's "until" that starts 2021: the first second of 2022, UTC
        assertEquals("2021", years.getJSONObject(thisYear - 2021).getString("year"));
        assertEquals("1640995200", years.getJSONObject(thisYear - 2021).getString("millis"));
    }

    @Test
    public void signedInMenuOpensATool() throws Exception {
        Intent pages = openTool("Leave joined groups");
        assertEquals(LeaveList.class.getName(), pages.getComponent().getClassName());
        // The type extra 1 selects the groups list inside LeaveList; LeaveTest expects the same
        // value when it navigates back.
        assertEquals(1, pages.getIntExtra("type", 0));
    }

    @Test
    public void wrongSessionGetsNoTokenAndStaysUsable() throws Exception {
        signIn(account.getString("c_user"), "wrong");
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        waitFor(() -> menu.buttons.getChildCount() == 12);
        // The rejected session leaves the token reading back as the text "null" and fb_dtsg as
        // empty, yet the menu still lists its tools and is shown.
        assertEquals("null", menu.functions.read("token"));
        assertEquals("", menu.functions.getFbDtsg());
        assertNotEquals(null, findText(menu.buttons, "Delete conversations"));
        assertTrue(menu.buttons.isShown());
    }
}
