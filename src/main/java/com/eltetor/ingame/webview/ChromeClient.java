package com.eltetor.ingame.webview;

import android.webkit.WebChromeClient;

// WebChromeClient's defaults open no window for window.open, though multiple windows are on.
public final class ChromeClient extends WebChromeClient {
}
