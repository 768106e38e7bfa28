/*
 * Lists the app's two native modules for the React host, both built on the same context handed in
 * by the host.
 */
package com.soldalor.digitalserviceassistant;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the app's native modules, which JavaScript reaches as "TCPSocket" and "WiFiSwitcher".
 */
public class DigitalServiceAssistantPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh pair is made on each call; the host keys modules by getName(), so a clash of
        // names would keep only the later module.
        return Arrays.<NativeModule>asList(
                new TCPSocketModule(reactContext),
                new WifiSwitcherModule(reactContext));
    }
}
