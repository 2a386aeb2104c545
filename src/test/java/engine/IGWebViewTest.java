/*
 * Drives IGWebView's static entry points as the engine would, under Robolectric, and checks
 * NativeLibrary's counters and state array and the shadowed WebView. Each test starts with a
 * resumed activity, calls globalInit and usually fills slot 0, then advances the main looper with
 * step. tearDown resets NativeLibrary and IGWebView's statics so nothing carries into the next
 * test.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.eltetor.ingame.webview.IGWebView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

/** The engine's calls into IGWebView, with NativeLibrary standing in for the engine's side. */
@RunWith(RobolectricTestRunner.class)
public class IGWebViewTest {
  private static final String URL = "https://ads.example/a.html";
  private ActivityController<Activity> controller;
  private Activity activity;

  @Before
  public void setUp() {
    // With the choreographer paused, frame callbacks, and so FrameTicker, run only when step moves
    // the looper clock.
    ShadowChoreographer.setPaused(true);
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    NativeLibrary.reset();
  }

  /** Runs the main looper for ms milliseconds, one display frame at a time. */
  private static void step(int ms) {
    // The loop rounds ms up to whole 16 ms frames: step(20) runs two frames, or 32 ms, and
    // step(992) runs exactly 62.
    for (int i = 0; i < ms; i += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** globalInit with no automatic re-rendering in the time a test takes, then a view in slot 0. */
  private IGWebView create(int loadTimeoutMs) {
    // A 60 s interval keeps FrameTicker from re-rendering on its own.
    IGWebView.globalInit(activity, 60_000, loadTimeoutMs);
    IGWebView.tCreateWebView(0);
    step(64);
    return IGWebView.views[0];
  }

  private IGWebView loaded() {
    create(10_000);
    IGWebView.tLoadURL(0, 320, 50, URL, "cid");
    step(64);
    return IGWebView.views[0];
  }

  private static void draw(IGWebView view) {
    // A 1 by 1 canvas is enough, because only the call to draw matters here.
    view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void globalInitGivesTheUserAgentAndStartsTheFrameAnimator() {
    IGWebView.globalInit(activity);
    step(16);
    assertTrue(NativeLibrary.userAgent.startsWith("Mozilla/"));
    assertTrue(IGWebView.frameAnimator.isRunning());
  }

  @Test
  public void tCreateWebViewAttachesAViewAndSetsItsState() {
    // Bit 2 is preset so the check shows creation clearing it: the state becomes exactly 1, not 3.
    NativeLibrary.state[3] = 2;
    IGWebView.globalInit(activity);
    IGWebView.tCreateWebView(3);
    step(64);
    assertTrue(NativeLibrary.mainThreadInitOnMainLooper);
    // The decor view as root shows the view was added to the given activity's window.
    assertSame(activity.getWindow().getDecorView(), IGWebView.views[3].getRootView());
    assertEquals(1, NativeLibrary.state[3]);
  }

  @Test
  public void drawingInvalidatesAndRenderFrameSwapsOnlyANewFrame() {
    IGWebView view = loaded();
    Bitmap back = view.backBitmap;
    // The draw reports one invalidation. The first render then swaps buffers, so the old back
    // bitmap becomes the front, and counts frame 1.
    draw(view);
    assertEquals(1, NativeLibrary.invalidations[0]);
    IGWebView.tRenderFrame(0);
    step(16);
    assertSame(back, view.frontBitmap);
    assertEquals(1, NativeLibrary.frames[0]);
    // With no draw in between, the second render neither swaps nor counts a frame.
    IGWebView.tRenderFrame(0);
    step(16);
    assertSame(back, view.frontBitmap);
    assertEquals(1, NativeLibrary.frames[0]);
  }

  @Test
  public void slowFramesKillTheAdOnceTheLastSevenSumTo231Ms() {
    IGWebView view = loaded();
    // Under Robolectric, SystemClock.sleep advances the clock, so each engine frame costs 33 ms.
    // Rendering stays on up to the fifteenth frame and is off after it.
    NativeLibrary.frameCostMs = 33;
    for (int frame = 0; frame < 15; frame++) {
      assertTrue(view.renderingEnabled);
      draw(view);
      IGWebView.tRenderFrame(0);
      step(16);
    }
    assertFalse(view.renderingEnabled);
    assertTrue(view.failed);
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    assertEquals(0, NativeLibrary.state[0] & 1024);
  }

  @Test
  public void updateBitmapHandsTheFrontBitmapToTheEngine() {
    loaded();
    IGWebView.updateBitmap(0, true);
    assertEquals(320, NativeLibrary.textures[0].getWidth());
    assertEquals(50, NativeLibrary.textures[0].getHeight());
  }

  @Test
  public void tUnloadBlanksTheView() {
    IGWebView view = loaded();
    // Zeroing first shows that tUnload itself sets all of 2040, that is bits 8 through 1024.
    NativeLibrary.state[0] = 0;
    IGWebView.tUnload(0);
    step(16);
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    assertTrue(view.failed && view.unloaded && !view.renderingEnabled);
    assertEquals(2040, NativeLibrary.state[0]);
  }

  @Test
  public void touchesAndClicksNeverReachThePage() {
    IGWebView view = create(10_000);
    assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    assertFalse(view.performClick());
  }

  @Test
  public void globalFreeLetsTheActivityGoAndEndsItsLifecycleReports() {
    IGWebView.globalInit(activity);
    // After globalFree and a second globalInit, one pause and resume give 1, not 2, so the first
    // registration no longer reports.
    IGWebView.globalFree();
    assertNull(IGWebView.activity);
    IGWebView.globalInit(activity);
    controller.pause().resume();
    assertEquals(1, NativeLibrary.resumed);
  }

  @Test
  public void tLoadHTMLLoadsUnderANewBaseUrlAndPatchesTheSize() {
    IGWebView view = create(10_000);
    IGWebView.tLoadHTML(0, 320, 50, "<p>ad</p>", "cid");
    step(16);
    ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
    // The HTML loads with currentUrl as its base, and both bitmaps take the 320 by 50 size.
    assertEquals(view.currentUrl, data.baseUrl);
    assertEquals("<p>ad</p>", data.data);
    assertEquals(320, view.frontBitmap.getWidth());
    assertEquals(50, view.backBitmap.getHeight());
    shadowOf(view).getWebViewClient().onPageFinished(view, view.currentUrl);
    assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:var width=320,height=50;"));
    // Loading the same HTML again gives it a fresh base URL.
    IGWebView.tLoadHTML(0, 320, 50, "<p>ad</p>", "cid");
    step(16);
    assertNotEquals(data.baseUrl, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
  }

  @Test
  public void tLoadURLLoadsTheUrlAndPatchesItWhenFinished() {
    IGWebView view = loaded();
    assertEquals(URL, shadowOf(view).getLastLoadedUrl());
    assertEquals(2040, NativeLibrary.state[0] & 2040);
    shadowOf(view).getWebViewClient().onPageFinished(view, URL);
    assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:var width=320,height=50;"));
  }

  @Test
  public void onlyTheCurrentUrlsErrorFailsTheLoad() {
    IGWebView view = loaded();
    // An error and a finish for another URL neither fail the load nor run the patch.
    shadowOf(view).getWebViewClient().onReceivedError(view, -2, "old", "https://ads.example/old.html");
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://ads.example/old.html");
    assertFalse(view.failed);
    assertEquals(URL, shadowOf(view).getLastLoadedUrl());
    shadowOf(view).getWebViewClient().onReceivedError(view, -2, "lookup failed", URL);
    assertTrue(view.failed);
    // A failure clears bit 256.
    assertEquals(0, NativeLibrary.state[0] & 256);
  }

  @Test
  public void aLoadThatDoesNotFinishInTimeFails() {
    IGWebView view = create(1000);
    IGWebView.tLoadURL(0, 320, 50, URL, "cid");
    // 62 frames reach 992 ms, under the 1000 ms timeout; two more reach 1024 ms and it fires.
    step(992);
    assertFalse(view.failed);
    step(32);
    assertTrue(view.failed);
    assertEquals(0, NativeLibrary.state[0] & 256);
  }

  @Test
  public void aFinishANewLoadOrAnUnloadCancelsTheTimeout() {
    IGWebView view = create(1000);
    IGWebView.tLoadURL(0, 320, 50, "https://ads.example/first.html", "cid");
    step(608);
    // This load, at 608 ms, restarts the timeout: by 1216 ms the first URL's deadline has passed
    // and nothing has failed.
    IGWebView.tLoadURL(0, 320, 50, URL, "cid");
    step(608);
    assertFalse(view.failed);
    shadowOf(view).getWebViewClient().onPageFinished(view, URL);
    step(2000);
    assertFalse(view.failed);
    // Bit 256, set by the unload, is still set 2000 ms later, so the timeout of this load never
    // fired.
    IGWebView.tLoadURL(0, 320, 50, URL, "cid");
    IGWebView.tUnload(0);
    step(2000);
    assertEquals(256, NativeLibrary.state[0] & 256);
  }

  @Test
  public void theTickerRendersADrawnViewOnceItsIntervalHasPassed() {
    IGWebView.globalInit(activity, 100, 10_000);
    IGWebView.tCreateWebView(0);
    IGWebView.tLoadURL(0, 320, 50, URL, "cid");
    step(128);
    IGWebView view = IGWebView.views[0];
    draw(view);
    // One draw gives one frame. The 320 ms without a draw give none, since renderFrame skips a
    // view with nothing new.
    step(16);
    assertEquals(1, NativeLibrary.frames[0]);
    step(320);
    assertEquals(1, NativeLibrary.frames[0]);
    IGWebView.setAutoUpdateInterval(0, 1000);
    draw(view);
    // This steps to just short of lastRenderTime plus 1000 ms, so the interval has not yet passed;
    // the next 32 ms cross it.
    step((int) (view.lastRenderTime + 1000 - SystemClock.uptimeMillis() - 16));
    assertEquals(1, NativeLibrary.frames[0]);
    step(32);
    assertEquals(2, NativeLibrary.frames[0]);
  }

  @Test
  public void onlyTheGivenActivitysLifecycleReachesTheEngine() {
    IGWebView.globalInit(activity);
    ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
    // Another activity's pause and destroy reach neither counter.
    other.pause().destroy();
    assertEquals(0, NativeLibrary.resumed + NativeLibrary.destroyed);
    controller.pause().resume();
    assertEquals(1, NativeLibrary.resumed);
    controller.pause().stop().destroy();
    assertEquals(1, NativeLibrary.destroyed);
  }
}
