/*
 * The single test method picks an intent, runs that activity through Robolectric's lifecycle, then
 * uses the same decor view twice: print walks it recursively as text, then it is drawn into a
 * bitmap sized from its laid-out width and height and saved.
 */
package com.mivorio.dev603083.app839623;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (not part of the test run): launches the manifest's launcher
 * activity, or the class named by -Dactivity=..., prints its view tree with the texts and writes a
 * PNG of it to -Dpng=... (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    // The screens bind the app's own services, as on a device.
    System.setProperty("robolectric.bindRealServices", "true");
    String name = System.getProperty("activity");
    // Without the activity property the manifest's launch intent is used; a bare name gets the app
    // package, so -Dactivity=Podcast39962 becomes com.mivorio.dev603083.app839623.Podcast39962,
    // while a name with a dot is taken whole.
    Intent intent = name == null || name.isEmpty()
        ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
        : new Intent().setClassName(RuntimeEnvironment.getApplication(), name.contains(".") ? name : "com.mivorio.dev603083.app839623." + name);
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup() takes the activity through create, start and resume and makes it visible, so the
    // decor view has been measured and laid out before its size is read.
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    View root = activity.getWindow().getDecorView();
    print(root, "");

    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
    // The parent directory is created first, so the default target/screen.png can be written even
    // when target does not exist yet.
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("PNG: " + png);
  }

  private static void print(View view, String indent) {
    // A view that is not VISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only ids above 0xffffff, which carry a package byte such as 0x7f in 0x7f0a0001, are looked
    // up as resource entry names; smaller ids such as runtime-generated ones print with no name.
    String id = view.getId() > 0xffffff ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
