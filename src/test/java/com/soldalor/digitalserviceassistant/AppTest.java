/*
 * Drives the app end to end under Robolectric, as JavaScript would. Each test launches
 * MainActivity, fetches the TCPSocket and WiFiSwitcher modules from the running React instance,
 * and calls them with PromiseResult objects. TCP calls go to a local echo server, TcpDevice, and
 * block on await(). Wi-Fi calls are steered by hand-fired network callbacks, state broadcasts and
 * advancing the paused main looper's clock through idleFor. A fresh device is opened before each
 * test and closed after it.
 */
package com.soldalor.digitalserviceassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableNativeArray;

import device.TcpDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each feature of the app, reached as JavaScript reaches it: through the running app's modules. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ActivityController<MainActivity> app;
    private TCPSocketModule tcpSocket;
    private WifiSwitcherModule wifiSwitcher;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private TcpDevice device;

    @Before
    public void launch() throws Exception {
        // setup() runs create, start and resume, so the React instance and its modules exist
        // before the lookups below.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager instance = ((ReactApplication) app.get().getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // These are the names JavaScript uses; a module registered under any other name would come
        // back null here.
        tcpSocket = (TCPSocketModule) instance.getNativeModule("TCPSocket");
        wifiSwitcher = (WifiSwitcherModule) instance.getNativeModule("WiFiSwitcher");
        wifiManager = app.get().getSystemService(WifiManager.class);
        connectivityManager = app.get().getSystemService(ConnectivityManager.class);
        // Each test gets a new echo server on a free loopback port; a test that replaces it must
        // reassign this field so closeDevice() closes the live one.
        device = new TcpDevice();
    }

    @After
    public void closeDevice() throws Exception {
        device.close();
    }

    @Test
    public void startShowsMainComponentWithBothModules() {
        assertTrue(app.get().getApplication() instanceof MainApplication);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        assertEquals("DigitalServiceAssistant", ((TextView) content.getChildAt(0)).getText().toString());
        assertNotNull(tcpSocket);
        assertNotNull(wifiSwitcher);
    }

    @Test
    public void tcpConnectResolvesOrRejectsWhenNothingListens() throws Exception {
        // The first connection of a fresh module resolves with the id socket-connection-0.
        assertEquals("socket-connection-0", connect().value);

        int closedPort;
        // Binding port 0 takes a free port, and leaving the try closes it, so nothing listens
        // there when connect is tried.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        PromiseResult refused = new PromiseResult();
        tcpSocket.connect(device.getHost(), closedPort, refused);
        assertEquals("TCP_CONNECT_ERROR", refused.await().errorCode);
    }

    @Test
    public void tcpSendResolvesLowBytesOfReplyPaddedToResponseBytes() throws Exception {
        connect();
        // The device echoes what it got, and the result keeps each value's low byte, padded with
        // zeros to responseBytes: 256 gives 0, -1 gives 255, 7 stays 7, then two zeros make five.
        assertEquals("[0, 255, 7, 0, 0]", send(5, 256, -1, 7).value.toString());
        // Zero response bytes resolve an empty array.
        assertEquals("[]", send(0, 1).value.toString());
    }

    @Test
    public void tcpSendRejectsBeforeConnectWhenPeerClosedOrAfterClose() throws Exception {
        // No connection exists yet, so send rejects; close() on an unconnected module must not
        // throw.
        assertEquals("TCP_ERROR", send(1, 1).errorCode);
        tcpSocket.close();
        connect();
        send(1, 1);
        // Closing the device also closes the accepted socket, so the next send meets a peer that
        // is gone.
        device.close();
        assertEquals("TCP_ERROR", send(1, 1).errorCode);

        // Reassigned so the @After hook closes this second device.
        device = new TcpDevice();
        connect();
        tcpSocket.close();
        assertEquals("TCP_ERROR", send(1, 1).errorCode);
    }

    @Test
    public void wifiConnectFromAndroid10ResolvesFiveSecondsAfterNetworkIsAvailable() {
        PromiseResult declined = new PromiseResult();
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", declined);
        // onUnavailable rejects at once, so the code is read without await().
        callbacksOf(WifiSwitcherModule.class).get(0).onUnavailable();
        assertEquals("WIFI_CONNECT_ERROR", declined.errorCode);

        PromiseResult joined = new PromiseResult();
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", joined);
        List<ConnectivityManager.NetworkCallback> requests = callbacksOf(WifiSwitcherModule.class);
        // Exactly one callback means the declined request's callback was unregistered, not left
        // behind.
        assertEquals(1, requests.size());
        requests.get(0).onAvailable(ShadowNetwork.newInstance(7));
        // Availability alone does not settle: resolution comes 5000 ms later on the main looper,
        // so 4900 ms leaves it pending and 100 more resolves it.
        idleFor(4900);
        assertFalse(joined.isSettled());
        idleFor(100);
        assertEquals("Connected to Device-AP", joined.value);

        PromiseResult again = new PromiseResult();
        // A connect to the SSID already joined resolves at once.
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", again);
        assertEquals("Already connected to Device-AP", again.value);
    }

    @Test
    public void wifiConnectBeforeAndroid10WaitsForBroadcastWithIpAndNetworkId() throws Exception {
        // Forcing SDK_INT to P sends connect down the route of a saved, enabled network and state
        // broadcasts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        PromiseResult failed = new PromiseResult();
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", failed);
        int networkId = wifiManager.getConfiguredNetworks().get(0).networkId;
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(networkId));
        // With no matching connection shown, 21 broadcasts leave the promise pending and the 22nd
        // rejects it.
        for (int broadcast = 1; broadcast <= 21; broadcast++) {
            broadcastState();
        }
        assertFalse(failed.isSettled());
        broadcastState();
        assertEquals("WIFI_CONNECT_ERROR", failed.errorCode);
        // The failed attempt removes the network it saved.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        PromiseResult joined = new PromiseResult();
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", joined);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(wifiManager.getConfiguredNetworks().get(0).networkId);
        // The faked connection info carries the new configuration's networkId and an IP address;
        // the next broadcast then counts as joined.
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.200"));
        shadowOf(wifiManager).setConnectionInfo(info);
        broadcastState();
        // Joining holds one Wi-Fi lock, which disconnect later releases.
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
        idleFor(5000);
        assertEquals("Connected to Device-AP", joined.value);

        wifiSwitcher.disconnect("Device-AP");
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wifiDisconnectRemovesThatNetworkAndDeleteConfigurationsRemovesAll() {
        save("Home");
        save("Device-AP");
        save("Office");
        // A null SSID removes nothing.
        wifiSwitcher.disconnect(null);
        assertEquals(3, wifiManager.getConfiguredNetworks().size());
        wifiSwitcher.disconnect("Device-AP");
        // Saved SSIDs keep their surrounding quotes, hence the escaped list; only the named
        // network goes and the others keep their order.
        assertEquals("[\"Home\", \"Office\"]", savedSsids().toString());
        // deleteConfigurations removes every saved network, not just those the module added.
        wifiSwitcher.deleteConfigurations();
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void finishingTheAppClosesSocketUnregistersCallbackAndLeavesJoinedNetwork() throws Exception {
        connect();
        save("Home");
        save("Device-AP");
        // The Wi-Fi attempt is left pending, so a network is being joined when the app finishes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", new PromiseResult());

        // Destroying the activity tears down the React instance, which calls each module's
        // onCatalystInstanceDestroy.
        app.pause().stop().destroy();

        // The old module object is still held here: its socket must be closed, its network
        // callbacks gone, and only the network it was joining removed.
        assertEquals("TCP_ERROR", send(1, 1).errorCode);
        assertTrue(callbacksOf(TCPSocketModule.class).isEmpty());
        assertEquals("[\"Home\"]", savedSsids().toString());
    }

    /**
     * Waits at most ten seconds; on a timeout the unsettled result comes back, so assertions fail
     * instead of hanging.
     */
    private PromiseResult connect() throws InterruptedException {
        PromiseResult connected = new PromiseResult();
        tcpSocket.connect(device.getHost(), device.getPort(), connected);
        return connected.await();
    }

    /**
     * Values are pushed as given, without clamping to bytes, so any low-byte handling is the
     * module's own.
     */
    private PromiseResult send(int responseBytes, int... values) throws InterruptedException {
        WritableNativeArray data = new WritableNativeArray();
        for (int value : values) {
            data.pushInt(value);
        }
        PromiseResult reply = new PromiseResult();
        tcpSocket.send(data, responseBytes, reply);
        return reply.await();
    }

    private List<ConnectivityManager.NetworkCallback> callbacksOf(Class<?> module) {
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            // Keeps callbacks whose class is declared directly inside the given module, such as
            // its anonymous NetworkCallback subclasses, and skips all others.
            if (callback.getClass().getEnclosingClass() == module) {
                callbacks.add(callback);
            }
        }
        return callbacks;
    }

    private void save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        wifiManager.addNetwork(config);
    }

    private List<String> savedSsids() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            ssids.add(config.SSID);
        }
        return ssids;
    }

    private void broadcastState() {
        app.get().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Running the main looper without advancing time delivers the broadcast to registered
        // receivers before returning.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        // The main looper is paused under Robolectric; this advances its clock and runs each task
        // due by then, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
