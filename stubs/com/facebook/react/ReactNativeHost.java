// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Holds the app's one React instance, made from the packages that getPackages() lists. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager =
          new ReactInstanceManager(new ReactApplicationContext(application), getPackages());
    }
    return reactInstanceManager;
  }

  /** Tears the instance down; the next getReactInstanceManager() makes a new one. */
  public void clear() {
    if (reactInstanceManager != null) {
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
  }
}
