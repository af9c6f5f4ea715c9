/*
 * Records analytics events by sending every track overload into EventHelper.putEvent with an event
 * name, a Bundle of string parameters, a per-call suffix and the tracker-wide suffix from the
 * settings. The constructor builds the EventHelper and a TrackerRemote, then passes the settings
 * to the remote through init. The deprecated overloads put category, label and value under fixed
 * bundle keys before sending.
 */
package com.bradaza.ucr;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bradaza.ucr.tracker.EventHelper;
import com.bradaza.ucr.transport.ITransportListener;

import java.util.Map;

public class UCRTracker implements ITransportListener {

    public enum User {FREE, ELITE}

    private EventHelper eventHelper;
    private UCRTrackerSettings settings;
    private final TrackerRemote trackerRemote;

    /**
     * Package-private, so instances come from UCRTrackerBuilder.build; init runs last because it
     * reads the settings field assigned first.
     */
    UCRTracker(Context context, UCRTrackerSettings settings) {
        this.settings = settings;
        eventHelper = new EventHelper(context);
        trackerRemote = new TrackerRemote();
        init(context);
    }

    public void init(final Context context) {
        trackerRemote.init(context, this.settings);
    }

    @Override
    public void onConfigurationUpdated() {
    }

    public void setUser(User user) {

    }

    public void track(String type) {
        this.track(type, new Bundle());
    }

    public void track(String type, Map<String, String> stringParams) {
        this.track(type, stringParams, "default");
    }

    /**
     * Copies each map entry into a new Bundle; a null map throws NullPointerException at keySet,
     * and an empty map sends the event with no parameters.
     */
    public void track(String type, Map<String, String> stringParams, String suffix) {
        Bundle params = new Bundle();
        for (String key : stringParams.keySet()) {
            params.putString(key, stringParams.get(key));
        }
        this.track(type, params, suffix);
    }

    /**
     * Each overload that is not deprecated ends here; suffix varies per call, while
     * settings.trackerSuffix is fixed at build time.
     */
    public void track(String type, Bundle stringParams, String suffix) {
        eventHelper.putEvent(type, stringParams, suffix, settings.trackerSuffix);
    }

    public void track(String type, Bundle stringParams) {
        this.track(type, stringParams, "default");
    }

    @Deprecated
    public void track(String type, String category) {
        this.track(type, category, null);
    }

    @Deprecated
    public void track(String type, String category, String label) {
        // type becomes the event name and category fills the category slot of the four-argument
        // overload.
        this.track(category, type, label, null);
    }

    @Deprecated
    public void track(String category, String name, String label, String value) {
        this.track(category, name, label, value, null);
    }

    @Deprecated
    public void track(String category, String name, String label, String value, Bundle bundle) {
        Bundle params = bundle != null ? new Bundle(bundle) : new Bundle();
        // TextUtils.isEmpty treats null and "" alike; track("shop", "buy", "", "5") sends event
        // "buy" with only event_category and event_value.
        if (!TextUtils.isEmpty(category)) {
            params.putString("event_category", category);
        }
        if (!TextUtils.isEmpty(label)) {
            params.putString("event_label", label);
        }
        if (!TextUtils.isEmpty(value)) {
            params.putString("event_value", value);
        }
        eventHelper.putEvent(name, params, "default", settings.trackerSuffix);
    }

}
