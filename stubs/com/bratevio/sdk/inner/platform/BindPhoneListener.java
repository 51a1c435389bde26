/* Stand-in for the game SDK's listener (see com.bratevio.sdk.BratevioSDK). */
package com.bratevio.sdk.inner.platform;

public interface BindPhoneListener {
    void onSuccess();

    void onFailed(String msg);
}
