/*
 * Runs an HTML5 game inside a full-screen WebView and bridges it to a native game SDK for login,
 * payment, data reporting, sharing and phone binding. The page calls `gamesdk.callFromJS(tag,
 * json)`, which dispatches by tag to handlers that reshape the JSON and call the SDK. Results go
 * back to the page through `callJS`, which evaluates `callFromSDK` with a JSON string. Login
 * depends on three shared flags: SDK initialization and page loading may finish in either order,
 * and whichever comes second calls `login`. A login result that arrives before the page is ready
 * is held in `result` and replayed when the page finishes.
 */
package com.bratevio.hdgg;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.share.Sharer;
import com.bratevio.sdk.BratevioListener;
import com.bratevio.sdk.BratevioSDK;
import com.bratevio.sdk.inner.base.LoginResult;
import com.bratevio.sdk.inner.base.PayResult;
import com.bratevio.sdk.inner.platform.BindPhoneListener;
import com.bratevio.sdk.inner.platform.FaceBookInviteListener;
import com.bratevio.sdk.inner.platform.FaceBookShareListener;
import com.bratevio.sdk.inner.platform.SendPhoneCodeListener;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * Holds the layout, the splash image and the WebView, and keeps the login handshake state that SDK
 * callbacks and WebView callbacks both read and write.
 */
public class MainActivity extends Activity {
    /**
     * One SDK singleton serves every handler, listener and lifecycle forward below.
     */
    private final BratevioSDK sdk = BratevioSDK.getInstance();
    //sdk相关
    //mAppId,mAppKey因接入不同游戏而变化
    private String mAppId = "YOUR_APP_ID";
    /**
     * Both values are handed to `wdInital` in `onCreate`.
     */
    private String mAppKey = "YOUR_APP_KEY";

    //页面相关
    private LinearLayout layout;
    private ImageView mBgView;
    private WebView mWebView;
    /**
     * Set only by the SDK's `onLoginResult`; `sendLoginDataToJs` drops a result while this is
     * false, and `logout` clears it.
     */
    private Boolean logined = false;
    /**
     * Set by the first `onPageFinished` and never reset, so pages reloaded after logout count as
     * finished as soon as they load.
     */
    private Boolean pageFinished = false;
    /**
     * Set by the SDK's `onInit` and cleared by `logout`; `onPageFinished` calls `login` only while
     * this is true.
     */
    private Boolean isInit = false;
    /**
     * A login result that arrived before the page finished loading, replayed by `onPageFinished`;
     * `logout` sets it back to null.
     */
    public LoginResult result;
    /**
     * Sent to the page as the string "offset" by `getEnvirParam`.
     */
    private int offset = 4;//刘海屏偏移量
    private Boolean iswkp = true;//是否开启刘海屏适配
    /**
     * Filled only on the API 28+ branch of `onCreate` when `iswkp` is true; otherwise it stays 0
     * and the page receives "iswk" as "0".
     */
    private int wk = 0;//刘海屏高度
    private String tag = "mxz_zqH5";
    /**
     * Every load appends "?v=" and the current time in milliseconds, so each load asks for a
     * different URL.
     */
    private String url = "https://cdn.game.example/zqH5web/app/KuiHua_index.html";

    private String cdn = "https://cdn.game.example/zqH5web";
    /**
     * Joined as `cdn + "/" + cache` for the WebView database path in `initViewCache`, and checked
     * again in `clearCache`.
     */
    private String cache = "mxz_cache";//缓存地址


    //type,针对不同的数据上报,生成不同的上报json
    public String TYPE_LOGIN = "1";//角色登陆
    /**
     * `callFromJS` maps the page tags ReportLogin, ReportCreate, enterServer and levelup to these
     * codes, and `reportData` sends the code as "type".
     */
    public String TYPE_CREATE_ROLE = "2";//创建角色
    public String TYPE_ENTER_GAME = "3";//进入游戏
    public String TYPE_LEVEL_UP = "4";//角色升级


