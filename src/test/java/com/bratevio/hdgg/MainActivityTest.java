/*
 * Robolectric tests that drive MainActivity end to end. Each test starts from a fully set-up
 * activity and plays the page's side, either by calling the object registered as gamesdk or by
 * calling the WebViewClient's onPageFinished. Answers to the page are read from the last URL
 * loaded into the WebView: a javascript:callFromSDK call whose string argument is decoded as JSON.
 * What reached the SDK is read from its BratevioSDK log lines. SDK answers are posted to the main
 * looper, so each simulated page call is followed by idle(); without it the assertions would see
 * the state from before the answer.
 */
package com.bratevio.hdgg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Role fields without braces, spliced into PAY and REPORT so both carry zone 3 and role r9.
     * The tests then look for these values under the SDK's key names; zoneId, for instance,
     * arrives as serverId.
     */
    private static final String ROLE = "\"zoneId\":\"3\",\"zoneName\":\"S3\",\"roleId\":\"r9\",\"roleName\":\"Hua\",\"roleLevel\":\"12\"";
    private static final String PAY = "{" + ROLE + ",\"amount\":\"6\",\"goodsId\":\"gold60\",\"desc\":\"60 gold\","
            + "\"currencyType\":\"USD\",\"notifyURL\":\"notify\",\"cpOrderNo\":\"o-1\"}";
    private static final String REPORT = "{" + ROLE + ",\"vip\":\"2\",\"extension\":\"x\"}";
    /**
     * Also without braces, so a test can add a code field before closing the object.
     */
    private static final String PHONE = "\"areaCode\":\"86\",\"phoneNumber\":\"13800000000\"";

    /**
     * launch() rebuilds these for every test. offlineLaunchServesTheCacheFirst calls it again,
     * which replaces them with a second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageView splash;
    private WebView webView;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        // Whatever the activity does at launch has therefore happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Depends on the layout order: the content root's first child holds the splash image at
        // index 0 and the WebView at index 1. Reordering the layout breaks every test.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        splash = (ImageView) layout.getChildAt(0);
        webView = (WebView) layout.getChildAt(1);
    }

    /** The object the page calls as gamesdk. */
    private MainActivity.JavaScriptInterface gamesdk() {
        // The shadow keeps the objects given to addJavascriptInterface by name, so this is the
        // instance the page would call.
        return (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("gamesdk");
    }

    private void js(String tag, String value) {
        gamesdk().callFromJS(tag, value);
        idle();
    }

    /** The host's part when the page has loaded. */
    private void pageFinished() {
        // Calls the activity's WebViewClient directly with the last loaded URL, as the WebView
        // would once the page finished loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
    }

    /** The JSON of the last callFromSDK the page got, or null. */
    private JSONObject page() throws JSONException {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Any other last URL, such as the game page itself, means nothing has been sent to the
        // page since the last load.
        if (!url.startsWith("javascript:callFromSDK(")) {
            return null;
        }
        // Cuts off the prefix and the trailing ')', which leaves a quoted string literal.
        // JSONTokener.nextValue unquotes and unescapes it into a String, and that text is then
        // parsed as the object. The activity must therefore pass the JSON as a quoted string; a
        // bare object would fail the cast.
        String literal = url.substring("javascript:callFromSDK(".length(), url.length() - 1);
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    private static void idle() {
        // Runs the tasks now due on the main looper, including answers posted through a Handler.
        // It does not advance the clock, so work scheduled for later stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sdkLog() {
        // All messages logged under the BratevioSDK tag in this test, joined one per line. Tests
        // search this text for substrings or read its last line.
        return ShadowLog.getLogsForTag("BratevioSDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void launchShowsSplashAndLoadsGameBehindIt() {
        int flags = activity.getWindow().getAttributes().flags;
        // Masks the flags so that other window flags cannot affect the check; KEEP_SCREEN_ON and
        // FULLSCREEN must both be set.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, webView.getVisibility());
        // The game page is requested at launch with a numeric v query, e.g.
        // KuiHua_index.html?v=42, while the WebView is still hidden behind the splash.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("https://.*/KuiHua_index\\.html\\?v=\\d+"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // With a network present the cache mode stays LOAD_DEFAULT;
        // offlineLaunchServesTheCacheFirst checks the offline case.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("gamesdk"));
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertTrue(sdkLog().contains("init MainActivity"));
    }

    @Test
    public void storagePermissionIsAskedAgainTwoSecondsAfterDenial() throws InterruptedException {
        // The request made at launch. The loop below waits for a newer request object to replace
        // it.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        assertArrayEquals(media, first.requestedPermissions);

        long denied = System.currentTimeMillis();
        // Only the first permission is denied; the other two results are 0, which is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, media, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        // Polls in real time for up to 5000 ms, idling the main looper every 50 ms so that a task
        // posted from elsewhere can run. When the loop ends, either a new request has replaced
        // first or the time ran out. The assertions separate the two and require at least 2000 ms
        // between the denial and the new request.
        while (shadowOf(activity).getLastRequestedPermission() == first && System.currentTimeMillis() - denied < 5000) {
            Thread.sleep(50);
            idle();
        }
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertTrue(System.currentTimeMillis() - denied >= 2000);
    }

    @Test
    public void offlineLaunchServesTheCacheFirst() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With a null active network, a check such as InternetUtil.isNetworkConnected returns
        // false. launch() then builds a fresh activity under that state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void loginReachesThePageOnceItFinishes() throws JSONException {
        // Until the page reports that it has finished, the last URL is still the game page, so
        // page() is null.
        assertNull(page());
        pageFinished();
        JSONObject logined = page();
        assertEquals("Logined", logined.getString("callTag"));
        assertTrue(sdkLog().contains("login userid=" + logined.getString("userid")));
        // Each SDK start hands out a new guest id, so no phone is bound to it yet.
        assertEquals("0", logined.getString("isBind"));
        assertEquals("1", logined.getString("kfBtn"));
        assertEquals("1", logined.getString("zhBtn"));
        // The WebView replaces the splash only once the login answer has reached the page.
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void payHandsRenamedOrderToSdkWhichAnswersUnpaid() {
        js("Pay", PAY);
        String pay = sdkLog();
        // The page's keys reach the SDK renamed: zoneId becomes serverId, zoneName serverName,
        // amount price, goodsId productId, desc productName and cpOrderNo extension. Each entry is
        // matched together with its surrounding quotes, so a value cannot match under the wrong
        // key.
        for (String field : new String[]{"serverId\":\"3", "serverName\":\"S3", "roleId\":\"r9", "roleName\":\"Hua",
                "roleLevel\":\"12", "price\":\"6", "productId\":\"gold60", "productName\":\"60 gold",
                "currencyType\":\"USD", "notifyURL\":\"notify", "extension\":\"o-1"}) {
            assertTrue(field, pay.contains("\"" + field + "\""));
        }
        // Every payment is logged with its order followed by ": unpaid", so the order object must
        // be the whole logged JSON.
        assertTrue(pay.contains("}: unpaid"));
    }

    @Test
    public void roleReportsSubmitTheirTypes() {
        String[] tags = {"ReportLogin", "ReportCreate", "enterServer", "levelup"};
        // The tag at index type - 1 must submit that type: ReportLogin 1, ReportCreate 2,
        // enterServer 3, levelup 4.
        for (int type = 1; type <= 4; type++) {
            js(tags[type - 1], REPORT);
            String[] lines = sdkLog().split("\n");
            // Only the newest log line is checked, the submitExtraData record of this call. vip 2
            // must arrive as payLevel, and customUrl is sent empty.
            String submitted = lines[lines.length - 1];
            assertTrue(submitted, submitted.contains("\"type\":\"" + type + "\"") && submitted.contains("\"payLevel\":\"2\"")
                    && submitted.contains("\"customUrl\":\"\"") && submitted.contains("\"serverId\":\"3\""));
        }
    }

    @Test
    public void pageCallsWithUnknownTagOrMissingKeyDoNothing() throws JSONException {
        // Every call below is an unknown tag, a known tag missing a needed key (cpOrderNo, vip,
        // phone fields, zoneId/roleId) or input that is not JSON. None of them may log to the SDK,
        // answer the page or open a dialog.
        String before = sdkLog();
        js("nothing", "{}");
        js("Pay", PAY.replace("\"cpOrderNo\"", "\"orderNo\""));
        js("levelup", REPORT.replace("\"vip\"", "\"vip_level\""));
        js("invite", "{}");
        js("share", "not json");
        js("BindPhone", "{}");
        js("getBindPhone", "{}");
        js("fbinvite", "x");
        assertEquals(before, sdkLog());
        assertNull(page());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void userCentreAndServiceShowTheSdkScreens() throws JSONException {
        // Login must reach the page first so that its userid can be compared with the one the user
        // centre shows.
        pageFinished();
        js("yh", "");
        // yh opens the user centre dialog, whose message begins with the signed-in userid.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("userid: " + page().getString("userid")));
        js("kf", "");
        AlertDialog service = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(service.isShowing());
        assertEquals("Customer service", shadowOf(service).getTitle().toString());
    }

    @Test
    public void facebookPageInviteAndShare() throws JSONException {
        js("fbinvite", "{}");
        // Robolectric records the started intent instead of launching anything, so the Facebook
        // page shows up here as an ACTION_VIEW intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://www.facebook.com/"));

        js("invite", "{\"zoneId\":\"3\",\"roleId\":\"r9\"}");
        assertTrue(sdkLog().contains("invite zoneId=3 roleId=r9"));

        js("share", "{\"key\":\"daily\"}");
        // The share success is answered to the page with callTag share, echoing back the key it
        // was given.
        assertEquals("share", page().getString("callTag"));
        assertEquals("daily", page().getString("key"));
    }

    @Test
    public void smsCodeBindsThePhoneAndLaterLoginsSayBound() throws JSONException {
        pageFinished();
        js("BindPhone", "{" + PHONE + "}");
        // The code appears only in the SDK's log, as six zero-padded digits, so the test captures
        // it from there.
        Matcher sms = Pattern.compile("SMS to \\+86 13800000000: code (\\d+)").matcher(sdkLog());
        assertTrue(sms.find());

        // After a wrong code, the last answer is still the Logined from pageFinished, so the
        // failure is not sent to the page.
        js("getBindPhone", "{" + PHONE + ",\"code\":\"wrong\"}");
        assertEquals("Logined", page().getString("callTag"));

        // The right code binds the phone and the page gets BindPhone with zhiyou_moble_bind "1";
        // the next login then reports isBind "1".
        js("getBindPhone", "{" + PHONE + ",\"code\":\"" + sms.group(1) + "\"}");
        assertEquals("BindPhone", page().getString("callTag"));
        assertEquals("1", page().getString("zhiyou_moble_bind"));

        pageFinished();
        assertEquals("1", page().getString("isBind"));
    }

    @Test
    public void logoutReloadsThePageForTheNextAccount() throws JSONException {
        pageFinished();
        String first = page().getString("userid");

        // Called without idle(): the reload of the game URL must happen within the call itself,
        // before any posted SDK answer runs.
        gamesdk().callFromJS("Logout", "");
        String reload = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reload.matches("https://.*/KuiHua_index\\.html\\?v=\\d+"));
        idle();
        pageFinished();
        assertEquals("Logined", page().getString("callTag"));
        // Switching accounts clears the SDK's user, so the next login hands out a new guest id.
        assertNotEquals(first, page().getString("userid"));
    }

    @Test
    public void envirParamGivesDeviceInfo() throws JSONException {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes is 4 GiB; the page must receive totalMem as the string memery.
        memory.totalMem = 4294967296L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Read the same way as DisplayCutoutDemo.getStatusBarHeight; iswk must carry this value.
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));

        js("getEnvirParam", "{}");
        JSONObject envir = page();
        assertEquals("getEnvirParam", envir.getString("callTag"));
        assertEquals("4294967296", envir.getString("memery"));
        // The remaining fields are asserted as fixed values: isIos and isMic "0", offset "4".
        assertEquals("0", envir.getString("isIos"));
        assertEquals("0", envir.getString("isMic"));
        assertEquals(String.valueOf(statusBar), envir.getString("iswk"));
        assertEquals("4", envir.getString("offset"));
    }

    @Test
    public void backAsksAndCancelKeepsTheGame() {
        // Back does not leave at once; it opens a confirmation dialog.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // The negative button must close the dialog without finishing the activity.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheSdkHooks() {
        controller.pause().resume();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // The leading (?s).* absorbs the lines from launch, so only the order at the end is fixed:
        // pause, resume, result, pause, destroy. Stop must log nothing between the last pause and
        // destroy, and resultCode -1 is Activity.RESULT_OK.
        assertTrue(sdkLog().matches("(?s).*onActivityPause\nonActivityResume\nonActivityResult requestCode=7 resultCode=-1\nonActivityPause\nonActivityDestroy"));
    }
}
