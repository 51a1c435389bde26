/* Stand-in for the game SDK's listener (see BratevioSDK). */
package com.bratevio.sdk;

import com.bratevio.sdk.inner.base.LoginResult;
import com.bratevio.sdk.inner.base.PayResult;

public interface BratevioListener {
    void onLoginResult(LoginResult loginResult);

    void onPayResult(PayResult result);

    void onLogout();

    void onInit();

    void onSubmitExtraDataResult();

    void onResult(int code, String msg);
}
