package com.tordarix.quizkeepers;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.atomic.AtomicReference;

public class MainActivity extends BridgeActivity {

    private static final String SCHEME = "quizkeepers";
    /**
     * Read from the JavaScript interface on a WebView background thread, hence atomic; an empty
     * string means no link is waiting.
     */
    private final AtomicReference<String> pendingUrl = new AtomicReference<>("");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity may be launched by one of our deep links; keep the link from
        // the launching intent so the page can pick it up.
        capture(getIntent());

        // The page pulls the captured link when it wants it; taking it clears it.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String takeLaunchUrl() {
                return pendingUrl.getAndSet("");
            }
        }, "SvsDeepLink");

        // Back asks the page's back handler first; unless the page reports it handled
        // the back, the app moves to the background instead of closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{return window.__qkBack?window.__qkBack():'exit'}catch(e){return 'exit'}})()",
                    result -> {
                        // The result comes back as a JSON-encoded string, e.g.
                        // "\"handled\"", so it is matched with contains, not equality.
                        if (result != null && result.contains("handled")) return;
                        // Passing true backgrounds the task even when this is not its root
                        // activity, so the activity is kept rather than finished.
                        moveTaskToBack(true);
                    }
                );
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new link replaces any earlier one the page has not taken yet.
        if (capture(intent)) {
            // Tell the page that a new deep link is waiting and let it decide.
            getBridge().getWebView().post(() ->
                getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('svsdeeplink'))", null)
            );
        }
    }

    // Captures only quizkeepers:// links, comparing the parsed URI scheme exactly.
    private boolean capture(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        // Calling equals on the constant makes a link with no scheme return false instead of
        // throwing; the match is case-sensitive.
        if (!SCHEME.equals(intent.getData().getScheme())) return false;
        pendingUrl.set(intent.getData().toString());
        return true;
    }
}
