/*
 * Passes WebView callbacks to the owning IGWebView. Every finished page gets the patch script, the
 * current URL's finish disarms the load timeout, and errors go to onLoadFailed.
 */
package com.eltetor.ingame.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hands the page's events to its IGWebView. */
public final class ViewClient extends WebViewClient {
  private final IGWebView view;

  public ViewClient(IGWebView view) {
    this.view = view;
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    view.injectPatchJS(url);
    // A finish for an earlier URL leaves the timer running.
    if (url.equals(view.currentUrl) && !view.timeoutWatchdog.cancelled) {
      view.timeoutWatchdog.cancelled = true;
      // Passing null removes every pending callback on this handler, including the timeout.
      view.timeoutWatchdog.handler.removeCallbacksAndMessages(null);
    }
  }

  // The form called for main-frame errors on every API level.
  @Override
  public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    view.onLoadFailed(failingUrl);
  }
}
