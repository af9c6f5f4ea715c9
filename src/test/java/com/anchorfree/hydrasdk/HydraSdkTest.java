/*
 * Robolectric tests of how HydraSdk.init and HydraSdk.update spread between processes. An
 * SDKInitBroadcast made before init leads HydraSdk to swap the caller's objects for equal copies
 * carried by a broadcast, and update arrives the same way. The tests also check that every
 * registered receiver is unexported and that every broadcast names this package. Time is advanced
 * on the main looper, so each delay below is looper time, not wall time.
 */
package com.anchorfree.hydrasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HydraSdkTest {

    private Context context;
    /**
     * One instance is kept so that assertSame and assertNotSame can tell the caller's object from
     * the copy that comes back; "c1" is then checked as the carrier id.
     */
    private final ClientInfo clientInfo = new ClientInfo("c1", "https://api.test");

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both fields are static, so a receiver or count left by an earlier test would otherwise
        // change this one.
        HydraSdk.initBroadcast = null;
        HydraSdk.initCount = 0;
    }

    @Test
    public void initAndUpdateReachTheOtherProcess() {
        // The other process's receiver, whose count is still 0.
        new SDKInitBroadcast(context);
        HydraSdk.init(context, clientInfo, new NotificationConfig("title", "message"), new HydraSDKConfig());

        // The copy lands between four and five seconds: at four seconds the instance given to init
        // is still held, and one second later it has been replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(clientInfo, HydraSdk.getClientInfo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Replaced by the copy that the broadcast carried.
        assertNotSame(clientInfo, HydraSdk.getClientInfo());
        assertEquals("c1", HydraSdk.getClientInfo().getCarrierId());
        assertEquals("title", HydraSdk.getNotificationConfig().getTitle());
        assertEquals(1, HydraSdk.initCount);

        NotificationConfig update = new NotificationConfig("new title", null);
        HydraSdk.update(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(update, HydraSdk.getNotificationConfig());
        assertEquals("new title", HydraSdk.getNotificationConfig().getTitle());

        // Only this app's processes take part: no other app can send to the receivers or get
        // the broadcasts.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
        }
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals(context.getPackageName(), intent.getPackage());
        }
    }

    @Test
    public void initBroadcastIsIgnoredWhereTheCountIsNotLower() {
        // No receiver is made before init here, and five seconds, past the delay the first test
        // waits for, still leave the caller's instance in place.
        HydraSdk.init(context, clientInfo, null, new HydraSDKConfig());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(clientInfo, HydraSdk.getClientInfo());
    }
}
