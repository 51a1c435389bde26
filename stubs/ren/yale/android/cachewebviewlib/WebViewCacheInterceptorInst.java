/*
 * Stand-in for the WebView cache library, which can't be had here: the members the app calls,
 * caching static resources (by extension) in memory. Anything else is left to the WebView.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private static final List<String> STATIC_EXTENSIONS = Arrays.asList("js", "css", "png", "jpg", "jpeg",
            "gif", "webp", "svg", "ico", "mp3", "ogg", "wav", "m4a", "json");

    /** url -> {MIME type, bytes} */
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    /** Nothing to ready: the cache lives in memory and starts empty. */
    public void initAssetsData() {
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        String path = url.split("[?#]")[0];
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (!url.startsWith("http") || !STATIC_EXTENSIONS.contains(extension)) {
            return null;
        }
        Object[] entry = cache.get(url);
        if (entry == null) {
            entry = fetch(url);
            if (entry == null) {
                return null;
            }
            cache.put(url, entry);
        }
        return new WebResourceResponse((String) entry[0], null, new ByteArrayInputStream((byte[]) entry[1]));
    }

    private static Object[] fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String type = connection.getContentType();
                String mime = type == null ? "application/octet-stream" : type.split(";")[0].trim();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                return new Object[]{mime, bytes.toByteArray()};
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
