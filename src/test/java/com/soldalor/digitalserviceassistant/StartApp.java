/*
 * Runs one pass over the whole app and prints each result instead of asserting. It launches
 * MainActivity, connects to a local echo device, sends three values and closes the socket. It then
 * joins a Wi-Fi network by firing the module's availability callback, disconnects, deletes saved
 * networks and finishes the activity. SDK_INT is not overridden, so Wi-Fi takes the callback
 * route.
 */
package com.soldalor.digitalserviceassistant;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableNativeArray;

import device.TcpDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;

/**
 * Starts the app as Android does and calls each module once as JavaScript would, printing each
 * result: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, which builds the React instance and shows the
        // main component name as the root view.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Root view shows: " + ((TextView) content.getChildAt(0)).getText());

        ReactInstanceManager instance =
                ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        TCPSocketModule tcpSocket = (TCPSocketModule) instance.getNativeModule("TCPSocket");
        WifiSwitcherModule wifiSwitcher = (WifiSwitcherModule) instance.getNativeModule("WiFiSwitcher");

        // The device closes when this block ends, after the app side has closed its socket.
        try (TcpDevice device = new TcpDevice()) {
            PromiseResult connected = new PromiseResult();
            tcpSocket.connect(device.getHost(), device.getPort(), connected);
            System.out.println("TCPSocket.connect: " + connected.await());
            WritableNativeArray data = new WritableNativeArray();
            data.pushInt(1);
            data.pushInt(2);
            data.pushInt(255);
            PromiseResult reply = new PromiseResult();
            // Asking for four response bytes against a three-byte echo pads the reply with one
            // zero, by the rule AppTest checks.
            tcpSocket.send(data, 4, reply);
            System.out.println("TCPSocket.send " + data + ": " + reply.await());
            tcpSocket.close();
            System.out.println("TCPSocket.close: done");
        }

        PromiseResult joined = new PromiseResult();
        wifiSwitcher.connect("Device-AP", "device-password", "WPA2", joined);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Fires onAvailable only on callbacks that the Wi-Fi module's own classes registered.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (callback.getClass().getEnclosingClass() == WifiSwitcherModule.class) {
                callback.onAvailable(ShadowNetwork.newInstance(7));
            }
        }
        // Five seconds of looper time reaches the resolution the module schedules after the
        // network becomes available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("WiFiSwitcher.connect Device-AP: " + joined);
        wifiSwitcher.disconnect("Device-AP");
        System.out.println("WiFiSwitcher.disconnect: done");
        wifiSwitcher.deleteConfigurations();
        System.out.println("WiFiSwitcher.deleteConfigurations: done");

        // Teardown reaches each module's onCatalystInstanceDestroy through the React host.
        app.pause().stop().destroy();
        System.out.println("App closed: modules torn down");
    }
}
