/* Stand-in for the game SDK's login result (see BratevioSDK). */
package com.bratevio.sdk.inner.base;

public class LoginResult {
    private final String uid;

    public LoginResult(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
