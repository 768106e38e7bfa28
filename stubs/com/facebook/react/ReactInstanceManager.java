// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The native modules of a running instance, under the names that JavaScript's NativeModules uses. */
public class ReactInstanceManager {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  ReactInstanceManager(ReactApplicationContext context, List<ReactPackage> packages) {
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        // Duplicates replace earlier modules. React Native throws instead.
        modules.put(module.getName(), module);
      }
    }
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  void destroy() {
    for (NativeModule module : modules.values()) {
      module.onCatalystInstanceDestroy();
    }
  }
}
