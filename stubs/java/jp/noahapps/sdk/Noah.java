/*
 * Stand-in for the Noah ad SDK (not served by Maven Central): it keeps the banner's state, the
 * user's GUID and the committed actions; offers are flagged once a user is set.
 */
package jp.noahapps.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Noah {
    public static boolean bannerShown = false;
    public static String guid = null;
    public static String offerShownFor = null;
    public static final List<String> commits = new ArrayList<String>();

    public static void showBanner() { bannerShown = true; }
    public static void closeBanner() { bannerShown = false; }

    public static void showOffer(String uid) {
        offerShownFor = uid;
        Log.d("Noah", "offer wall for " + uid);
    }

    public static void setCommit(String actionId) { commits.add(actionId); }
    public static void setGUID(String uid) { guid = uid; }

    public static boolean getOfferFlag() {
        return guid != null;
    }
}
