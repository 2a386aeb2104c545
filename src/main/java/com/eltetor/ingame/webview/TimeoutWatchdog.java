/*
 * Timeout state that ViewClient clears; its handler runs callbacks on the main looper.
 */
package com.eltetor.ingame.webview;

import android.os.Handler;
import android.os.Looper;

/** Holds a view's pending load timeout. cancelled is true while no timeout is pending. */
public final class TimeoutWatchdog {
  public boolean cancelled = true;
  public final Handler handler = new Handler(Looper.getMainLooper());
}
