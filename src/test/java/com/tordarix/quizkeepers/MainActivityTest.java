/*
 * Robolectric tests of MainActivity's launch, deep-link hand-off and back handling, all observed
 * through the Capacitor bridge's shadowed WebView. Each test starts the activity from an intent
 * that the manifest must resolve to MainActivity, then reads the pending link through the page's
 * "SvsDeepLink" JavaScript interface. Links arriving while the activity runs are checked by idling
 * the main looper and comparing the last evaluated script.
 */
package com.tordarix.quizkeepers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Exact script the tests expect MainActivity to evaluate after accepting a link while running.
     */
    private static final String EVENT = "window.dispatchEvent(new Event('svsdeeplink'))";
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    // Launches what the manifest resolves for the launcher or a link.
    private ActivityController<MainActivity> launch(String link) {
        Intent intent = link == null ? pm.getLaunchIntentForPackage("com.tordarix.quizkeepers") : view(link);
        // Fails the test if the manifest's launcher or link filter stops routing to MainActivity;
        // a null resolve result throws NullPointerException, which fails it too.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static Object take(MainActivity activity) throws Exception {
        // Looks up the object registered under "SvsDeepLink" and calls its takeLaunchUrl
        // reflectively; these tests show it returns the pending link once, then "".
        Object link = web(activity).getJavascriptInterface("SvsDeepLink");
        return link.getClass().getMethod("takeLaunchUrl").invoke(link);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(null).get();
        assertEquals("https://localhost", web(activity).getLastLoadedUrl());
        assertEquals("", take(activity));
    }

    @Test
    public void launchLink() throws Exception {
        MainActivity activity = launch("quizkeepers://quiz/7").get();
        assertEquals("quizkeepers://quiz/7", take(activity));
        // A second take returns "", so reading the link clears it.
        assertEquals("", take(activity));
    }

    @Test
    public void linkWhileRunning() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        controller.newIntent(view("https://quiz/1"));
        // Idling runs anything posted to the main looper before the assertions look at the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
        // An https link gives no event and leaves nothing pending.
        assertNotEquals(EVENT, web(activity).getLastEvaluatedJavascript());
        assertEquals("", take(activity));
        // Of two links in a row, the later one is what take returns.
        controller.newIntent(view("quizkeepers://quiz/1")).newIntent(view("quizkeepers://quiz/2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EVENT, web(activity).getLastEvaluatedJavascript());
        assertEquals("quizkeepers://quiz/2", take(activity));
    }

    @Test
    public void back() {
        // The second reply is "\"exit\"" or null, and either one must send the task back.
        for (String result : new String[] {"\"exit\"", null}) {
            MainActivity activity = launch(null).get();
            activity.getOnBackPressedDispatcher().onBackPressed();
            ShadowWebView web = web(activity);
            assertTrue(web.getLastEvaluatedJavascript().contains("__qkBack"));
            // A "handled" reply keeps the task in front.
            web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
            assertFalse(shadowOf(activity).isTaskMovedToBack());
            web.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
            assertTrue(shadowOf(activity).isTaskMovedToBack());
            // The task only moves to the back; the activity is not finished.
            assertFalse(activity.isFinishing());
        }
    }
}
