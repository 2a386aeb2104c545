/*
 * Hosts up to 16 WebViews, each in a numbered slot, whose pages are painted offscreen into a pair
 * of bitmaps and handed to native code rather than shown or touched directly. Native code calls
 * the static t-prefixed methods from its own threads, and each posts the real work (create, load
 * HTML or URL, render, unload) to the main looper. A view's onDraw only marks it dirty and
 * notifies native code; renderFrame later paints into the back bitmap, swaps it with the front one
 * and reports the frame, while updateBitmap lets native code read the front bitmap under that
 * bitmap's lock. Each load arms a timeout, and slow rendering over recent frames disables the
 * view. globalInit must run before any view is created, since construction reads the activity and
 * the default interval it stores.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class IGWebView extends WebView {
  static final String TAG = "AdSdk/IGWV";

  /**
   * Index into views, and the first argument this view passes to every native callback.
   */
  public int slot;
  /**
   * URL of the load in progress; load errors and patch injection for any other URL are ignored,
   * and unload sets it to about:blank.
   */
  public String currentUrl;
  /**
   * Holds the last completed frame and is swapped with backBitmap after each render; both stay
   * null until resize runs on the first load.
   */
  public Bitmap frontBitmap;
  public Bitmap backBitmap;
  public Canvas frontCanvas;
  public Canvas backCanvas;
  /**
   * Copies defaultUpdateInterval when the view is constructed, so globalInit must have set it
   * first; setAutoUpdateInterval changes it later.
   */
  public final AtomicInteger autoUpdateInterval = new AtomicInteger(defaultUpdateInterval);
  public long lastRenderTime = 0;
  /**
   * Counts renders and is never reset here, so the slow-frame check stays active across loads once
   * eight frames have passed.
   */
  public int frameCount = 0;
  public final int[] frameTimes = new int[summedFrames];

  public boolean failed = false;
  public boolean renderingEnabled = true;
  /**
   * Set by onDraw and cleared by renderFrame, so one render serves any number of draws in between.
   */
  public boolean needsRedraw = false;
  public boolean unloaded = false;
  /**
   * Set when a draw arrives after unload; renderFrame clears it.
   */
  public boolean finalFrame = false;
  public String adId = "<unset>";

  // Requested width; patched into the injected JS when not -1.
  public int width = -1;
  // Requested height; patched into the injected JS when not -1.
  public int height = -1;

  // Should only be invoked on the main UI thread.
  public IGWebView(Context context) {
    super(context);
  }

  public IGWebView(Context context, AttributeSet set) {
    super(context, set);
  }

  public IGWebView(Context context, AttributeSet set, int defStyleAttr) {
    super(context, set, defStyleAttr);
  }

  public static Activity activity;
  public static int defaultUpdateInterval;
  public static int loadTimeoutMs = 10000;
  public static LifecycleCallbacks lifecycleCallbacks;

  /**
   * Uses a 250 ms default update interval and a 10 s load timeout.
   */
  public static void globalInit(Activity mainActivity) {
    globalInit(mainActivity, 250, 10000);
  }

  public static void globalInit(
    Activity mainActivity, int pDefaultUpdateInterval, int pLoadTimeoutMs) {

    activity = mainActivity;
    defaultUpdateInterval = pDefaultUpdateInterval;
    loadTimeoutMs = pLoadTimeoutMs;

    // Posted because the animator needs a looper thread and WebViews must be created on the main
    // thread.
    new Handler(Looper.getMainLooper()).post(IGWebView::initUserAgent);
    lifecycleCallbacks = new LifecycleCallbacks();
    // Registered on the application, so globalFree must unregister it through the same activity.
    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
  }

  /**
   * Starts the shared frame animator only once, with a Long.MAX_VALUE duration so it keeps
   * ticking, then reports the default WebView user agent to native code; if creating the throwaway
   * WebView throws, an empty string is reported instead.
   */
  public static void initUserAgent() {
    if (frameAnimator == null) {
      frameAnimator = new TimeAnimator();
      frameAnimator.setTimeListener(new FrameTicker());
      frameAnimator.setDuration(Long.MAX_VALUE);
      frameAnimator.start();
    }

    try {
      setUserAgent(new WebView(activity).getSettings().getUserAgentString());
    } catch (Exception e) {
      setUserAgent("");
    }
  }

  public static TimeAnimator frameAnimator;

  /**
   * Leaves frameAnimator and every view in views in place.
   */
  public static void globalFree() {
    if (activity != null) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    activity = null;
  }

  private static final int viewCount = 16;
  /**
   * Indexed by slot, so slots run 0 to 15; any other slot throws ArrayIndexOutOfBoundsException.
   */
  public static final IGWebView[] views = new IGWebView[viewCount];
  public static int activeCount = 0;
  /**
   * Appended to loadHTML base URLs so consecutive loads get distinct currentUrl values, such as #0
   * then #1.
   */
  public static long urlSequence = 0;

  /**
   * firstTry is taken on the requesting thread, so the first log line shows how long the posted
   * task waited in the queue.
   */
  public static void openWebView(final int slot, final long firstTry) {
    final long t0 = System.currentTimeMillis();

    final IGWebView v;
    scopeEnter("ctor");
    // Each scopeEnter is paired with scopeExit in finally so the native scope stack stays balanced
    // even if construction throws.
    try {
      v = new IGWebView(activity);
      v.slot = slot;
    } finally {
      scopeExit();
    }

    final long t1 = System.currentTimeMillis();

    scopeEnter("init");
    try {
      v.init();
    } finally {
      scopeExit();
    }

    final long t2 = System.currentTimeMillis();

    // Attaching to the activity gives the view a window and layout; 300x250 holds until resize
    // applies the load's size.
    activity.addContentView(v, new FrameLayout.LayoutParams(300, 250));

    final long t3 = System.currentTimeMillis();

    CookieManager.getInstance().setAcceptThirdPartyCookies(v, true);

    // Stored only after setup succeeds; the load, render and unload paths index views directly, so
    // they must run after creation.
    views[slot] = v;

    changeState(slot, 1, 2, false);

    Log.d(TAG, String.format(
      "OpenWebView wait time: %d ms, createWebView took %d ms",
      t0 - firstTry, t3 - t0));
    Log.d(TAG, String.format(
      "OpenWebView metrics (ms): ctor=%d init=%d acv=%d",
      t1 - t0, t2 - t1, t3 - t2));
  }

  /**
   * Transparent background with no padding keeps empty page areas transparent in the cleared
   * bitmap; JavaScript and DOM storage are on, file access off.
   */
  public final void init() {
    setClickable(false);
    setFocusable(false);
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    setBackgroundColor(Color.TRANSPARENT);
    setPadding(0, 0, 0, 0);

    WebSettings settings = getSettings();

    settings.setUseWideViewPort(true);
    settings.setDisplayZoomControls(false);
    settings.setBuiltInZoomControls(false);
    settings.setSupportZoom(false);
    settings.setJavaScriptEnabled(true);
    settings.setSupportMultipleWindows(true);
    settings.setAllowFileAccess(false);
    settings.setDomStorageEnabled(true);

    setWebChromeClient(new ChromeClient());
    setWebViewClient(new ViewClient(this));
  }

  @Override
  public final boolean performClick() {
    return false;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    return false; // We do not pass clicks on to the WebView.
  }

  @Override
  public final void onDraw(Canvas canvas) {
    needsRedraw = true;
    if (unloaded) {
      finalFrame = true;
    }
    onInvalidate(slot);
  }

  /**
   * Builds the script once into the shared PatchData.js by chaining each byte through an
   * accumulator, so each output byte depends on all earlier ones, then patches in this view's size
   * on every call.
   */
  private String getPatchJS() {
    long t0 = System.nanoTime();
    if (PatchData.js == null) {
      final byte magic = 31;
      final byte crc = 19;
      byte accum = 0;
      byte[] bytes = new byte[772];
      for (int i = 0; i < bytes.length; i++) {
        byte b = PatchData.encoded[i];
        b += magic;
        b ^= crc;
        accum ^= b;
        accum -= magic;
        accum ^= crc;
        bytes[i] = accum;
      }
      try {
        PatchData.js = new String(bytes, "UTF-8");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    String js = PatchData.js;
    if (width != -1) {
      // Only the first match changes; with width 320, the first "width=-1" becomes "width=320".
      // The pattern also accepts an escaped "\x3d" for the equals sign.
      js = js.replaceFirst("width(=|\\\\x3d)-1", "width=" + width);
    }
    if (height != -1) {
      js = js.replaceFirst("height(=|\\\\x3d)-1", "height=" + height);
    }
    Log.i(TAG, String.format("getPatchJS (main) took %.2f ms", (System.nanoTime() - t0) / 1_000_000.0));
    return js;
  }

  /**
   * Both bitmaps are reallocated together, and only when the size changes, so they always match;
   * at ARGB_8888 a 300x250 bitmap takes 300,000 bytes.
   */
  public final void resize(int w, int h) {
    setLayoutParams(new FrameLayout.LayoutParams(w, h));
    if (frontBitmap == null || frontBitmap.getWidth() != w || frontBitmap.getHeight() != h) {
      frontBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      frontCanvas = new Canvas(frontBitmap);
      backBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      backCanvas = new Canvas(backBitmap);
    }
    changeState(slot, 0, 4, false);
  }

  /**
   * One watchdog per view; each load clears any armed timeout before posting its own.
   */
  public final TimeoutWatchdog timeoutWatchdog = new TimeoutWatchdog();

  /** Posted when a load starts; runs when the page has not finished within loadTimeoutMs. */
  public final class TimeoutTask implements Runnable {
    private final String call;
    private final String cid;

    public TimeoutTask(String call, String cid) {
      this.call = call;
      this.cid = cid;
    }

    @Override
    public void run() {
      timeoutWatchdog.cancelled = true;
      Log.e(TAG, String.format("%s timed out (cid=%s) on slot %d after %d ms", call, cid, slot, loadTimeoutMs));
      onLoadFailed(currentUrl);
    }
  }

  /**
   * changeState passes bit masks to set and to clear in the native state of a slot.
   */
  public static native void changeState(int slot, int set, int unset, boolean invalidate);

  public static native void onRenderFrame(int slot);

  public static native void onInvalidate(int slot);

  public static native void onUpdateBitmap(int slot, Bitmap bmp, boolean firstTime);

  public static native void onActivityResumed();

  public static native void onActivityDestroyed();

  public static native void mainThreadInit();

  public static native void setUserAgent(String userAgent);

  public static native void reportError(String message);

  public static native void scopeEnter(String name);

  public static native void scopeExit();

  static {
    // Loaded when the class initialises, before any native method can be called.
    System.loadLibrary("eltetor-sdk-ingame-webview");
  }

  // Marks the load as failed when the error belongs to the current URL.
  public final void onLoadFailed(String url) {
    // url must not be null, since equals is called on it.
    if (url.equals(currentUrl)) {
      failed = true;
      changeState(slot, 2040, 256, false);
    }
  }

  /**
   * Runs the size-patched script in the page through a javascript: URL, only while the page is
   * still the current one.
   */
  public final void injectPatchJS(String url) {
    if (url.equals(currentUrl)) {
      loadUrl("javascript:" + getPatchJS());
    }
  }

  public final void loadHTML(int pWidth, int pHeight, String html, String pAdId) {
    width = pWidth;
    height = pHeight;

    final long t0 = System.nanoTime();
    resize(pWidth, pHeight);
    final long t1 = System.nanoTime();

    adId = pAdId;
    // A fresh base URL per load lets stale callbacks from the previous page be told apart.
    currentUrl = "https://ingame.adsdk.example/#" + urlSequence++;
    failed = false;
    unloaded = false;
    renderingEnabled = true;
    lastRenderTime = 0;

    // A leftover timeout would read the new currentUrl when it fires and fail this load, so it is
    // removed first.
    if (!timeoutWatchdog.cancelled) {
      timeoutWatchdog.cancelled = true;
      timeoutWatchdog.handler.removeCallbacksAndMessages(null);
    }
    timeoutWatchdog.handler.postDelayed(new TimeoutTask("loadDataWithBaseURL", pAdId), loadTimeoutMs);
    timeoutWatchdog.cancelled = false;

    loadDataWithBaseURL(currentUrl, html, "text/html", "utf-8", null);

    final long t2 = System.nanoTime();
    Log.i(TAG, String.format("LoadHTML (main) took %.2f ms (resize=%.2f ms)", (t2 - t0) / 1_000_000.0, (t1 - t0) / 1_000_000.0));
  }

  public final void loadURL(int pWidth, int pHeight, String pUrl, String pAdId) {
    width = pWidth;
    height = pHeight;

    final long t0 = System.nanoTime();
    resize(pWidth, pHeight);
    final long t1 = System.nanoTime();

    adId = pAdId;
    currentUrl = pUrl;
    failed = false;
    unloaded = false;
    renderingEnabled = true;
    lastRenderTime = 0;

    // Reports the new load's state to native code before navigation starts.
    changeState(slot, 2040, 0, false);

    if (!timeoutWatchdog.cancelled) {
      timeoutWatchdog.cancelled = true;
      timeoutWatchdog.handler.removeCallbacksAndMessages(null);
    }
    timeoutWatchdog.handler.postDelayed(new TimeoutTask("loadUrl", pAdId), loadTimeoutMs);
    timeoutWatchdog.cancelled = false;

    loadUrl(pUrl);

    final long t2 = System.nanoTime();
    Log.i(TAG, String.format("LoadURL (main) took %.2f ms (resize=%.2f ms)", (t2 - t0) / 1_000_000.0, (t1 - t0) / 1_000_000.0));
  }

  /**
   * Flags are set before navigating to about:blank so the draws that follow set finalFrame instead
   * of rendering.
   */
  public static void unload(int slot) {
    scopeEnter("unload(IGWV/Java)");
    try {
      IGWebView view = views[slot];
      view.adId = "<unloaded>";
      view.currentUrl = "about:blank";
      view.failed = true;
      view.unloaded = true;
      view.renderingEnabled = false;
      // 255 << 3 equals 2040, the same mask that loadURL sets and onLoadFailed sets.
      changeState(view.slot, 255 << 3, 0, false);
      view.loadUrl(view.currentUrl);

      // Cleared after navigating so a pending timeout cannot fire for the blank page.
      if (!view.timeoutWatchdog.cancelled) {
        view.timeoutWatchdog.cancelled = true;
        view.timeoutWatchdog.handler.removeCallbacksAndMessages(null);
      }
    } finally {
      scopeExit();
    }
  }

  private static final int summedFrames = 7;
  /**
   * A sum of 231 over seven frames means an average of at least 33 ms per frame.
   */
  private static final int frameSumThreshold = 231; // 33 * 7

  /**
   * Returns true whenever a render was attempted, even one that threw, and false when rendering is
   * disabled, nothing is dirty, or no bitmaps exist yet.
   */
  public final boolean renderFrame() {
    if (renderingEnabled && needsRedraw && backBitmap != null) {
      scopeEnter("renderFrame(IGWV/Java)");
      try {
        changeState(slot, 128, 0, true);
        final long t0 = SystemClock.uptimeMillis();

        lastRenderTime = t0;
        needsRedraw = false;
        finalFrame = false;
        scopeEnter("PaintToCanvas");
        try {
          // updateBitmap holds the same bitmap's monitor while native code reads it, so a bitmap
          // is never painted and read at once.
          synchronized (backBitmap) {
            // CLEAR wipes the previous frame, which would otherwise show through transparent page
            // areas.
            backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            backCanvas.save();
            // Shifting by the scroll offset maps the visible region onto the bitmap origin.
            backCanvas.translate(-getScrollX(), -getScrollY());
            // Do serialized rendering of the current state into our back bitmap.
            super.onDraw(backCanvas);
            backCanvas.restore();
          }
        } finally {
          scopeExit();
        }

        // Swapping makes the new frame the front and reuses the old front as the next back buffer,
        // so no bitmap is allocated per frame.
        final Canvas tempBackCanvas = backCanvas;
        final Bitmap tempBackBitmap = backBitmap;
        backCanvas = frontCanvas;
        backBitmap = frontBitmap;
        frontCanvas = tempBackCanvas;
        frontBitmap = tempBackBitmap;

        onRenderFrame(slot);

        // Kill the ad if the last frames took too long to render in total.
        final int frame = frameCount++;
        // Frames 0 to 7 are skipped as warm-up. Frame 8 writes slot 1 while the other slots are
        // still zero, so a single 231 ms frame is enough to disable the view.
        if (frame > 7) {
          frameTimes[frame % summedFrames] = (int) (SystemClock.uptimeMillis() - t0);
          int sum = 0;
          for (int i = 0; i < summedFrames; ++i) {
            sum += frameTimes[i];
          }
          if (sum >= frameSumThreshold) {
            Log.e(TAG, String.format("killing current ad (cid=%s) on slot %d since it's taking too long to render (last %d frame sum): %d (actual) >= %d (threshold)", adId, slot, summedFrames, sum, frameSumThreshold));
            renderingEnabled = false;
            failed = true;
            // Clearing the times lets the next load start from zero instead of inheriting the slow
            // sum.
            for (int i = 0; i < summedFrames; ++i) {
              frameTimes[i] = 0;
            }
            loadUrl("about:blank");
            if (!timeoutWatchdog.cancelled) {
              timeoutWatchdog.cancelled = true;
              timeoutWatchdog.handler.removeCallbacksAndMessages(null);
            }
            changeState(slot, 0, 1024, false);
          }
        }
      } catch (final Exception ex) {
        Log.e(TAG, "Exception in xRenderFrame:");
        ex.printStackTrace();
        reportError("[IGWV exception] [cid=" + adId + "] " + Log.getStackTraceString(ex));
      } finally {
        scopeExit();
      }
      return true;
    }
    return false;
  }

  /**
   * Runs on the caller's thread; the AtomicInteger makes the new value visible to other threads.
   */
  public static void setAutoUpdateInterval(int slot, int interval) {
    views[slot].autoUpdateInterval.set(interval);
  }

  /**
   * Runs on the caller's thread and returns early until resize has allocated bitmaps.
   */
  public static void updateBitmap(int slot, boolean firstTime) {
    final Bitmap bitmap = views[slot].frontBitmap;
    if (bitmap == null) {
      return;
    }
    synchronized (bitmap) {
      onUpdateBitmap(slot, bitmap, firstTime);
    }
  }

  public static void tCreateWebView(final int slot) {
    final long t0 = System.currentTimeMillis();
    // Posts to the main looper run in order, so loads posted after this create find views[slot]
    // already set.
    new Handler(Looper.getMainLooper()).post(() -> {
      mainThreadInit();
      scopeEnter("createWebView(IGWV/Java)");
      try {
        openWebView(slot, t0);
      } finally {
        scopeExit();
      }
    });
  }

  public static void tLoadHTML(
    final int slot, final int width, final int height,
    final String html, final String cid) {
    new Handler(Looper.getMainLooper()).post(() -> {
      scopeEnter("loadHTML(IGWV/Java)");
      try {
        views[slot].loadHTML(width, height, html, cid);
      } finally {
        scopeExit();
      }
    });
  }

  public static void tLoadURL(
    final int slot, final int width, final int height,
    final String url, final String cid) {
    new Handler(Looper.getMainLooper()).post(() -> {
      scopeEnter("loadURL(IGWV/Java)");
      try {
        views[slot].loadURL(width, height, url, cid);
      } finally {
        scopeExit();
      }
    });
  }

  /**
   * The result is dropped; renderFrame opens its own native scope.
   */
  public static void tRenderFrame(final int slot) {
    new Handler(Looper.getMainLooper()).post(() -> {
      views[slot].renderFrame();
    });
  }

  public static void tUnload(final int slot) {
    new Handler(Looper.getMainLooper()).post(() -> {
      unload(slot);
    });
  }
}