    public CallbackManager callbackManager;
    public boolean isFb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any WebView exists, so the deletions cannot collide with an open WebView
        // database.
        clearCache();//清除缓存
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // `requestWindowFeature` has to come before `setContentView`; Android throws if a window
        // feature is requested after content is set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup.LayoutParams layoutParam;
        layout = new LinearLayout(getApplicationContext());
        // On API 28+ the cutout helper switches to full screen before the content is set, then
        // inspects the view, and the status bar height it reports is kept in `wk` for the page.
        if (iswkp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {  //是否支持刘海屏适配
            DisplayCutoutDemo mDCD = new DisplayCutoutDemo(this);
            mDCD.openFullScreenModel();//设为全屏
            this.setContentView(layout);
            mDCD.controlView();//侦测是否全面屏，并反馈
            wk = mDCD.getStatusBarHeight(getApplicationContext());
        } else {
            // Without cutout handling, the layout simply fills the window, and the splash and
            // WebView are later added to it.
            layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            this.setContentView(layout, layoutParam);
        }

        // The permission request is not awaited; SDK setup and the page load continue while the
        // dialog is shown.
        getPermissionsResult();


        // The listener is registered before `wdInital`, so the SDK's `onInit` and later login
        // callbacks have somewhere to land.
        initNotifiers();
        sdk.wdInital(this, mAppId, mAppKey);//初始化sdk
        initView();
    }

