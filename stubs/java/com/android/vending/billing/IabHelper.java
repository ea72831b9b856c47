/*
 * Stand-in for Google Play in-app billing: every purchase answers unpaid unless a test sets
 * purchasesPaid itself.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class IabHelper {
    public static boolean purchasesPaid = false;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean paid, String sku, String payload);
    }

    private final List<String> skus;

    public IabHelper(Context context, String publicKey, String[] skus) {
        this.skus = Arrays.asList(skus);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Answers at once; the real helper needs startSetup and answers via handleActivityResult.
        listener.onIabPurchaseFinished(purchasesPaid && skus.contains(sku), sku, payload);
    }
}
