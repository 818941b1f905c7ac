/*
 * Drives MainActivity under Robolectric as a console harness: it points the start URL at a page,
 * builds the activity, then passes each URL from requests to the WebView client's resource
 * interception and each URL from links to its link handling, printing what came back. The shadow
 * WebView's last loaded URL is the state read after every step, and the closing onPageFinished
 * call acts as the engine finishing the page.
 */
package com.pririnor.shenyumo;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

/**
 * The app's start here, not a test: Robolectric hosts MainActivity, and this class plays the WebView
 * engine's part. Surefire's default pattern leaves it out; run it with {@code mvn test -Dtest=Launch}.
 * System properties: {@code url} (the page), {@code requests} and {@code links} (space-separated URLs).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Assigned before the activity is built, because setup() runs creation, and the page
        // loaded there is whatever sURL holds at that moment.
        MainActivity.sURL = System.getProperty("url", "http://127.0.0.1:8090/index.php");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.mWebView;
        ShadowWebView shadow = Shadows.shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        System.out.println("loaded: " + shadow.getLastLoadedUrl());

        for (String url : urls("requests")) {
            // A null response tells the WebView to fetch the resource itself, so only non-null
            // responses carry bytes to count.
            WebResourceResponse response = client.shouldInterceptRequest(webView, url);
            if (response == null) {
                System.out.println("request " + url + " -> null: goes to the network");
                continue;
            }
            try (InputStream data = response.getData()) {
                System.out.println("request " + url + " -> " + response.getMimeType() + ", " + data.readAllBytes().length + " bytes");
            }
        }
        for (String url : urls("links")) {
            boolean handled = client.shouldOverrideUrlLoading(webView, url);
            // getNextStartedActivity removes the intent it returns, so each link reports only the
            // activity it started itself.
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("link " + url + " -> handled: " + handled
                    + ", started: " + (started == null ? "none" : started.getAction() + " " + started.getData())
                    + ", WebView loaded: " + shadow.getLastLoadedUrl());
        }
        client.onPageFinished(webView, shadow.getLastLoadedUrl());
    }

    private static String[] urls(String property) {
        String value = System.getProperty(property, "").trim();
        // A missing or blank property gives an empty array, not a single blank entry that would be
        // sent on as a URL.
        return value.isEmpty() ? new String[0] : value.split("\\s+");
    }
}
