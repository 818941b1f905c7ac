/*
 * Checks MainActivity's WebView behaviour against a local HTTP server whose content and failures
 * each test sets through serve and the headFails and cutShort sets. A fresh server on a free port
 * starts before every test and points sURL at itself, so the activity launched afterwards loads
 * from it. Tests then call the WebView client directly, as the engine would:
 * shouldInterceptRequest for page resources and shouldOverrideUrlLoading for links. Results are
 * read from the shadow WebView, the external cache directory and the server's log of answered
 * GETs.
 */
package com.pririnor.shenyumo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A whole number of seconds in epoch milliseconds, because Last-Modified in RFC 1123 form
     * carries only seconds; with 1_600_000_000_000 and +60_000 the cache file's time can be
     * compared exactly.
     */
    private static final long SERVER_TIME = 1_600_000_000_000L;

    // What the test's server holds: bytes and Last-Modified time per raw request path, and each GET it answered;
    // paths whose HEAD fails, and paths whose GET breaks off after half the bytes
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> modified = new ConcurrentHashMap<>();
    private final Set<String> headFails = ConcurrentHashMap.newKeySet();
    private final Set<String> cutShort = ConcurrentHashMap.newKeySet();
    /**
     * The server's handler thread writes to these collections while the test thread reads them,
     * hence the concurrent types.
     */
    private final List<String> gets = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = files.get(path);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // && binds tighter than ||, so a 404 with no body answers a path never served, or a
            // HEAD for a path in headFails.
            if (body == null || head && headFails.contains(path)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // modified must hold the path whenever files does; serve fills both, while a
                // direct files.put keeps the earlier time.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(modified.get(path)).atZone(ZoneOffset.UTC)));
                boolean cut = !head && cutShort.contains(path);
                // -1 sends no body for HEAD; 0 switches to chunked transfer, so a cut body cannot
                // be detected through a declared length.
                exchange.sendResponseHeaders(200, head ? -1 : cut ? 0 : body.length);
                if (!head) {
                    gets.add(path);
                    exchange.getResponseBody().write(body, 0, cut ? body.length / 2 : body.length);
                }
                if (cut) {
                    exchange.getResponseBody().flush();
                    // Throwing skips the close below; the server then drops the connection, and
                    // the client sees the body stop after half the bytes.
                    throw new IOException("connection lost mid-download");
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity.sURL = base + "/index.php";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body, long time) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        modified.put(path, time);
    }

    private static MainActivity launch() {
        // setup() runs the activity through create, start and resume, so mWebView and its client
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebViewClient client(MainActivity activity) {
        return Shadows.shadowOf(activity.mWebView).getWebViewClient();
    }

    private static byte[] read(WebResourceResponse response) throws IOException {
        try (InputStream data = response.getData()) {
            return data.readAllBytes();
        }
    }

    @Test
    public void startShowsPageFullScreenAndTimesItsLoad() {
        MainActivity activity = launch();
        WebView webView = activity.mWebView;
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(MainActivity.sURL, Shadows.shadowOf(webView).getLastLoadedUrl());

        // The activity is expected to log the load duration under LJTAG as "useTime: " plus
        // milliseconds; the first such entry is parsed.
        client(activity).onPageFinished(webView, MainActivity.sURL);
        long useTime = ShadowLog.getLogsForTag("LJTAG").stream()
                .filter(log -> log.msg.startsWith("useTime: "))
                .mapToLong(log -> Long.parseLong(log.msg.substring("useTime: ".length())))
                .findFirst().getAsLong();
        assertTrue("useTime " + useTime, useTime >= 0 && useTime < 60_000);

        // Even a string that is no URL is expected to reach loadUrl unchanged.
        MainActivity.sURL = "no url at all";
        assertEquals("no url at all", Shadows.shadowOf(launch().mWebView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenPngFromCacheAndHttpInWebViewOnly() throws IOException {
        serve("/img/link.png", "png bytes", SERVER_TIME);
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        ShadowWebView webView = Shadows.shadowOf(activity.mWebView);

        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, base + "/img/link.png"));
        File cached = new File(activity.getExternalCacheDir(), "img/link.png");
        assertEquals("file://" + cached.getAbsolutePath(), webView.getLastLoadedUrl());
        assertArrayEquals(files.get("/img/link.png"), Files.readAllBytes(cached.toPath()));

        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, base + "/next.php"));
        assertEquals(base + "/next.php", webView.getLastLoadedUrl());

        // A scheme with no handler returns false, and the WebView keeps the page it had.
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, "tel:10086"));
        assertEquals(base + "/next.php", webView.getLastLoadedUrl());
    }

    @Test
    public void payLinkGoesToOutsideApp() {
        MainActivity activity = launch();
        String link = "alipays://platformapi/startApp?appId=20000067";
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.mWebView, link));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The pay link is expected to leave the app as an ACTION_VIEW intent carrying the URL
        // unchanged.
        assertEquals(Uri.parse(link), started.getData());
    }

    @Test
    public void pageResourcesAreCachedAndFetchedAgainWhenNewer() throws IOException {
        serve("/res/logo.png", "old png", SERVER_TIME);
        serve("/res/js/app.js", "var app;", SERVER_TIME);
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        WebView webView = activity.mWebView;
        File cache = activity.getExternalCacheDir();

        WebResourceResponse png = client.shouldInterceptRequest(webView, base + "/res/logo.png");
        // The MIME type follows the file extension: .png gives image/png, .js gives
        // application/javascript.
        assertEquals("image/png", png.getMimeType());
        assertArrayEquals(files.get("/res/logo.png"), read(png));
        assertArrayEquals(files.get("/res/logo.png"), Files.readAllBytes(new File(cache, "res/logo.png").toPath()));
        WebResourceResponse js = client.shouldInterceptRequest(webView, base + "/res/js/app.js");
        assertEquals("application/javascript", js.getMimeType());
        assertArrayEquals(files.get("/res/js/app.js"), read(js));
        assertArrayEquals(files.get("/res/js/app.js"), Files.readAllBytes(new File(cache, "res/js/app.js").toPath()));

        // The bytes change but Last-Modified does not, so the cached copy is still served and the
        // log keeps one GET; HEAD requests are never logged.
        files.put("/res/logo.png", "changed, same time".getBytes(StandardCharsets.UTF_8));
        assertEquals("old png", new String(read(client.shouldInterceptRequest(webView, base + "/res/logo.png")), StandardCharsets.UTF_8));
        assertEquals(1, gets.stream().filter("/res/logo.png"::equals).count());

        // A Last-Modified one minute later triggers a new GET, and the cache file takes the
        // server's time.
        serve("/res/logo.png", "new png", SERVER_TIME + 60_000);
        assertEquals("new png", new String(read(client.shouldInterceptRequest(webView, base + "/res/logo.png")), StandardCharsets.UTF_8));
        assertEquals(SERVER_TIME + 60_000, new File(cache, "res/logo.png").lastModified());
    }

    @Test
    public void failedFetchesNeitherCrashNorLeaveHalfAFileInCache() throws IOException {
        serve("/res/nohead.png", "png without head", SERVER_TIME);
        serve("/res/cut.png", "png cut off halfway", SERVER_TIME);
        headFails.add("/res/nohead.png");
        cutShort.add("/res/cut.png");
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        File cut = new File(activity.getExternalCacheDir(), "res/cut.png");

        // A failing HEAD must not block the resource; its bytes are still fetched and served.
        assertArrayEquals(files.get("/res/nohead.png"), read(client.shouldInterceptRequest(activity.mWebView, base + "/res/nohead.png")));

        // A cut download yields null so the WebView fetches it itself, and no partial file may
        // remain in the cache.
        assertNull(client.shouldInterceptRequest(activity.mWebView, base + "/res/cut.png"));
        assertFalse(cut.exists());
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, base + "/res/cut.png"));
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, base + "/res/cut.png"));
        // With the cut removed, the next request succeeds, so the earlier failures left nothing
        // behind that blocks a retry.
        cutShort.clear();
        assertArrayEquals(files.get("/res/cut.png"), read(client.shouldInterceptRequest(activity.mWebView, base + "/res/cut.png")));
    }

    @Test
    public void otherFilesAndPathsOutsideCacheGoToNetwork() {
        serve("/res/style.css", "body {}", SERVER_TIME);
        serve("/res/../../../outside.png", "outside", SERVER_TIME);
        MainActivity activity = launch();
        WebViewClient client = client(activity);

        // Only some file types are intercepted; a .css request goes to the network without the app
        // fetching it.
        assertNull(client.shouldInterceptRequest(activity.mWebView, base + "/res/style.css"));
        // The dot segments would climb above the cache root, so the app must neither cache nor
        // fetch this path; an empty GET log confirms neither request reached the server.
        assertNull(client.shouldInterceptRequest(activity.mWebView, base + "/res/../../../outside.png"));
        assertTrue(gets.isEmpty());
    }
}
