/*
 * Robolectric tests of GPRConfigurator against ReportServer. They cover downloading a
 * configuration, probing its domains so that a failing primary is passed over, and serving later
 * updates from the cache the storage provider keeps. A tracker drives the first download, while
 * update runs a configurator directly on the same suffix and polls until its listener is called.
 */
package com.bradaza.ucr.gpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bradaza.ucr.IStorageProvider;
import com.bradaza.ucr.SharedPrefsStorageProvider;
import com.bradaza.ucr.UCRTracker;
import com.bradaza.ucr.UCRTrackerBuilder;
import com.bradaza.ucr.UCRTrackerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class GPRConfiguratorTest {

    private Context context;
    private ReportServer server;
    private IStorageProvider storageProvider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ReportServer();
        // Suffix "default" matches the tracker built below, so this provider reads the
        // configuration that the tracker's provider cached.
        storageProvider = new SharedPrefsStorageProvider(context, UCRTrackerTest.settings("default", server.configUrl(), 1, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private UCRTracker tracker() {
        return new UCRTrackerBuilder().setContext(context).setGPRConfigUrl(server.configUrl())
                .setMinUploadItemsCount(1).setMinUploadDelayMillis(0).build();
    }

    private Outcome update() throws Exception {
        final Outcome outcome = new Outcome();
        new GPRConfigurator("default", server.configUrl(), storageProvider, new HashSet<String>())
                .updateConfiguration(context, outcome);
        // Either callback ends the wait, and endpoint stays null when the configurator reports an
        // error.
        ReportServer.waitFor(() -> outcome.done);
        return outcome;
    }

    private void cache(String failed) {
        // The primary is a.test and the backup is b.test; the next test shows that a bare domain
        // becomes an https URL ending in the report name.
        storageProvider.cacheConfig("default", server.configUrl(), "{\"report_name\":\"report\","
                + "\"domains\":{\"primary\":[\"a.test\"],\"backup\":[\"b.test\"],\"failed\":" + failed + "}}");
    }

    @Test
    public void deadPrimaryIsPassedOverAndTheCacheRemembersIt() throws Exception {
        server.deadPrimary = true;
        tracker().track("event");

        ReportServer.waitFor(() -> server.events.size() == 1);
        // The configuration is fetched, the probe on the dead primary gets 503, the probe on the
        // backup succeeds, and then the event is posted to the backup.
        assertEquals(Arrays.asList("/config", "/dead/report", "/report", "/report"), server.requests);
        // The next update takes the cached configuration: no download and no probe.
        assertEquals(server.reportUrl(), update().endpoint);
        assertEquals(4, server.requests.size());
    }

    @Test
    public void cachedConfigurationUsesTheFirstDomainNotFailed() throws Exception {
        cache("[]");
        assertEquals("https://a.test/report", update().endpoint);
        cache("[\"a.test\"]");
        assertEquals("https://b.test/report", update().endpoint);
        // When every domain failed, the first one is tried again.
        cache("[\"a.test\",\"b.test\"]");
        assertEquals("https://a.test/report", update().endpoint);
        // None of these updates reached this server, because each one was answered from the cache.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void configurationErrorsLeaveUploadsOffUntilConnectivityReturns() throws Exception {
        server.configStatus = 500;
        tracker().track("event");
        // Only the failing /config request is made, and the event stays stored.
        ReportServer.waitFor(() -> server.requests.size() == 1);

        server.configStatus = 200;
        server.configBody = "not json";
        assertNull(update().endpoint);
        // A configuration without domains leaves the probe with no candidate.
        server.configBody = "{}";
        assertNull(update().endpoint);
        assertTrue(server.events.isEmpty());

        server.configBody = null;
        // Once the real configuration is served again, a connectivity broadcast is enough to make
        // the tracker retry and send the stored event.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ReportServer.waitFor(() -> server.events.size() == 1);
    }

    private static class Outcome implements GPRConfiguratorListener {
        /**
         * The listener callbacks write these fields, and the polling in waitFor reads them.
         */
        volatile boolean done;
        volatile String endpoint;

        @Override
        public void configurationObtained(String endpoint, GPRConfiguration gprConfiguration) {
            this.endpoint = endpoint;
            done = true;
        }

        @Override
        public void configurationError(Exception ex) {
            done = true;
        }
    }
}
