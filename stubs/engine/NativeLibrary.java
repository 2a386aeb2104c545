// Stand-in for the game engine's native library eltetor-sdk-ingame-webview, which can't be had
// here: a Robolectric shadow of IGWebView that implements IGWebView's native methods in Java, does
// the engine side's plain work and prints one line a call.
package engine;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import com.eltetor.ingame.webview.IGWebView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Records each native call of IGWebView in public static fields and prints it, with per-view
 * arrays indexed by slot and sized 16, so tests read the results afterward. changeState ORs in set
 * and then clears unset, so a bit in both ends cleared: state 1, set 2, unset 1 gives 2. Because
 * all of it is static, reset must run between tests.
 */
@Implements(IGWebView.class)
public class NativeLibrary extends ShadowWebView {
  public static final int[] state = new int[16];
  public static final int[] frames = new int[16];
  public static final int[] invalidations = new int[16];
  public static final Bitmap[] textures = new Bitmap[16];
  public static final List<String> errors = new ArrayList<>();
  public static final Deque<String> scopes = new ArrayDeque<>();
  public static String userAgent;
  public static boolean mainThreadInitOnMainLooper;
  public static int resumed;
  public static int destroyed;
  /** How long the engine takes for each rendered frame. */
  public static long frameCostMs;

  private static void print(String line) {
    System.out.println("engine: " + line);
  }

  @Implementation
  protected static void changeState(int slot, int set, int unset, boolean invalidate) {
    state[slot] = (state[slot] | set) & ~unset;
    print(String.format("changeState(%d, set=%d, unset=%d, invalidate=%b) -> state %d",
        slot, set, unset, invalidate, state[slot]));
  }

  @Implementation
  protected static void onRenderFrame(int slot) {
    SystemClock.sleep(frameCostMs);
    print("onRenderFrame(" + slot + ") -> frame " + ++frames[slot]);
  }

  @Implementation
  protected static void onInvalidate(int slot) {
    print("onInvalidate(" + slot + ") -> " + ++invalidations[slot]);
  }

  @Implementation
  protected static void onUpdateBitmap(int slot, Bitmap bitmap, boolean firstTime) {
    textures[slot] = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    print(String.format("onUpdateBitmap(%d, %dx%d, firstTime=%b)",
        slot, bitmap.getWidth(), bitmap.getHeight(), firstTime));
  }

  @Implementation
  protected static void onActivityResumed() {
    print("onActivityResumed -> " + ++resumed);
  }

  @Implementation
  protected static void onActivityDestroyed() {
    print("onActivityDestroyed -> " + ++destroyed);
  }

  @Implementation
  protected static void mainThreadInit() {
    mainThreadInitOnMainLooper = Looper.myLooper() == Looper.getMainLooper();
    print("mainThreadInit (main looper: " + mainThreadInitOnMainLooper + ")");
  }

  @Implementation
  protected static void setUserAgent(String agent) {
    userAgent = agent;
    print("setUserAgent(" + agent + ")");
  }

  @Implementation
  protected static void reportError(String message) {
    errors.add(message);
    print("reportError(" + message + ")");
  }

  @Implementation
  protected static void scopeEnter(String name) {
    scopes.push(name);
    print("scopeEnter(" + name + ")");
  }

  @Implementation
  protected static void scopeExit() {
    print("scopeExit(" + scopes.pop() + ")");
  }

  /** Clears what the engine keeps, and IGWebView's statics that outlive a test. Run after each test. */
  public static void reset() {
    Arrays.fill(state, 0);
    Arrays.fill(frames, 0);
    Arrays.fill(invalidations, 0);
    Arrays.fill(textures, null);
    errors.clear();
    scopes.clear();
    userAgent = null;
    mainThreadInitOnMainLooper = false;
    resumed = 0;
    destroyed = 0;
    frameCostMs = 0;
    Arrays.fill(IGWebView.views, null);
    IGWebView.activity = null;
    IGWebView.frameAnimator = null;
  }
}
