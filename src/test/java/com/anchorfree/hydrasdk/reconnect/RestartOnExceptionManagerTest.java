/*
 * Robolectric tests of RestartOnExceptionManager, driven through VpnSide, which acts as its
 * RestartDelegate and records each fastStart. A session is started so that its starting broadcast
 * is kept, and the tunnel is then dropped to IDLE. A VPNException must then lead to a delayed
 * restart that carries the kept location, policy and extra, along with the last issued connection
 * attempt id. Other tests cover back-off when starts keep failing, stopping when offline, and the
 * location change an updating broadcast makes.
 */
package com.anchorfree.hydrasdk.reconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.anchorfree.hydrasdk.exceptions.NetworkRelatedException;
import com.anchorfree.hydrasdk.exceptions.VPNException;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.anchorfree.hydrasdk.vpnservice.credentials.AppPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.VpnSide;

@RunWith(RobolectricTestRunner.class)
public class RestartOnExceptionManagerTest {

    private Context context;
    private VpnSide vpn;
    private Bundle extra;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        vpn = new VpnSide(context);
        extra = new Bundle();
        extra.putString("reason", "app");
    }

    private RestartOnExceptionManager manager() {
        RestartOnExceptionManager manager = new RestartOnExceptionManager(context, vpn, 2);
        // RestartHandler asks for a start with no delay on each VPNException, so any wait seen
        // below comes from the manager.
        manager.addHandler(new VpnSide.RestartHandler());
        return manager;
    }

    /** The session starts, then the tunnel drops: a manager made afterwards has read it back. */
    private RestartOnExceptionManager droppedSession() {
        // A manager is made before the session starts, so one is in place when the starting
        // broadcast goes out; the one returned is made only after the looper has delivered it.
        manager();
        vpn.startSession("de", AppPolicy.forAll(), extra);
        idle(Duration.ZERO);
        RestartOnExceptionManager manager = manager();
        vpn.setState(VPNState.IDLE);
        return manager;
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void vpnErrorRestartsTheKeptSession() {
        RestartOnExceptionManager manager = droppedSession();

        assertTrue(manager.handle(new VPNException("Tunnel down")));
        idle(Duration.ofMillis(999));
        // The start was asked for at once, yet none happens until a full 1000 ms of looper time
        // has passed.
        assertEquals(0, vpn.fastStarts);
        idle(Duration.ofMillis(1));
        assertEquals(1, vpn.fastStarts);
        assertEquals("de", vpn.location);
        assertEquals(AppPolicy.forAll(), vpn.policy);
        assertEquals("app", vpn.extra.getString("reason"));
        assertSame(vpn.lastIssuedAttemptId, vpn.attemptId);
        assertEquals(1, vpn.successes);

        vpn.stopSession();
        idle(Duration.ZERO);
        // The stop broadcast drops the kept session, so handle declines and a new manager reads no
        // session back.
        assertFalse(manager.handle(new VPNException("Tunnel down")));
        assertNull(manager().sessionInfo);
    }

    @Test
    public void failingStartsBackOffThenReportTheFailure() {
        RestartOnExceptionManager manager = droppedSession();
        vpn.failures = 100;

        manager.handle(new VPNException("Tunnel down"));
        // With every start failing, starts come at 1, 2 and 3 s, and a two-second gap puts the
        // fourth at 5 s. The failure reaches fastStartFailed only by 8 s.
        idle(Duration.ofSeconds(3));
        assertEquals(3, vpn.fastStarts);
        idle(Duration.ofSeconds(1));
        assertEquals(3, vpn.fastStarts);
        idle(Duration.ofSeconds(1));
        assertEquals(4, vpn.fastStarts);
        assertNull(vpn.failedWith);
        idle(Duration.ofSeconds(3));
        assertSame(vpn.failure, vpn.failedWith);
        assertFalse(manager.isInConnection());
    }

    @Test
    public void networkFailureWhileOfflineStopsRetrying() {
        RestartOnExceptionManager manager = droppedSession();
        vpn.failures = 100;
        vpn.failure = new NetworkRelatedException("No network");
        vpn.online = false;

        manager.handle(new VPNException("Tunnel down"));
        idle(Duration.ofSeconds(10));
        // A network failure while offline ends the retries after the first start, and nothing is
        // reported to fastStartFailed.
        assertEquals(1, vpn.fastStarts);
        assertNull(vpn.failedWith);
    }

    @Test
    public void updatingBroadcastChangesTheKeptLocation() {
        manager();
        vpn.startSession("de", AppPolicy.forAll(), extra);
        vpn.updateSession("us", new Bundle());
        idle(Duration.ZERO);
        RestartOnExceptionManager manager = manager();
        assertEquals("us", manager.sessionInfo.getLocation());
    }
}
