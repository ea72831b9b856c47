/*
 * Stand-in for AdMob's InterstitialAd: it loads at once and counts the times it is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId = "";
    private boolean loaded = false;
    public int shownCount = 0;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(String request) {
        Log.d("AdMob", "load " + adUnitId + " " + request);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        shownCount++;
        loaded = false;
    }
}
