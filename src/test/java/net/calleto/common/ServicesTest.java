/*
 * Checks each service call that guagua takes from Lua: push messages and tags, Adjust events,
 * billing, AdMob, platform login and Noah. Each test makes calls through LuaCalls and then checks
 * either the static fields the SDK classes record or the reply sent back to Lua. That static state
 * outlives a single test, so lists are read from the end and switched flags are reset in a finally
 * block.
 */
package net.calleto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IabHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tencent.android.tpush.XGPushManager;
import com.valtaren.sdk.PlatformSdk;

import cn.jpush.android.api.JPushInterface;
import jp.noahapps.sdk.Noah;

import java.util.Arrays;

import net.calleto.handgame.myacts.mainActivity;

import org.cocos2dx.lua.LuaScripts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends LuaCalls {
    @Test
    public void localPushesTagsAndRegistrationId() {
        // Each array holds title, text, year, month, day, hour and minute. The two push services
        // are expected to format the same fields differently: XG with a compact date and an
        // unpadded hour, JPush as a full timestamp with seconds.
        call("addLocalPush_xg", "[\"Stamina\",\"Full!\",\"2027\",\"1\",\"2\",\"9\",\"30\"]");
        call("addLocalPush_jg", "[\"Event\",\"Starts\",\"2027\",\"1\",\"3\",\"20\",\"5\"]");
        assertEquals("Stamina|Full!|20270102 9:30", XGPushManager.localMessages.get(0).toString());
        assertEquals("Event|Starts|2027-01-03 20:05:00", JPushInterface.localNotifications.get(0).toString());
        call("clearLocalPushes", "[]");
        assertTrue(XGPushManager.localMessages.isEmpty() && JPushInterface.localNotifications.isEmpty());
        call("setPushTag", "[\"vip\"]");
        call("setPushTag", "[\"lv10\"]");
        call("delPushTag", "[\"vip\"]");
        // Copying the tags into a list checks that exactly one tag, lv10, is left after vip is
        // deleted.
        assertEquals(Arrays.asList("lv10"), Arrays.asList(XGPushManager.tags.toArray()));

        // mainActivity is launched and the looper idled before guagua is asked for the
        // registration ID, and the ID must not be empty.
        Robolectric.buildActivity(mainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        call("getXgPushRegisterationID", "[]");
        String token = mainActivity.getXgPushRegisterationID();
        assertFalse(token.isEmpty());
        // The reply wraps the token as the only string in a JSON array.
        assertEquals("sendXgPushRegisterationID [\"" + token + "\"]", reply("sendXgPushRegisterationID"));
    }

    @Test
    public void adjustEventsCarryRevenueOrParameter() {
        call("adjust_add_event", "[\"revenue\",\"pay01\",\"1.99\",\"USD\"]");
        call("adjust_add_event", "[\"count\",\"lvl01\",\"level\",\"5\"]");
        // The two events just tracked are the last two entries, because trackedEvents may still
        // hold events from other tests.
        AdjustEvent revenue = Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 2);
        // The revenue arrives as the string "1.99" and must come out as the Double 1.99, since
        // list equality compares boxed values.
        assertEquals(Arrays.asList("pay01", 1.99, "USD"), Arrays.asList(revenue.eventToken, revenue.revenue, revenue.currency));
        // For a "count" event the third and fourth array entries become a callback parameter key
        // and value.
        assertEquals("5", Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1).callbackParameters.get("level"));
    }

    @Test
    public void purchaseStaysUnpaidUnlessBillingPays() {
        // A purchase made before GoogleIAB_Init reports state 0.
        call("GoogleIAB_BuyItem", "[\"gem\",\"1001\",\"p\"]");
        assertEquals("pay91State 0", reply("pay91State"));
        call("GoogleIAB_Init", "[\"key\",\"gem,gold\"]");
        // Cleared so the next assertion cannot be satisfied by the earlier state-0 reply.
        LuaScripts.received.clear();
        call("GoogleIAB_BuyItem", "[\"gem\",\"1001\",\"p\"]");
        assertEquals("pay91State 0", reply("pay91State"));
        // Billing reports paid only while this static switch is on, and the finally block turns it
        // off again for later tests.
        IabHelper.purchasesPaid = true;
        try {
            call("GoogleIAB_BuyItem", "[\"gold\",\"1002\",\"p\"]");
            assertEquals("pay91State 1", reply("pay91State"));
            // "silver" was not in the "gem,gold" list given to Init, and the reply stays 0 even
            // while billing pays.
            call("GoogleIAB_BuyItem", "[\"silver\",\"1003\",\"p\"]");
            assertEquals("pay91State 0", reply("pay91State"));
        } finally {
            IabHelper.purchasesPaid = false;
        }
    }

    @Test
    public void admobBannerInterstitialAndIap() {
        // The array holds ad unit, width, height, a position flag and a margin. With flag "1" the
        // banner is expected at bottom centre, with 10 as its bottom margin.
        call("GoogleAdmob_ShowBanner", "[\"banner1\",\"320\",\"50\",\"1\",\"10\"]");
        // The banner is added to the first child of the content view, and the newest banner is
        // that child's last view.
        FrameLayout content = (FrameLayout) ((FrameLayout) game.findViewById(android.R.id.content)).getChildAt(0);
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Arrays.asList(320, 50, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 10),
                Arrays.asList(lp.width, lp.height, lp.gravity, lp.bottomMargin));
        // These calls come before the matching init or load, so they must show nothing. Only the
        // later inter1 and iap1 shows appear in InterstitialAd.shown, in that order.
        call("GoogleAdMob_ShowInterstitial", "[]");
        call("GoogleAdMob_InitInterstitial", "[\"inter1\"]");
        call("GoogleAdMob_ShowInterstitial", "[]");
        call("GoogleAdMob_InitIAP", "[\"iap1\"]");
        call("GoogleAdMob_ShowIAP", "[]");
        call("GoogleAdMob_LoadIAP", "[\"gem\",\"o1\"]");
        call("GoogleAdMob_ShowIAP", "[]");
        assertEquals(Arrays.asList("inter1", "iap1"), InterstitialAd.shown);
    }

    @Test
    public void platformLoginLogoutAndTransferCode() {
        call("req_plat_login", "[]");
        String login = reply("login91State");
        // The login reply is "login91State state,user,...", so the second comma field is the user
        // id.
        assertTrue(login.startsWith("login91State 1,guest"));
        String user = login.split(",")[1];
        call("valtaren_get_transform", "[]");
        // Takes the single string out of a reply shaped like name ["code"].
        String code = reply("valtaren_send_transform").replaceAll(".*\\[\"(.*)\"\\]", "$1");
        call("copy_transform", "[\"" + code + "\"]");
        ClipboardManager cm = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        call("req_plat_logout", "[]");
        // After logout the state is 0 and the other fields are empty.
        assertEquals("login91State 0,,", reply("login91State"));
        call("valtaren_set_transform", "[\"" + code + "\"]");
        // Setting the transfer code that was read earlier must log the same user back in.
        assertEquals(user, reply("login91State").split(",")[1]);
        call("req_plat_isGuest", "[]");
        // After the account is restored by transfer code, isGuest answers "0".
        assertEquals("sendPlatIsGuest [\"0\"]", reply("sendPlatIsGuest"));
        call("valtaren_show_suspension", "[true]");
        call("valtaren_open_forum", "[]");
        assertTrue(PlatformSdk.centerShown && PlatformSdk.forumOpened);
    }

    @Test
    public void noahBannerOfferCommitAndGuid() {
        call("show_banner", "[]");
        assertTrue(Noah.bannerShown);
        call("close_banner", "[]");
        assertFalse(Noah.bannerShown);
        call("show_offer", "[\"u1\"]");
        call("set_commit", "[\"tutorial\"]");
        assertEquals(Arrays.asList("u1", "tutorial"), Arrays.asList(Noah.offerShownFor, Noah.commits.get(0)));
        call("get_offer_flag", "[]");
        // The offer flag stays false until set_guid is given the same user that show_offer used.
        assertEquals("send_offer_flag [false]", reply("send_offer_flag"));
        call("set_guid", "[\"u1\"]");
        call("get_offer_flag", "[]");
        assertEquals("send_offer_flag [true]", reply("send_offer_flag"));
    }
}