    /**
     * On API 33+ all three media permissions are requested together if any one is missing; on
     * older versions only `WRITE_EXTERNAL_STORAGE` is requested. Both use request code 1, and the
     * work is posted to the UI thread because the retry below calls this from a timer thread.
     */
    private void getPermissionsResult() {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    Manifest.permission.READ_MEDIA_AUDIO
                            },
                            1);
                }
            } else {
                // 检查是否有存储权限
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 请求存储权限
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            1
                    );
                }
            }
        });
    }

    /**
     * The request code is not checked, and only the first grant result is looked at. An empty
     * array (for example a cancelled request) or a denied first permission triggers another
     * request 2 seconds later, and this repeats for as long as the user keeps denying.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //如果权限申请失败
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // A new `Timer` is created for each failure; cancelling it inside `run` ends that
            // timer's thread after its single task.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getPermissionsResult();
                    timer.cancel(); // 取消计时器，结束其线程
                }
            };
            timer.schedule(task, 2000); // 2000毫秒（2秒）后执行任务
        }
    }

    private void initNotifiers() {

        // These callbacks feed the login handshake; pay, logout and extra-data callbacks only log
        // or do nothing, so the page gets no reply for them.
        sdk.wdSetListener(new BratevioListener() {
            @Override
            public void onLoginResult(LoginResult loginResult) {
                // Must be set before the call, because `sendLoginDataToJs` returns at once while
                // `logined` is false.
                logined = true;
                sendLoginDataToJs(loginResult);
            }

            @Override
            public void onPayResult(PayResult result) {

            }

            @Override
            public void onLogout() {
                Log.d(tag, "onLogout:success");
            }

            @Override
            public void onInit() {
                // If the page is already loaded, log in now; otherwise the `isInit` flag set next
                // lets `onPageFinished` start the login later.
                if (pageFinished) {
                    login();
                }
                isInit = true;
            }

            @Override
            public void onSubmitExtraDataResult() {

            }

            @Override
            public void onResult(int i, String s) {
                Log.d(tag, "sdkresult:" + i + " msg=" + s);
            }
        });
    }

    /**
     * JavaScript must be on for both the page and the `gamesdk` bridge; zoom is fully disabled so
     * the game canvas keeps its size.
     */
    public void initViewCache() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // 提高渲染的优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 不启用内置缩放控件
        webSettings.setBuiltInZoomControls(false);
        // 是否隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        // 不支持缩放
        webSettings.setSupportZoom(false);

        // 支持file文件协议
        webSettings.setAllowFileAccess(true);

        // 不允许file URL中的js访问其他file URL
        webSettings.setAllowFileAccessFromFileURLs(false);

        // 不允许file URL中的js读取任意源
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // 允许访问content URL
        webSettings.setAllowContentAccess(true);

        //webcache缓存
        if (InternetUtil.isNetworkConnected(this.getApplicationContext())) {
            // When online, the WebView follows normal HTTP caching.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // When offline, cached resources are used even if stale, and the network is tried only
            // for misses.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        //开启 DOM storage API 功能,缓存相关
        webSettings.setDomStorageEnabled(true);
        //开启 database storage 功能
        webSettings.setDatabaseEnabled(true);
        // Uses the same `cdn + "/" + cache` string that `clearCache` checks at startup.
        webSettings.setDatabasePath(cdn + "/" + cache);
    }

    /**
     * The splash and the WebView both fill the layout, but only one is visible at a time: the
     * WebView starts `GONE`, and the page callbacks in `initHtml` swap the two.
     */
    private void initView() {
        mBgView = new ImageView(this.getApplicationContext());
        ViewGroup.LayoutParams bgLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(mBgView, bgLayoutParam);
        mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBgView.setImageResource(R.drawable.splash);
        mBgView.setVisibility(View.VISIBLE);

        // Created with the application context rather than the activity.
        mWebView = new WebView(this.getApplicationContext());
        initViewCache();


        // The page reaches the bridge as `window.gamesdk.callFromJS(tag, value)`.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "gamesdk");

        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setVisibility(View.GONE);
        layout.addView(mWebView, webViewLayoutParams);

        // The argument is not used by `initHtml`; this call starts the first page load.
        initHtml("1");

    }

    private void initHtml(String version) {
        // One timestamp is taken here, so the logged URL and both load calls below use the same
        // "?v=" value.
        Long currentTimeMillis = new Date().getTime();
        mWebView.loadUrl(url + "?v=" + currentTimeMillis);
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(tag, "onPageStarted:" + url);
                // Every page start, including the reload after logout, brings the splash back and
                // hides the WebView until loading finishes.
                mBgView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // If the SDK has already initialized, a new login starts. Otherwise, a login
                // result that came in before the page was ready is replayed. When the SDK
                // initializes after this point, `onInit` starts the login instead.
                pageFinished = true;
                mBgView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                Log.d(tag, "页面加载完成");
                if (isInit) {
                    login();
                } else if (logined && result != null) {
                    sendLoginDataToJs(result);
                }
            }

            /**
             * 请求交由 WebViewCacheInterceptor 进行缓存拦截
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Both overloads hand every request to the cache interceptor; if
                // `shouldInterceptRequest` returns null, the WebView fetches the resource itself.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }
        });
        Log.d(tag, "游戏地址=" + url + "?v=" + currentTimeMillis);
        // Asset data is prepared before the interceptor performs its load of the timestamped URL.
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
        WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, url + "?v=" + currentTimeMillis);
    }

    /**
     * The outcome arrives asynchronously in the listener's `onLoginResult`.
     */
    private void login() {
        sdk.wdLogin();
    }


    /**
     * Posted to the UI thread because it is reached from the JavaScript bridge, which Android
     * calls on a background thread, and WebView calls must run on the UI thread.
     */
    private void logout() {
        runOnUiThread(new Runnable() {
            public void run() {
                sdk.wdSwichLogin();
                // With `isInit` and `logined` false and `result` null, the reload's
                // `onPageFinished` neither calls `login` nor replays the previous account's
                // result.
                isInit = false;
                logined = false;
                result = null;
                Long currentTimeMillis = new Date().getTime();
                mWebView.loadUrl(url + "?v=" + currentTimeMillis);
            }
        });

    }

    /**
     * Back never closes the activity directly; it always goes through the confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            exitGame();
        } catch (Exception ex) {
            ex.printStackTrace();
            exitGame();
        }
    }

    private void exitGame() {
        Log.d(tag, "退出:exitGame");
        new AlertDialog.Builder(this)
                .setTitle("溫馨提示：")
                .setMessage("您是否確認退出遊戲?")
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process at once, without going through `finish()` or
                        // `onDestroy`.
                        System.exit(0);
                    }
                }).setNegativeButton("取消", null).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the SDK, which needs it for the login, share and
        // invite screens it launches.
        sdk.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        // The SDK is notified before the framework's `onResume`; the pause and destroy forwards
        // below follow the same order.
        sdk.onActivityResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        sdk.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sdk.onActivityDestroy();
        super.onDestroy();
    }

    /**
     * Handles calls from page script on the WebView's bridge thread; an unknown tag is ignored,
     * and no reply is sent unless a handler calls `callJS`.
     */
    final class JavaScriptInterface {

        @JavascriptInterface
        public void callFromJS(String tag, String value) {
            // `MainActivity.this.tag` is used because the `tag` parameter shadows the log tag
            // field.
            Log.d(MainActivity.this.tag, "callFromJS:" + tag + " " + value);
            switch (tag) {
                case "Pay":
                    pay(value);
                    break;
                case "ReportLogin":
                    reportData(TYPE_LOGIN, value);
                    break;
                case "ReportCreate":
                    reportData(TYPE_CREATE_ROLE, value);
                    break;
                case "enterServer":
                    reportData(TYPE_ENTER_GAME, value);
                    break;
                case "levelup":
                    reportData(TYPE_LEVEL_UP, value);
                    break;
                case "yh": //用户中心
                    userCenter();
                    break;
                case "kf": //客户服务
                    kfCenter();
                    break;
                case "fbinvite":
                    fbinvite(value);
                    break;
                case "invite":
                    invite(value);
                    break;
                case "share":
                    share(value);
                    break;
                case "getBindPhone":
                    // The page tag "getBindPhone" leads to the binding call with a verification
                    // code, while "BindPhone" leads to the code-sending call; the method names are
                    // swapped relative to the tags.
                    onBindPhone(value);
                    break;
                case "BindPhone":
                    getBindPhone(value);
                    break;
                case "Logout":
                    logout();
                    break;
                case "getEnvirParam":
                    getEnvirParam(value);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * 支付
     */
    public void pay(String value) {
        // Renames the page's keys to the SDK's: `zoneId`→`serverId`, `amount`→`price`,
        // `goodsId`→`productId`, `desc`→`productName`, `cpOrderNo`→`extension`. Every key is read
        // with `getString`, so one missing key throws `JSONException` and no payment starts.
        final JSONObject mPayParam = new JSONObject();
        JSONObject object;
        try {
            object = new JSONObject(value);

            mPayParam.put("serverId", object.getString("zoneId"));
            mPayParam.put("serverName", object.getString("zoneName"));
            mPayParam.put("roleId", object.getString("roleId"));
            mPayParam.put("roleName", object.getString("roleName"));
            mPayParam.put("roleLevel", object.getString("roleLevel"));
            mPayParam.put("price", object.getString("amount"));
            mPayParam.put("productId", object.getString("goodsId"));//商品ID
            mPayParam.put("productName", object.getString("desc"));//商品描述
            mPayParam.put("currencyType", object.getString("currencyType"));//商品货币单位
            mPayParam.put("notifyURL", object.getString("notifyURL"));
            mPayParam.put("extension", object.getString("cpOrderNo"));
            // Payment UI is launched from the UI thread, not from the bridge thread this method
            // runs on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdk.wdPay(mPayParam);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * 数据上报
     */
    public void reportData(String type, String value) {
        // The same key renaming as `pay`, plus `vip`→`payLevel`; `customUrl` is always sent empty.
        // Unlike `pay`, the SDK is called directly on the bridge thread.
        JSONObject object;
        final JSONObject mReportParam = new JSONObject();
        try {
            object = new JSONObject(value);
            mReportParam.put("type", type);
            mReportParam.put("serverId", object.getString("zoneId"));
            mReportParam.put("serverName", object.getString("zoneName"));
            mReportParam.put("roleId", object.getString("roleId"));
            mReportParam.put("roleName", object.getString("roleName"));
            mReportParam.put("roleLevel", object.getString("roleLevel"));
            mReportParam.put("payLevel", object.getString("vip"));
            mReportParam.put("extension", object.getString("extension"));
            mReportParam.put("customUrl", "");
            sdk.wdSubmitExtraData(mReportParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fb::邀请好友
     */
    public void invite(String value) {
        // As in pay and reportData, malformed JSON or a missing key is only logged. The same holds
        // for share, getBindPhone, onBindPhone and fbinvite.
        JSONObject object;
        try {
            object = new JSONObject(value);
            // All four listener callbacks are empty, so the page never learns whether the invite
            // succeeded.
            sdk.wdInviteFaceBook(object.getString("zoneId"), object.getString("roleId"), new FaceBookInviteListener() {
                @Override
                public void onCancel() {
                    //  取消
                }

                @Override
                public void onError(FacebookException error) {
                    //  出错
                }

                @Override
                public void onSuccess(FriendFinderDialog.Result result) {
                    //  邀请成功
                }

                @Override
                public void onFailed(String msg) {
                    //  邀请失败
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fb::分享
     */
    public void share(String value) {
        JSONObject object;
        try {
            object = new JSONObject(value);
            // The page's key is captured here and returned unchanged in the "share" reply, so the
            // page can match the reply to its request; the shared link is fixed and does not
            // depend on `value`.
            String sharekey = object.getString("key");
            sdk.wdShareFaceBook("https://www.game.example/", new FaceBookShareListener() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Map<String, String> param = new HashMap<>();
                    param.put("key", sharekey);//值为传入的key
                    // The reply is sent only on success; cancel, error and failure are only
                    // logged.
                    callJS("share", param);
                    Log.d(tag, "分享成功");
                }

                @Override
                public void onCancel() {
                    Log.d(tag, "分享取消");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(tag, "分享出错：" + error.toString());
                }

                @Override
                public void onFailed(String msg) {
                    Log.d(tag, "分享失败：" + msg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取短信验证码
     */
    public void getBindPhone(String value) {
        JSONObject object;
        try {
            object = new JSONObject(value);
            // Success and failure are both silent, so the page sends the code and gets no
            // confirmation back.
            sdk.wdSendPhoneCode(object.getString("areaCode"), object.getString("phoneNumber"), new SendPhoneCodeListener() {
                @Override
                public void onSuccess() {
                    //获取成功
                }

                @Override
                public void onFailed(String msg) {
                    //获取失败
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定手机
     */
    public void onBindPhone(String value) {
        JSONObject object;
        try {
            object = new JSONObject(value);
            // Only success replies to the page, as tag "BindPhone" with "zhiyou_moble_bind" set to
            // "1"; a failure gets no reply.
            sdk.wdBindPhone(object.getString("areaCode"), object.getString("phoneNumber"), object.getString("code"), new BindPhoneListener() {
                @Override
                public void onSuccess() {
                    Map<String, String> param = new HashMap<>();
                    param.put("zhiyou_moble_bind", "1");
                    callJS("BindPhone", param);
                }

                @Override
                public void onFailed(String msg) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 个人中心
     */
    public void userCenter() {
        // Both centers are shown by the SDK over this activity.
        sdk.wdUserCenter(this);
    }

    /**
     * 客服中心
     */
    public void kfCenter() {
        sdk.wdService(this);
    }

    /**
     * FB邀请
     */
    public void fbinvite(String value) {
        JSONObject object;
        try {
            // The parsed object is never read; parsing only decides whether the fixed page opens,
            // so malformed JSON means nothing happens.
            object = new JSONObject(value);
            runOnUiThread(new Runnable() {
                public void run() {
                    Uri uri = Uri.parse("https://www.facebook.com/example.game");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录数据
     */
    private void sendLoginDataToJs(LoginResult result) {
        // Has three outcomes. Without an SDK login it does nothing. Before the page is ready it
        // stores the result for `onPageFinished`. Otherwise it sends "Logined" to the page, or
        // offers a new login if the result is null.
        if (!logined) {//无sdk信息，不处理
            return;
        }
        if (!pageFinished) {//页面未加载完成，先保存结果
            this.result = result;
            return;
        }
        // Asked before the null check, and sent as "isBind": "1" when bound, "0" otherwise; the
        // other flags are fixed strings.
        boolean phone = sdk.wdIsBindPhone();//获取手机绑定信息
        if (result != null) {
            this.result = result;
            Map<String, String> param = new HashMap<>();
            param.put("userid", result.getUid());
            param.put("kfBtn", "1");
            param.put("zhBtn", "1");
            param.put("isIos", "0");
            param.put("isBind", phone ? "1" : "0");
            param.put("istest", "1");
            Log.d(tag + "::userid==", String.valueOf(result.getUid()));
            param.put("sdkversion", "1");
            callJS("Logined", param);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("溫馨提示：")
                    .setMessage("獲取帳號异常，是否重新登陸?")
                    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            login();
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }

    /**
     * 回调html
     */
    private void callJS(String callTag, Map<String, String> param) {
        // Adds "callTag" to the caller's map itself, so the page sees its reply tag among the
        // other keys.
        if (param == null) {
            param = new HashMap<>();
        }
        param.put("callTag", callTag);
        // For example, tag "share" with key "k1" produces `{"callTag":"share","key":"k1"}` (key
        // order depends on the `HashMap`). `quote` turns this into a JavaScript string literal, so
        // `callFromSDK` receives a string it must parse itself.
        final String value = new JSONObject(param).toString();
        Log.d(callTag, "callJS  tag=" + callTag + "  value=" + value);
        // Posted because callers such as `getEnvirParam` run on the bridge thread, while `loadUrl`
        // must run on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // 以转义后的字符串字面量传入，避免引号破坏脚本
                mWebView.loadUrl("javascript:callFromSDK(" + JSONObject.quote(value) + ")");
            }
        });
    }

    /**
     * 获取手机内存等配置
     */
    private void getEnvirParam(String value) {
        // The argument is ignored; the reply carries total device memory, fixed iOS and microphone
        // flags, the cutout height `wk` and `offset`, all as strings.
        try {
            Map<String, String> param = new HashMap<>();
            param.put("memery", getSystemTotalMemorySize());
            param.put("isIos", "0");
            param.put("isMic", "0");
            param.put("iswk", wk + "");
            param.put("offset", offset + "");
            callJS("getEnvirParam", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取手机运行内存
    private String getSystemTotalMemorySize() {
        //获得ActivityManager服务的对象
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        //获得MemoryInfo对象
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        //获得系统内存信息，保存在MemoryInfo对象上
        mActivityManager.getMemoryInfo(memoryInfo);
        // `totalMem` is in bytes, so the page receives a decimal byte count.
        return String.valueOf(memoryInfo.totalMem);
    }

    /* 清除缓存 */
    private void clearCache() {
        // Deletes two of the app's own databases by name; a database that does not exist is simply
        // skipped by `deleteDatabase`.
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // `deleteFile` takes only the last path segment ("mxz_cache" or "webviewCache") and
        // removes a file of that name from the app's private files directory. Each deletion runs
        // only when `exists()` reports the full path as present.
        File cacheDir = new File(cdn + "/" + cache);
        File webviewCache = new File(cdn + "/" + "webviewCache");
        if (webviewCache.exists()) {
            deleteFile(webviewCache.getName());
        }
        if (cacheDir.exists()) {
            deleteFile(cacheDir.getName());
        }
    }
}
