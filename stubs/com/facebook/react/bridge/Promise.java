// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of a module call. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);

  void reject(String code, String message);
}
