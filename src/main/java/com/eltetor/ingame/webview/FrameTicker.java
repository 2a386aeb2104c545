/*
 * Runs as the listener of a TimeAnimator and walks IGWebView's shared static views array on each
 * tick, comparing the current uptime with each view's lastRenderTime.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.os.SystemClock;

/**
 * Runs once a display frame on the main thread and re-renders each view whose autoUpdateInterval
 * has passed since its last render. renderFrame skips a view with nothing new to paint.
 */
public final class FrameTicker implements TimeAnimator.TimeListener {
  @Override
  public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
    final long now = SystemClock.uptimeMillis();
    // Empty slots in views are null and are skipped.
    for (IGWebView view : IGWebView.views) {
      // With an interval of 100 and a last render at 1000, a tick at 1099 skips the view and a
      // tick at 1100 renders it.
      if (view != null && now - view.lastRenderTime >= view.autoUpdateInterval.get()) {
        view.renderFrame();
      }
    }
  }
}
