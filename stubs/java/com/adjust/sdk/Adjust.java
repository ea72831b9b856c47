/*
 * Stand-in for the Adjust SDK: tracked events are kept in memory instead of being sent.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();

    /**
     * Records events even without Adjust.onCreate, unlike the real SDK.
     */
    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.d("Adjust", "event " + event.eventToken);
    }
}
