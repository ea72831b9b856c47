/*
 * Stand-in for AdMob's InterstitialAd: it loads at once, and each show is kept by its ad unit
 * id in place of the full-screen ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAd {
    public static final List<String> shown = new ArrayList<String>();
    private String adUnitId = "";
    private boolean loaded = false;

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

    /**
     * Records even an unloaded show, which the real show ignores.
     */
    public void show() {
        shown.add(adUnitId);
        loaded = false;
    }
}
