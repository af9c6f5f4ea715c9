/*
 * Robolectric tests of UCRTracker against a local ReportServer. They cover what UCRTrackerBuilder
 * puts in the settings and hands to transports, and how each track overload is stored by suffix
 * and transport key. They also check the JSON lines that get uploaded and the limits
 * DefaultTrackerTransport.upload applies. RecordingTransport plays a caller's transport; the
 * builder constructs it itself, so it reports back through static fields that setUp clears.
 */
package com.bradaza.ucr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.bradaza.ucr.tracker.EventHelper;
import com.bradaza.ucr.tracker.JsonEvent;
import com.bradaza.ucr.transport.BaseTrackerTransport;
import com.bradaza.ucr.transport.DefaultTrackerTransport;
import com.bradaza.ucr.transport.ITrackerTransport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class UCRTrackerTest {

    private Context context;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ReportServer();
        RecordingTransport.created = null;
        RecordingTransport.uploaded.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Settings as UCRTrackerBuilder makes them, with no transport of their own. */
    public static UCRTrackerSettings settings(String trackerSuffix, String gprConfigUrl, long minUploadItemsCount, long minUploadDelayMillis) {
        // Only the suffix, the GPR configuration URL, the minimum item count and the minimum
        // upload delay vary, and the transport class list is empty; GPRConfiguratorTest builds its
        // storage provider from these.
        return new UCRTrackerSettings("app", null, null, "1.0", 1, null, minUploadItemsCount,
                minUploadDelayMillis, trackerSuffix, null, gprConfigUrl, null, new HashSet<String>(),
                new ArrayList<Class<? extends ITrackerTransport>>(), null);
    }

    private UCRTrackerBuilder builder() {
        return new UCRTrackerBuilder()
                .setContext(context)
                .setAppName("app")
                .setGPRConfigUrl(server.configUrl())
                .setMinUploadItemsCount(3)
                .setMinUploadDelayMillis(0);
    }

    @Test
    public void buildRunsTheProviderAndTransportsFromTheSettings() throws Exception {
        builder().setSuffix("built").addTransport(RecordingTransport.class).build()
                .track("opened", new Bundle(), RecordingTransport.KEY);

        // One event is enough here, because the recording transport's upload sets no minimum of
        // its own.
        ReportServer.waitFor(() -> RecordingTransport.uploaded.size() == 1);
        UCRTrackerSettings settings = RecordingTransport.created.settings;
        assertEquals("app", settings.getAppName());
        assertEquals("built", settings.getTrackerSuffix());
        assertEquals(3, settings.getMinUploadItemsCount());
        // DefaultTrackerTransport is listed ahead of the added class, though it was never added.
        assertEquals(Arrays.asList(DefaultTrackerTransport.class.getName(), RecordingTransport.class.getName()),
                settings.getTransportList());
        assertTrue(RecordingTransport.created.storageProvider instanceof SharedPrefsStorageProvider);
        assertEquals("opened", RecordingTransport.uploaded.get(0).event);
        // Upload reported the event's id in outList, and after that the tracker empties the store
        // for suffix "built" and key "recording".
        ReportServer.waitFor(() -> new EventHelper(context).getEvents("built", RecordingTransport.KEY).isEmpty());
    }

    @Test
    public void everyTrackOverloadStoresItsEvent() {
        // No GPR configuration URL: nothing is uploaded, so everything stays in the store.
        UCRTracker tracker = new UCRTrackerBuilder().setContext(context).setSuffix("stored").build();
        Bundle bundle = new Bundle();
        bundle.putString("b", "1");
        tracker.track("plain");
        tracker.track("map", Collections.singletonMap("m", "2"));
        tracker.track("map_other", Collections.singletonMap("m", "2"), "other");
        tracker.track("bundle_other", bundle, "other");
        tracker.track("bundle", bundle);
        tracker.track("type", "category");
        tracker.track("type", "category", "label");
        tracker.track("category", "name", "label", "value");
        tracker.track("category", "name", "label", "value", bundle);

        EventHelper eventHelper = new EventHelper(context);
        List<JsonEvent> events = eventHelper.getEvents("stored", "default");
        // Seven of the nine calls go to key "default", in call order: index 1 is the map call, 4
        // the three-string call and 6 the four-string call with a bundle. The two calls that name
        // "other" go to that key.
        assertEquals(7, events.size());
        assertEquals("map", events.get(1).event);
        assertEquals(Collections.singletonMap("m", "2"), events.get(1).payload);
        // The three-string form keeps its first argument as the event and puts its second in
        // event_category.
        assertEquals("type", events.get(4).event);
        assertEquals("category", events.get(4).payload.get("event_category"));
        // The four-string form takes its second argument as the event name and its fourth as
        // event_value, and it merges in the bundle's entries.
        assertEquals("name", events.get(6).event);
        assertEquals("value", events.get(6).payload.get("event_value"));
        assertEquals("1", events.get(6).payload.get("b"));
        assertEquals(2, eventHelper.getEvents("stored", "other").size());
        // Events are kept per suffix, so nothing reached the store of suffix "default".
        assertTrue(eventHelper.getEvents("default", "default").isEmpty());
    }

    @Test
    public void trackedEventsAreUploadedAsJsonLines() throws Exception {
        UCRTracker tracker = builder().addTransport(RecordingTransport.class).build();
        Bundle bundle = new Bundle();
        bundle.putString("screen", "main");
        tracker.track("bundle_event", bundle);
        tracker.track("map_event", Collections.singletonMap("source", "push"));
        tracker.track("category", "legacy_event", "label", "7");

        // Three events meet the minimum, and the configuration the server hands out points uploads
        // back at its own /report.
        ReportServer.waitFor(() -> server.events.size() == 3);
        JsonObject first = JsonParser.parseString(server.events.get(0)).getAsJsonObject();
        assertEquals("bundle_event", first.get("event").getAsString());
        assertEquals("main", first.getAsJsonObject("payload").get("screen").getAsString());
        // Each line holds only the event name and its payload, in that order, with no id.
        assertEquals("{\"event\":\"map_event\",\"payload\":{\"source\":\"push\"}}", server.events.get(1));
        JsonObject legacy = JsonParser.parseString(server.events.get(2)).getAsJsonObject();
        assertEquals("legacy_event", legacy.get("event").getAsString());
        assertEquals("7", legacy.getAsJsonObject("payload").get("event_value").getAsString());
        ReportServer.waitFor(() -> new EventHelper(context).getEvents("default", "default").isEmpty());
        // The last upload time, read through the provider the builder gave the recording
        // transport, is set once the default transport has uploaded.
        assertTrue(RecordingTransport.created.storageProvider.getLastUploadTime() > 0);
    }

    @Test
    public void uploadSendsOnlyOnceEndpointCountAndDelayAllow() throws Exception {
        UCRTrackerSettings settings = settings("gate", null, 3, 60000);
        DefaultTrackerTransport transport = new DefaultTrackerTransport(context, settings,
                new SharedPrefsStorageProvider(context, settings));
        List<JsonEvent> three = Arrays.asList(event("1"), event("2"), event("3"));
        List<String> outList = new ArrayList<>();

        // With no endpoint set yet, even three events are refused.
        assertFalse(transport.upload(three, outList));
        transport.setUcrEndpointUrl(server.reportUrl());
        // Two events fall short of the minimum of three, and outList is left empty.
        assertFalse(transport.upload(three.subList(0, 2), outList));
        assertTrue(outList.isEmpty());
        assertTrue(transport.upload(three, outList));
        // The ids are written to outList in the order given, and the tracker deletes from its
        // store the events whose ids are there.
        assertEquals(Arrays.asList("1", "2", "3"), outList);
        assertEquals(3, server.events.size());
        // The last upload was just now, within the minimum delay.
        assertFalse(transport.upload(three, new ArrayList<String>()));
        assertEquals(3, server.events.size());
    }

    private static JsonEvent event(String id) {
        return new JsonEvent(id, "event" + id, Collections.<String, String>emptyMap());
    }

    /** A caller's transport, added with addTransport: sends the events of its key nowhere. */
    public static class RecordingTransport extends BaseTrackerTransport {
        static final String KEY = "recording";
        static final List<JsonEvent> uploaded = new CopyOnWriteArrayList<>();
        /**
         * The constructor sets this, so it holds the instance the last build made.
         */
        static RecordingTransport created;

        final UCRTrackerSettings settings;
        final IStorageProvider storageProvider;

        /**
         * The builder calls this constructor with the context, the settings and the storage
         * provider, and the test reads the last two back through created.
         */
        public RecordingTransport(Context context, UCRTrackerSettings settings, IStorageProvider storageProvider) {
            this.settings = settings;
            this.storageProvider = storageProvider;
            created = this;
        }

        @Override
        public void init(Context context, UCRTrackerSettings settings, IStorageProvider storageProvider) {
        }

        @Override
        public void onBecameOnline(Context context) {
        }

        @Override
        public boolean upload(List<JsonEvent> events, List<String> outList) {
            // Each event is recorded and its id reported as sent, and upload returns true, so
            // every event passed in counts as uploaded.
            for (JsonEvent event : events) {
                uploaded.add(event);
                outList.add(event.id);
            }
            return true;
        }

        @Override
        public String getKey() {
            return KEY;
        }
    }
}
