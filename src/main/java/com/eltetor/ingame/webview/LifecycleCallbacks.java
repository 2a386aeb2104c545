/*
 * Registered for every activity in the app, it filters the events down to the activity held in
 * IGWebView's static activity field, and forwards only resume and destroy.
 */
package com.eltetor.ingame.webview;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Passes the resume and destruction of the activity given to globalInit on to the native side. */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
  @Override
  public void onActivityResumed(Activity activity) {
    // This compares identity, so other activities are ignored. Once globalFree has set
    // IGWebView.activity to null, no activity matches.
    if (activity == IGWebView.activity) {
      IGWebView.onActivityResumed();
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activity == IGWebView.activity) {
      IGWebView.onActivityDestroyed();
    }
  }

  /**
   * The remaining callbacks do nothing and exist only because the interface requires them.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
