package com.telnevex.toolbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.FacebookServer;

/**
 * Runs the app on the Facebook stand-in: a fresh account for each test, signed in as the
 * WebView's sign-in would leave it, and the app driven from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected FacebookServer facebook;
    protected JSONObject account;

    @Before
    public void startFacebook() throws Exception {
        facebook = FacebookServer.start("stubs/facebook/account.json");
        account = facebook.state().getJSONObject("account");
    }

    protected void signIn(String cUser, String xs) {
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=" + cUser);
        CookieManager.getInstance().setCookie("https://www.facebook.com", "xs=" + xs);
    }

    protected void signIn() throws Exception {
        signIn(account.getString("c_user"), account.getString("xs"));
    }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The live threads that run code of the type's inner classes (its Runnables). */
    protected static Set<Thread> threadsIn(Class<?> type) {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$"))).collect(Collectors.toSet());
    }

    /** Opens the screen, pauses and resumes it: one ad loop of its own is left (other tests' screens have theirs). */
    protected static void pauseAndResumeLeaveOneAdLoop(Class<? extends Activity> type, Intent intent) throws Exception {
        Set<Thread> others = threadsIn(type);
        Robolectric.buildActivity(type, intent).setup().pause().resume();
        waitFor(() -> {
            Set<Thread> own = threadsIn(type);
            own.removeAll(others);
            return own.size() == 1;
        });
    }

    /** Starts the launcher signed in, waits for the menu and taps the tool with that label. */
    protected Intent openTool(String label) throws Exception {
        signIn();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        waitFor(() -> menu.buttons.getChildCount() > 0);
        View button = findText(menu.buttons, label);
        button.performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the page's console.log hands to the app while an injected script runs. */
    protected static void console(ShadowWebView web, String message) {
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    /** Taps the check box of a list row. */
    protected static void check(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox).performClick();
    }

    /** The ids in a state list (pages, groups, incoming, ...). */
    protected String ids(String list) throws Exception {
        JSONArray array = facebook.state().getJSONArray(list);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(array.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }
}
