/*
 * Joins a Wi-Fi network by SSID and passphrase for JavaScript, as the WiFiSwitcher module, and
 * later leaves it. On Android 10 and later, connect asks ConnectivityManager for a matching
 * network and settles the promise from a network callback. On older versions it enables a saved
 * WifiConfiguration, adding one if needed, and a WifiReceiver settles the promise from
 * network-state broadcasts. connectedSSID short-circuits repeated connects to the same SSID, and
 * networkId and wifiLock record what disconnect and teardown undo. networkCallback holds the
 * current request so that a new connect or teardown can unregister it.
 */
package com.soldalor.digitalserviceassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class WifiSwitcherModule extends ReactContextBaseJavaModule {
    private static final String TAG = "WifiSwitcherModule";

    private Context context;
    private final WifiManager wifiManager;
    /**
     * Set once a connection is confirmed and cleared by disconnect(int). While it matches, connect
     * resolves at once without touching Wi-Fi.
     */
    private String connectedSSID;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * 0 means nothing is recorded; teardown disconnects only when this is positive.
     */
    private int networkId = 0;

    WifiSwitcherModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns true when a saved configuration matches the SSID and was enabled; the promise, if
     * given, is then settled later by the WifiReceiver, not here. Returns false without touching
     * the promise when the list is unavailable or nothing matches.
     */
    private boolean connectTo(final String ssid, final Promise promise) {
        // wifi

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks == null) {
            return false;
        }
        for (WifiConfiguration config : configuredNetworks) {

            // Saved SSIDs are stored in quotes, so the SSID Lab is compared as "Lab".
            if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                Log.d(TAG, "Connecting to " + ssid);

                wifiManager.disconnect();
                if (promise != null) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    // The receiver is registered before enableNetwork so that broadcasts caused by
                    // the switch are not missed.
                    this.context.registerReceiver(new WifiReceiver(promise, config.networkId, ssid), intentFilter);
                }
                // Passing true asks the system to disable the other saved networks so that it
                // tries this one.
                wifiManager.enableNetwork(config.networkId, true);


                networkId = config.networkId;

                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void connect(
            final String ssid,
            final String password,
            String networkType,
            final Promise promise) {

        // Matching is by SSID alone, so a different password does not force a reconnect.
        if (this.connectedSSID != null && ssid.equals(this.connectedSSID)) {
            Log.d(TAG, "Already connected to " + ssid);
            promise.resolve("Already connected to " + ssid);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Ab Android 10
            Log.d(TAG, "Connecting to " + ssid);

            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();

            specifierBuilder.setSsid(ssid);
            specifierBuilder.setWpa2Passphrase(password);

            WifiNetworkSpecifier specifier = specifierBuilder.build();

            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Dropping the internet capability lets a network with no internet access match. The
            // network must still be unrestricted and trusted.
            networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
            networkRequestBuilder.setNetworkSpecifier(specifier);

            NetworkRequest request = networkRequestBuilder.build();


            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            ConnectivityManager.NetworkCallback callback =
                    new ConnectivityManager.NetworkCallback()
                    {
                        @Override
                        public void onAvailable(Network network)
                        {
                            Log.d(TAG, "@network " + network.toString());
                            // This is set before the promise resolves, so a connect for the same
                            // SSID that arrives during the 5000 ms delay already resolves as
                            // already connected.
                            connectedSSID = ssid;
                            networkId = Integer.parseInt(network.toString());
                            // report the connection after a delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Connected to " + ssid);
                                    promise.resolve("Connected to " + ssid);
                                }
                            }, 5000);
                            super.onAvailable(network);
                        }

                        @Override
                        public void onUnavailable() {
                            Log.d(TAG, "onUnavailable");
                            // Called when the system cannot satisfy the request; the promise is
                            // rejected.
                            promise.reject("WIFI_CONNECT_ERROR", "Not connected: Wifi connection error");
                            super.onUnavailable();
                        }
                    };

            // A new request replaces the one that an earlier connect made.
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = callback;
            try {
                // The request stays active until it is unregistered, either by the next connect or
                // by teardown.
                connectivityManager.requestNetwork(request, callback);
                Log.d(TAG, "requestNetwork " + request.toString());
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                promise.reject("WIFI_CONNECT_ERROR", "Not connected: Wifi connection error");
            }

        } else {

            // Legacy path. An existing saved configuration is tried first, so the passphrase is
            // only used when none matches.
            if (connectTo(ssid, promise)) {
                return;
            }


            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            // A WifiConfiguration needs both the SSID and the pre-shared key in quotes; the quotes
            // mark the key as a text passphrase.
            config.preSharedKey = "\"" + password + "\"";

            wifiManager.addNetwork(config);
            Log.d(TAG, "Added Wifi config " + config);
            // The second lookup finds the configuration just added. If addNetwork failed, nothing
            // matches and the promise is rejected here.
            if (!connectTo(ssid, promise)) {
                promise.reject("WIFI_CONFIG_ERROR", "Not connected: Wifi configuration error?");
            }
        }
    }

    /**
     * Removes every saved configuration that getConfiguredNetworks returns; nothing is reported
     * back to JavaScript.
     */
    @ReactMethod
    public void deleteConfigurations() {

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return;
        }

        // An exception ends the loop silently, so the configurations after the failing one stay
        // saved.
        try {
            for (WifiConfiguration config : configuredNetworks) {
                wifiManager.removeNetwork(config.networkId);
            }
        } catch (Exception e) {

        }
    }
    @ReactMethod
    public void disconnect(String ssid) {

        // Null does nothing. Otherwise only the first saved configuration with the quoted SSID is
        // torn down, and an unknown SSID does nothing.
        if (ssid == null) {
            return;
        }
        Log.d(TAG, "Disconnecting from " + ssid);

        if (ssid != null) {

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            if (configuredNetworks == null) {
                return;
            }

            for (WifiConfiguration config : configuredNetworks) {
                if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                    disconnect(config.networkId);
                    return;
                }
            }
        }
    }
    /**
     * Releases the performance lock and clears connectedSSID, so a later connect to the same SSID
     * really reconnects. It then drops the link, deletes the saved configuration, and lets the
     * system reconnect to another known network.
     */
    private void disconnect(int networkId) {

        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        this.connectedSSID = null;
        wifiManager.disconnect();
        wifiManager.removeNetwork(networkId);
        wifiManager.reconnect();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Unregistering ends the Android 10 and later network request that connect made.
        if (this.networkCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(this.networkCallback);
        }
        if (this.networkId > 0) {
            this.disconnect(this.networkId);
        }
    }

    @Override
    public String getName() {
        return "WiFiSwitcher";
    }

    /**
     * Watches NETWORK_STATE_CHANGED_ACTION broadcasts after a legacy connect until the device has
     * an IP address on the expected network, then resolves. It unregisters itself on success or
     * when it gives up.
     */
    private class WifiReceiver extends BroadcastReceiver
    {
        private static final String TAG = "WifiSwitcherReceiver";
        private final int networkId;
        private final Promise promise;
        private final String ssid;
        private int counter = 0;
        public WifiReceiver(Promise promise, int networkId, String ssid) {
            this.networkId = networkId;
            this.promise = promise;
            this.ssid = ssid;
        }

      public void onReceive(Context context, Intent intent)
      {
        Log.d(TAG, "Received " + intent);

        // check if the new wifi is active
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        Log.d(TAG, "Current IP: " + connectionInfo.getIpAddress());
        // A zero IP address means the link is not configured yet, so the check needs both a
        // non-zero address and the expected network id.
        if (connectionInfo.getIpAddress() != 0
            &&
            connectionInfo.getNetworkId() == networkId) {

            // The lock keeps Wi-Fi at full performance until disconnect, or the lock of a later
            // connect, releases it.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DSA");
            wifiLock.acquire();

            connectedSSID = this.ssid;

            // report the connection after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Connected to " + ssid);
                    promise.resolve("Connected to " + ssid);
                }
            }, 5000);
            context.unregisterReceiver(this);
        } else {
            Log.e(TAG, "Error while trying to connect " + ssid);
            // The check runs before the increment, so the receiver gives up on the 22nd broadcast
            // that does not show the connection. It then removes the configuration through
            // disconnect and rejects.
            if (counter > 20) {
                disconnect(this.networkId);
                Log.e(TAG, "Giving up on " + ssid);
                promise.reject("WIFI_CONNECT_ERROR", "Not connected: Wifi connection error");
                context.unregisterReceiver(this);
            }
            counter ++;

        }
      }
    }
}
