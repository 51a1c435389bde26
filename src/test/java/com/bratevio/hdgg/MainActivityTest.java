package com.bratevio.hdgg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageView splash;
    private WebView webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        splash = (ImageView) layout.getChildAt(0);
        webView = (WebView) layout.getChildAt(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sdkLog() {
        return ShadowLog.getLogsForTag("BratevioSDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void launchShowsSplashAndLoadsGameBehindIt() {
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("https://.*/KuiHua_index\\.html\\?v=\\d+"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("gamesdk"));
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertTrue(sdkLog().contains("init MainActivity"));
    }

    @Test
    public void storagePermissionIsAskedAgainTwoSecondsAfterDenial() throws InterruptedException {
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        assertArrayEquals(media, first.requestedPermissions);

        long denied = System.currentTimeMillis();
        activity.onRequestPermissionsResult(1, media, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        while (shadowOf(activity).getLastRequestedPermission() == first && System.currentTimeMillis() - denied < 5000) {
            Thread.sleep(50);
            idle();
        }
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertTrue(System.currentTimeMillis() - denied >= 2000);
    }
}
