// The start: does the game engine's part, and no more, against IGWebView as the engine calls it.
// The lines that the stand-in NativeLibrary prints show what came back.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.eltetor.ingame.webview.IGWebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /** Runs the main looper for ms milliseconds, one display frame at a time. */
  private static void step(int ms) {
    for (int i = 0; i < ms; i += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** Robolectric has no draw pass: this stands in for Android drawing the view. */
  private static void draw(IGWebView view) {
    view.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void run() {
    ShadowChoreographer.setPaused(true);
    ShadowLog.stream = System.out;
    ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
    IGWebView.globalInit(game.get());
    step(64);
    game.pause().resume();
    IGWebView.tCreateWebView(0);
    step(64);
    IGWebView.tLoadHTML(0, 320, 50, "<html><body><p>Ad</p></body></html>", "example-html");
    step(64);
    IGWebView view = IGWebView.views[0];
    shadowOf(view).getWebViewClient().onPageFinished(view, view.currentUrl);
    String patch = shadowOf(view).getLastLoadedUrl();
    System.out.println("host: page finished, patch run: " + patch.substring(0, patch.indexOf(';') + 1));
    draw(view);
    IGWebView.tRenderFrame(0);
    step(16);
    IGWebView.updateBitmap(0, true);
    System.out.println("host: page drawn again, the frame ticker renders it after 250 ms");
    draw(view);
    step(320);
    IGWebView.tLoadURL(0, 300, 250, "https://ads.example/creative.html", "example-url");
    step(64);
    System.out.println("host: loading " + shadowOf(view).getLastLoadedUrl() + ", which never finishes");
    step(10_000);
    IGWebView.tUnload(0);
    step(64);
    System.out.println("host: unloaded, now " + shadowOf(view).getLastLoadedUrl());
    game.pause().stop().destroy();
    IGWebView.globalFree();
  }
}
