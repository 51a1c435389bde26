/* Stand-in for the game SDK's payment result (see BratevioSDK). */
package com.bratevio.sdk.inner.base;

public class PayResult {
    public final boolean paid;

    public PayResult(boolean paid) {
        this.paid = paid;
    }
}
