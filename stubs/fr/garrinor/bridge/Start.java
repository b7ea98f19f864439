/*
 * The host's part of a run, as a phone and its user would do it, on Robolectric: the update
 * server's and the box's stand-ins are running, the launcher opens Main, the user taps Connect
 * and allows the two Bluetooth permissions. Some seconds of the main looper later it prints the
 * screen's texts in order and saves a screenshot under target/. Run: mvn -q test -Dtest=Start
 */
package fr.garrinor.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /** The phone's Bluetooth adapter, switched on. */
  static BluetoothAdapter adapter() {
    BluetoothAdapter adapter = org.robolectric.RuntimeEnvironment.getApplication()
        .getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  /** Launches Main as the launcher does, with the stand-ins running. */
  static Main launch() throws Exception {
    Updates.serve(new File(System.getProperty("updates.folder")));
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return Robolectric.buildActivity(Main.class, launcher).setup().get();
  }

  /** Runs the main looper for that many seconds of clock, letting background work land. */
  static void run(double seconds) throws InterruptedException {
    for (int i = 0; i < seconds * 10; i++) {
      Thread.sleep(5);
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
  }

  /** The user answers the app's permission request. */
  static void answer(Activity activity, boolean allow) {
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[asked.requestedPermissions.length];
    java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
  }

  /** The user taps Connect and answers the permission request, then the link comes up. */
  static void connect(Main main, boolean allow) throws Exception {
    main.btn.performClick();
    answer(main, allow);
    run(1);
  }

  static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
  }

  @Test public void start() throws Exception {
    new Box(adapter(), 6, true);
    Main main = launch();
    run(2);
    connect(main, true);
    run(7);
    StringBuilder screen = new StringBuilder();
    View root = main.getWindow().getDecorView();
    texts(root, screen);
    System.out.print(screen);
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    File png = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
