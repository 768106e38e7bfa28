// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void onCatalystInstanceDestroy();
}
