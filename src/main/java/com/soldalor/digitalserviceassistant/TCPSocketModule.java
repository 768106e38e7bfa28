/*
 * Exposes one TCP connection to JavaScript as the TCPSocket module. It tracks the latest Wi-Fi
 * network so each new socket can be bound to it. connect builds a fresh socket, send writes and
 * reads on it, and close shuts it; the blocking work runs in TCPSocketHelper tasks. The Wi-Fi
 * callback is registered in the constructor and renewed by each connect. It only records the
 * network and is removed when the React instance is destroyed.
 */
package com.soldalor.digitalserviceassistant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.IOException;
import java.net.Socket;

public class TCPSocketModule extends ReactContextBaseJavaModule {
    private static final String TAG = "TCPSocketModule";
    /**
     * Replaced on every connect; send and close act on whichever socket is current when they are
     * called.
     */
    private Socket socket = new Socket();
    final private ConnectivityManager connectionManager;
    /**
     * Written by the connectivity callback and read in connect; it stays null until Wi-Fi has been
     * reported available.
     */
    private Network currentNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;

    TCPSocketModule(ReactApplicationContext context) {
        super(context);
        this.connectionManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.bindProcessToWifi();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        close();
        // Tears down both the socket and the Wi-Fi callback so neither outlives the React
        // instance.
        if (networkCallback != null) {
            this.connectionManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public String getName() {
        return "TCPSocket";
    }

    private void bindProcessToWifi() {

        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // Each call replaces the callback that an earlier call registered.
        if (networkCallback != null) {
            this.connectionManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Binding socket to network" + network.toString());
                currentNetwork = network;
            }
        };
        this.connectionManager.registerNetworkCallback(requestBuilder.build(), networkCallback);
    }

    @ReactMethod
    public void connect(String ipAddress, Integer port, Promise promise) {
        // reconnect
        this.bindProcessToWifi();

        // disconnect old socket (if exists)
        this.close();

        this.socket = new Socket();
        // Uses the network last reported as available, because the callback just registered may
        // not have fired yet. If binding fails, the error is only printed and the socket connects
        // unbound.
        if (this.currentNetwork != null) {
            try {
                this.currentNetwork.bindSocket(this.socket);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The promise settles from the background task, not from this method.
        new TCPSocketHelper.AsyncConnect(this.socket, ipAddress, port).execute(promise);

    }

    @ReactMethod
    public void send(ReadableArray data, Integer responseBytes, Promise promise) {

        // Uses whichever socket the last connect created; before any connect it is not connected,
        // so the send rejects.
        new TCPSocketHelper.AsyncWrite(this.socket).execute(promise, data, responseBytes);
    }


    @ReactMethod
    public void close() {
        TCPSocketHelper.close(this.socket);
    }
}
