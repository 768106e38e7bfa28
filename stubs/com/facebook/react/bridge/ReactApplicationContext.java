// Stand-in for React Native, which is not served here: only the members this app calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The application's context, as the modules of one React instance share it. */
public class ReactApplicationContext extends ContextWrapper {

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
