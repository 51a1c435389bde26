/*
 * Stand-in for the game SDK (sign-in and billing), which can't be had here. It keeps guest
 * accounts in memory, binds a phone with a code it logs as the SMS, and takes no payment: every
 * pay answers unpaid. It answers through the listener on the main thread, as the SDK answers
 * after its own screens.
 */
package com.bratevio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bratevio.sdk.inner.base.LoginResult;
import com.bratevio.sdk.inner.base.PayResult;
import com.bratevio.sdk.inner.platform.BindPhoneListener;
import com.bratevio.sdk.inner.platform.FaceBookInviteListener;
import com.bratevio.sdk.inner.platform.FaceBookShareListener;
import com.bratevio.sdk.inner.platform.SendPhoneCodeListener;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.share.Sharer;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BratevioSDK {
    private static final String TAG = "BratevioSDK";
    private static final BratevioSDK INSTANCE = new BratevioSDK();

    private final SecureRandom random = new SecureRandom();
    /** "areaCode phoneNumber" -> the code last sent to that phone */
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Set<String> boundAccounts = new HashSet<>();
    private int lastAccount = 10000;
    private BratevioListener listener;
    private String uid;

    public static BratevioSDK getInstance() {
        return INSTANCE;
    }

    /** Nothing is stored, so each start of the SDK signs a new guest in at its first login. */
    public void wdInital(Activity activity, String appId, String appKey) {
        uid = null;
        Log.d(TAG, "init " + activity.getClass().getSimpleName() + " appId=" + appId);
        post(() -> listener.onInit());
    }

    public void wdSetListener(BratevioListener listener) {
        this.listener = listener;
    }

    public void wdLogin() {
        if (uid == null) {
            uid = String.valueOf(++lastAccount);
        }
        LoginResult result = new LoginResult(uid);
        Log.d(TAG, "login userid=" + uid);
        post(() -> listener.onLoginResult(result));
    }

    public void wdSwichLogin() {
        Log.d(TAG, "logout userid=" + uid);
        uid = null;
        post(() -> listener.onLogout());
        wdLogin();
    }

    public void wdPay(JSONObject order) {
        Log.d(TAG, "pay " + order + ": unpaid");
        post(() -> listener.onPayResult(new PayResult(false)));
    }

    public void wdSubmitExtraData(JSONObject data) {
        Log.d(TAG, "submitExtraData " + data);
        post(() -> listener.onSubmitExtraDataResult());
    }

    public void wdSendPhoneCode(String areaCode, String phoneNumber, SendPhoneCodeListener codeListener) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        String phone = areaCode + " " + phoneNumber;
        sentCodes.put(phone, code);
        Log.d(TAG, "SMS to +" + phone + ": code " + code);
        post(codeListener::onSuccess);
    }

    public void wdBindPhone(String areaCode, String phoneNumber, String code, BindPhoneListener bindListener) {
        String phone = areaCode + " " + phoneNumber;
        if (uid != null && code.equals(sentCodes.get(phone))) {
            sentCodes.remove(phone);
            boundAccounts.add(uid);
            Log.d(TAG, "bound +" + phone + " to userid=" + uid);
            post(bindListener::onSuccess);
        } else {
            post(() -> bindListener.onFailed("wrong code"));
        }
    }

    public boolean wdIsBindPhone() {
        return boundAccounts.contains(uid);
    }

    public void wdShareFaceBook(String url, FaceBookShareListener shareListener) {
        Log.d(TAG, "share " + url);
        post(() -> shareListener.onSuccess(new Sharer.Result(String.valueOf(System.currentTimeMillis()))));
    }

    public void wdInviteFaceBook(String zoneId, String roleId, FaceBookInviteListener inviteListener) {
        Log.d(TAG, "invite zoneId=" + zoneId + " roleId=" + roleId);
        post(() -> inviteListener.onSuccess(new FriendFinderDialog.Result()));
    }

    public void wdUserCenter(Activity activity) {
        show(activity, "User centre", "userid: " + uid + "\nphone: " + (wdIsBindPhone() ? "bound" : "not bound"));
    }

    public void wdService(Activity activity) {
        show(activity, "Customer service", "Leave your question for userid " + uid + "; the reply comes by mail.");
    }

    public void onActivityResume() {
        Log.d(TAG, "onActivityResume");
    }

    public void onActivityPause() {
        Log.d(TAG, "onActivityPause");
    }

    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    private void show(Activity activity, String title, String message) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message).setPositiveButton("OK", null).show());
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
