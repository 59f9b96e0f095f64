/*
 * Runs the cancel_request screen through one scenario on a Robolectric shadow WebView. The screen
 * opens on the outgoing-requests page, and the load and cancel buttons evaluate the screen's two
 * scripts. Page output fed in through console() shows up as a toast for the loaded and canceled
 * messages. The refresh, back and home menu items then reload the page, step back in history and
 * finish the activity.
 */
package com.telnevex.toolbox.requestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telnevex.toolbox.R;
import com.telnevex.toolbox.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class CancelRequestTest extends StandInTest {

    @Test
    public void loadsAndCancelsOnTheOutgoingPage() throws Exception {
        cancel_request screen = launch(cancel_request.class, openTool("Cancel sent requests on the web"));
        ShadowWebView web = shadowOf(screen.web);
        assertEquals("https://m.facebook.com/friends/center/requests/outgoing/", web.getLastLoadedUrl());

        screen.load.performClick();
        assertEquals(screen.loadjs, web.getLastEvaluatedJavascript());
        console(web, "7 friends are loaded");
        assertEquals("7 friends are loaded", ShadowToast.getTextOfLatestToast());

        screen.cancel.performClick();
        assertEquals(screen.js, web.getLastEvaluatedJavascript());
        // the page reloads only once the script has run its clicks
        assertEquals(0, web.getReloadInvocations());
        // Delivering a result to the script's callback triggers the reload. WebView hands "null"
        // to that callback when a script returns nothing.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, web.getReloadInvocations());
        console(web, "7 sent requests are canceled");
        assertEquals("7 sent requests are canceled", ShadowToast.getTextOfLatestToast());
        // Output that is neither message must leave the last toast in place, so the screen does
        // not toast every console line.
        console(web, "some other page output");
        assertEquals("7 sent requests are canceled", ShadowToast.getTextOfLatestToast());

        // Moving off the outgoing page first proves that refresh loads that fixed page again, not
        // the current URL.
        screen.web.loadUrl("https://m.facebook.com/home.php");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("https://m.facebook.com/friends/center/requests/outgoing/", web.getLastLoadedUrl());
        // Two history entries give the WebView a page to go back to before the back item is
        // clicked.
        web.pushEntryToHistory("https://m.facebook.com/home.php");
        web.pushEntryToHistory("https://m.facebook.com/friends/center/requests/outgoing/");
        shadowOf(screen).clickMenuItem(R.id.back);
        assertEquals(1, web.getGoBackInvocations());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
