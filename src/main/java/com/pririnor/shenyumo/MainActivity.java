package com.pririnor.shenyumo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

public class MainActivity extends Activity {
    /**
     * Start URL loaded by onCreate; it is public, static and non-final, so other code can replace
     * it before the activity is created.
     */
    public static String sURL = "http://203.0.113.10:90/index.php";
    /**
     * Set by openUrl just before the first load and read in onPageFinished; navigations through
     * shouldOverrideUrlLoading do not reset it, so their logged time still counts from the first
     * openUrl.
     */
    private long mStartTime;
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Must be assigned before initWebView and openUrl, because both dereference mWebView.
        this.mWebView = findViewById(R.id.web_view);
        initWebView();
        openUrl(sURL);
    }

    private void initWebView() {
        WebSettings settings = this.mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                Log.d("LJTAG", "shouldInterceptRequest: " + url);
                return MainActivity.this.customResourceResponse(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                try {
                    // Payment schemes are handed to the external app
                    if (url.startsWith("alipays://platformapi/startApp?") || url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startapp?")) {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    // For http and https URLs getCacheFileUrl returns non-null, so the helper
                    // loads the URL itself and returns true; other schemes fall through to the
                    // default handling.
                    return MainActivity.this.shouldOverrideUrlLoading(url) || super.shouldOverrideUrlLoading(webView, url);
                } catch (Exception e) {
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Example: openUrl at 1000 ms and page finished at 1850 ms logs 850.
                Log.d("LJTAG", "useTime: " + (System.currentTimeMillis() - MainActivity.this.mStartTime));
            }
        });
    }

    // Serves cacheable resources from the external cache dir, re-downloading when the server copy is newer
    private WebResourceResponse customResourceResponse(String urlString) {
        try {
            URL url = new URL(urlString);
            Log.d("LJTAG", "开始处理Url: " + urlString);
            String fileExtension = getFileExtension(url.getPath());
            Log.d("LJTAG", "文件扩展名: " + fileExtension);
            File file;
            // Example: /static/a.js maps to <cache>/static/a.js. The host is not part of the path,
            // so equal paths from different hosts share one file.
            if (isResourceToBeHandled(urlString) && isInsideCacheDir(new File(getExternalCacheDir(), url.getPath()))) {
                Log.d("LJTAG", "文件夹名: " + url.getPath());
                File folder = createFolderForResource(url.getPath());
                Log.d("LJTAG", "文件夹名: " + folder);
                file = new File(folder, new File(url.getPath()).getName());
                Log.d("LJTAG", file + " --缓存文件路径");
                if (file.exists()) {
                    long lastModified = file.lastModified();
                    // One HEAD request per cache hit. A failure gives -1, and a missing header
                    // gives 0; neither is greater than a real file time, so the cached copy is
                    // kept.
                    long lastModifiedTime = getLastModifiedTime(urlString);
                    if (lastModifiedTime > lastModified) {
                        Log.d("LJTAG", "服务器文件已更新，重新下载并缓存");
                        if (downloadAndSaveResource(url, file)) {
                            Log.d("LJTAG", "资源下载并缓存成功");
                            // Stamping the file with the server time makes the next comparison
                            // equal instead of newer, so no download happens until the server time
                            // moves forward.
                            file.setLastModified(lastModifiedTime);
                        } else {
                            Log.d("LJTAG", "资源下载并缓存失败");
                        }
                    } else {
                        Log.d("LJTAG", "服务器文件未更改，直接使用缓存文件");
                    }
                } else {
                    Log.d("LJTAG", file.getAbsolutePath() + " 文件不存在，开始下载并缓存");
                    if (downloadAndSaveResource(url, file)) {
                        Log.d("LJTAG", "资源下载并缓存成功");
                        long lastModifiedTime = getLastModifiedTime(urlString);
                        // File.setLastModified throws on negative values, so the -1 from a failed
                        // HEAD request is skipped and the file keeps its local write time.
                        if (lastModifiedTime >= 0) {
                            file.setLastModified(lastModifiedTime);
                        }
                    } else {
                        Log.d("LJTAG", "资源下载并缓存失败");
                    }
                }
            } else {
                file = null;
            }
            if (file != null) {
                // If no file exists because the download failed, FileInputStream throws
                // FileNotFoundException, which is caught below and yields null. The MIME type
                // comes from the extension, and the charset is utf-8 for every type, images
                // included.
                return new WebResourceResponse(getContentType(fileExtension), "utf-8", new FileInputStream(file));
            }
        } catch (MalformedURLException e) {
            Log.d("LJTAG", "错误信息：" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private long getLastModifiedTime(String url) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // Any other status, such as 304 or 404, yields -1.
            if (responseCode == 200) {
                return httpURLConnection.getLastModified();
            }
            Log.e("LJTAG", "HTTP request failed with response code: " + responseCode);
            return -1L;
        } catch (MalformedURLException e) {
            Log.e("LJTAG", "Malformed URL: " + e.getMessage());
            return -1L;
        } catch (IOException e) {
            Log.e("LJTAG", "IO error: " + e.getMessage());
            return -1L;
        }
    }

    // Mirrors the directory part of the URL path under the external cache dir
    private File createFolderForResource(String path) {
        // Example: "/img/a/b.png" splits into "", "img", "a", "b.png". The loop skips the last
        // segment, and the empty first segment leaves the folder unchanged, so the result is
        // <cache>/img/a. A failed mkdirs is only logged, and the folder is returned anyway.
        String[] segments = path.split("/");
        File folder = getExternalCacheDir();
        for (int i = 0; i < segments.length - 1; i++) {
            folder = new File(folder, segments[i]);
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    Log.d("LJTAG", "文件夹创建成功: " + folder.getAbsolutePath());
                } else {
                    Log.e("LJTAG", "文件夹创建失败: " + folder.getAbsolutePath());
                }
            } else {
                Log.d("LJTAG", "文件夹已存在: " + folder.getAbsolutePath());
            }
        }
        return folder;
    }

    private String getContentType(String extension) {
        // Anything not listed, including an empty extension, is served as text/html.
        switch (extension.toLowerCase()) {
            case "js":
                return "application/javascript";
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "zip":
                return "application/zip";
            case "json":
                return "application/json";
            default:
                return "text/html";
        }
    }

    private boolean isResourceToBeHandled(String url) {
        try {
            String fileExtension = getFileExtension(new URL(url).getPath());
            // The match is case-sensitive, so "PNG" is not cached here, while getCacheFileUrl
            // compares with equalsIgnoreCase.
            HashSet<String> extensions = new HashSet<>();
            extensions.add("png");
            extensions.add("json");
            extensions.add("jpg");
            extensions.add("js");
            return extensions.contains(fileExtension);
        } catch (MalformedURLException e) {
            Log.d("LJTAG", "错误信息：" + e.getMessage());
            return false;
        }
    }

    private void openUrl(String url) {
        this.mStartTime = System.currentTimeMillis();
        String cacheFileUrl = getCacheFileUrl(url);
        if (cacheFileUrl != null) {
            this.mWebView.loadUrl(cacheFileUrl);
        } else {
            this.mWebView.loadUrl(url);
        }
    }

    private boolean shouldOverrideUrlLoading(String url) {
        String cacheFileUrl = getCacheFileUrl(url);
        if (cacheFileUrl != null) {
            this.mWebView.loadUrl(cacheFileUrl);
            return true;
        }
        return false;
    }

    // Returns a file:// URL for cached png resources, the original URL for other http resources
    private String getCacheFileUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            Log.d("LJTAG", "getCacheFileUrl: " + url);
            // startsWith("http") accepts both http and https.
            if (url.getProtocol().startsWith("http")) {
                String fileExtension = getFileExtension(url.getPath());
                if (fileExtension.equalsIgnoreCase("png")) {
                    File file = new File(getExternalCacheDir(), url.getPath());
                    if (!isInsideCacheDir(file)) {
                        return null;
                    }
                    if (file.exists()) {
                        Log.d("LJTAG", file.getAbsolutePath() + " 文件存在, 直接使用file协议访问");
                        return "file://" + file.getAbsolutePath();
                    }
                    Log.d("LJTAG", file.getAbsolutePath() + " 文件不存在，开始下载并缓存");
                    // Creates the parent directories so that FileOutputStream can create the file.
                    createFolderForResource(url.getPath());
                    if (downloadAndSaveResource(url, file)) {
                        Log.d("LJTAG", "资源下载并缓存成功");
                        return "file://" + file.getAbsolutePath();
                    }
                    Log.d("LJTAG", "资源下载并缓存失败");
                    return null;
                }
                Log.d("LJTAG", url + " 线上资源路径");
                return url.toString();
            }
            return null;
        } catch (MalformedURLException e) {
            Log.d("LJTAG", "错误信息：" + e.getMessage());
            return null;
        }
    }

    private String parseUrlFromText(String text) {
        return text;
    }

    private boolean isInsideCacheDir(File file) {
        File base = getExternalCacheDir();
        if (base == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /x/cache2 from matching base
            // /x/cache, and it rejects the base itself. Example: /x/cache/../other canonicalises
            // to /x/other and gives false. A null cache dir turns caching off.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getFileExtension(String path) {
        // Examples: "/a/b.min.js" gives "js", "/file" gives "", and "/a.b/file" gives "b/file",
        // because the search covers the whole path. Requiring an index above 0 also rejects a dot
        // at the first character.
        int dotIndex = path.lastIndexOf(".");
        return dotIndex > 0 ? path.substring(dotIndex + 1) : "";
    }

    private boolean downloadAndSaveResource(URL url, File file) {
        HttpURLConnection httpURLConnection = null;
        FileOutputStream fileOutputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // For HTTP error statuses such as 404 this throws, which leads to the catch and a
            // false result.
            InputStream inputStream = httpURLConnection.getInputStream();
            // Opening the stream truncates any existing file, so a re-download replaces the old
            // cached copy in place.
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            while (true) {
                // read returns -1 only at the end of the stream; each chunk is at most 4096 bytes.
                int read = inputStream.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    inputStream.close();
                    fileOutputStream.close();
                    httpURLConnection.disconnect();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the connection and its stream, and drops the part of the file that was written
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The delete runs only when the output stream was opened, so an existing cached
                // file survives a failure that happens before the stream is created, such as a
                // connection error.
                file.delete();
            }
            return false;
        }
    }
}
