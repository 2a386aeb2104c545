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
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
  private static void step() {
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  @Test
  public void run() {
    ShadowChoreographer.setPaused(true);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    IGWebView.globalInit(activity);
    step();
    IGWebView.tCreateWebView(0);
    step();
    IGWebView.tLoadHTML(0, 320, 50, "<html><body><p>Ad</p></body></html>", "example-html");
    step();
    IGWebView view = IGWebView.views[0];
    shadowOf(view).getWebViewClient().onPageFinished(view, view.currentUrl);
    String patch = shadowOf(view).getLastLoadedUrl();
    System.out.println("host: page finished, patch run: " + patch.substring(0, patch.indexOf(';') + 1));
    view.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
    IGWebView.tRenderFrame(0);
    step();
    IGWebView.updateBitmap(0, true);
    IGWebView.tLoadURL(0, 300, 250, "https://ads.example/creative.html", "example-url");
    step();
    System.out.println("host: loading " + shadowOf(view).getLastLoadedUrl());
    IGWebView.tUnload(0);
    step();
    System.out.println("host: unloaded, now " + shadowOf(view).getLastLoadedUrl());
    IGWebView.globalFree();
  }
}
