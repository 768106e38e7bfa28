// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A JavaScript array of numbers, held as a plain list. */
public class WritableNativeArray implements WritableArray {
  private final List<Integer> values = new ArrayList<>();

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public int getInt(int index) {
    return values.get(index);
  }

  @Override
  public void pushInt(int value) {
    values.add(value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
