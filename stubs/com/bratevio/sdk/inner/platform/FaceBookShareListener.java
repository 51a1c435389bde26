/* Stand-in for the game SDK's listener (see com.bratevio.sdk.BratevioSDK). */
package com.bratevio.sdk.inner.platform;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public interface FaceBookShareListener {
    void onSuccess(Sharer.Result result);

    void onCancel();

    void onError(FacebookException error);

    void onFailed(String msg);
}
