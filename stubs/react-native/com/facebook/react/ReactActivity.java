// Stand-in for React Native's ReactActivity (the host program cannot run on the JVM): the activity
// (a ComponentActivity, as React Native's is) that owns a ReactActivityDelegate and hands it
// lifecycle and back presses.
package com.facebook.react;

import androidx.activity.ComponentActivity;
import android.os.Bundle;

public abstract class ReactActivity extends ComponentActivity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (!delegate.onBackPressed()) {
      super.onBackPressed();
    }
  }

  /** Called when the JavaScript side leaves a back press unhandled. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
