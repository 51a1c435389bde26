/* Stand-in for the game SDK's listener (see com.bratevio.sdk.BratevioSDK). */
package com.bratevio.sdk.inner.platform;

import com.facebook.FacebookException;
import com.facebook.gamingservices.FriendFinderDialog;

public interface FaceBookInviteListener {
    void onSuccess(FriendFinderDialog.Result result);

    void onCancel();

    void onError(FacebookException error);

    void onFailed(String msg);
}
