package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.anchorfree.hydrasdk.HydraSDKConfig;
import com.anchorfree.hydrasdk.HydraSdk;
import com.anchorfree.hydrasdk.SDKInitBroadcast;
import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.exceptions.VPNException;
import com.anchorfree.hydrasdk.reconnect.RestartOnExceptionManager;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;
import com.anchorfree.hydrasdk.vpnservice.credentials.AppPolicy;
import com.bradaza.ucr.UCRTracker;
import com.bradaza.ucr.UCRTrackerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import stubs.ReportServer;
import stubs.VpnSide;

/**
 * The library used as a caller would, under Robolectric (the Android host here), against the
 * report server and VPN stand-ins in stubs/. Kept out of the test run; README.md runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Runs every step in order on the test thread, pumping the main looper by hand wherever work
     * is queued or delayed.
     */
    @Test
    public void run() throws Exception {
        // Robolectric's application context, which stands in for the app's own one.
        Context context = RuntimeEnvironment.getApplication();

        // Track three events; the tracker finds the report URL over GPR and uploads them.
        final ReportServer server = new ReportServer();
        // The server waits for exactly three events below, so three matches the count set here.
        UCRTracker tracker = new UCRTrackerBuilder()
                .setContext(context)
                .setAppName("example")
                .setGPRConfigUrl(server.configUrl())
                .setMinUploadItemsCount(3)
                .setMinUploadDelayMillis(0)
                .build();
        Bundle params = new Bundle();
        params.putString("screen", "main");
        tracker.track("app_open", params);
        tracker.track("connect_click", Collections.singletonMap("button", "connect"));
        tracker.track("vpn", "connected", "location", "de");
        // Uploads run on the tracker's own thread, so this waits for the server to hold all three
        // before printing.
        ReportServer.waitFor(() -> server.events.size() == 3);
        for (String line : server.events) {
            System.out.println("Report server received: " + line);
        }
        // Stopped before the SDK part so the two steps don't share the server.
        server.stop();

        // Initialise the SDK; another process's receiver gets the same values 5 s later.
        new SDKInitBroadcast(context) {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Other process received client info: " + intent.getStringExtra("extra:client"));
                // Keeps SDKInitBroadcast's own handling of the received values after printing
                // them.
                super.onReceive(context, intent);
            }
        };
        // Sends the init broadcast from this process, numbered one above the last known init
        // count.
        HydraSdk.init(context, new ClientInfo("example_carrier", "https://api.example.test"),
                new NotificationConfig("Example VPN", "Connected"), new HydraSDKConfig());
        // The looper is paused under Robolectric: this advances its clock by 5 s and runs what
        // falls due, including the delayed delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A VPN session breaks; the manager starts it again.
        VpnSide vpn = new VpnSide(context);
        RestartOnExceptionManager manager = new RestartOnExceptionManager(context, vpn, RestartOnExceptionManager.DEFAULT_RETRY_COUNT);
        manager.addHandler(new VpnSide.RestartHandler());
        vpn.startSession("de", AppPolicy.forAll(), new Bundle());
        // Lets the session start's queued main-thread work finish before the state changes.
        shadowOf(Looper.getMainLooper()).idle();
        vpn.setState(VPNState.IDLE);
        // Prints whatever handle returns for this exception.
        System.out.println("Exception taken: " + manager.handle(new VPNException("Tunnel broke")));
        // Gives a restart that is asked for with a delay up to 1 s to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Restarted with fastStart to location: " + vpn.location + ", state " + vpn.state);
    }
}
