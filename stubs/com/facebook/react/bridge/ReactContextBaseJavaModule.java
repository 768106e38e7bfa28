// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

  /**
   * React Native keeps this context. This stub drops it.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }

  @Override
  public void onCatalystInstanceDestroy() {
  }
}
