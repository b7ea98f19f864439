/*
 * Drives Main through Robolectric against a Box that advertises the service, and checks the texts
 * and enabled states the screen shows for each Bluetooth job: opening, connecting, refusals, scan
 * timeout, live polling, scale writes, calibration and link loss. When a device should be in
 * range, a test builds the Box before connecting. connect taps the button, answers the permission
 * request and runs the main looper for one second. Start.run advances the looper clock in tenths
 * of a second, so every timing assertion here counts seconds of looper clock.
 */
package fr.garrinor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Bluetooth jobs through Main, with the box's stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  BluetoothAdapter adapter;
  Main main;

  /**
   * Runs before each test: switches the adapter on, starts the update server (once per JVM) and
   * launches Main as the launcher does.
   */
  @Before public void phone() throws Exception {
    adapter = Start.adapter();
    main = Start.launch();
  }

  /**
   * allow decides whether the permission request is granted; connectRefusals shows the status text
   * a denial leaves.
   */
  void connect(boolean allow) throws Exception { Start.connect(main, allow); }

  String status() { return main.status.getText().toString(); }

  /**
   * With no Box in range the firmware field shows a dash. After two seconds the startup update
   * check has ended as unavailable, and its button is enabled again.
   */
  @Test public void screenOpensAsTheLauncherOpensIt() throws Exception {
    Start.run(2);
    assertEquals("Connecter", main.btn.getText().toString());
    assertEquals("ESP32   —    •    Android   0.4", main.fw.getText().toString());
    assertEquals("Vérification indisponible. Le Bluetooth reste utilisable.", main.news.getText().toString());
    assertEquals("Vérifier les mises à jour", main.checkBtn.getText().toString());
    assertTrue(main.checkBtn.isEnabled());
  }

  /**
   * A Box on version 6 with the update characteristic: the firmware field picks up 6 once
   * connected, and a second tap on the same button disconnects.
   */
  @Test public void connectsToTheBoxAndDisconnects() throws Exception {
    new Box(adapter, 6, true);
    connect(true);
    assertEquals("Pulse-DMX   •   Connecté", status());
    assertEquals("ESP32   6   •   Android   0.4", main.fw.getText().toString());
    assertTrue(main.cal.isEnabled() && main.slider.isEnabled());
    main.btn.performClick();
    assertEquals("Déconnecté", status());
    assertEquals("Connecter", main.btn.getText().toString());
  }

  @Test public void connectRefusals() throws Exception {
    new Box(adapter, 6, true);
    connect(false);
    assertEquals("Autorise les appareils à proximité.", status());
    // Even with permission granted, a switched-off adapter stops the attempt.
    shadowOf(adapter).setEnabled(false);
    connect(true);
    assertEquals("Active le Bluetooth du téléphone.", status());
  }

  /**
   * No Box is built, so the scan finds nothing. At 14 s of clock (1 s from connect plus 13) it is
   * still searching, and by 16 s it has given up, which bounds the timeout near 15 s.
   */
  @Test public void noBoxStopsAfterFifteenSecondsAndCancelStopsTheScan() throws Exception {
    connect(true);
    assertEquals("Annuler", main.btn.getText().toString());
    Start.run(13);
    assertEquals("Recherche de Pulse-DMX…", status());
    Start.run(2);
    assertEquals("ESP32 introuvable. Vérifie PulseBLE.", status());
    // A fresh scan cancelled at once must stay stopped: 16 s later the earlier timeout has not
    // rewritten the status.
    connect(true);
    main.btn.performClick();
    assertEquals("Déconnecté", status());
    Start.run(16);
    assertEquals("Déconnecté", status());
  }

  @Test public void oldFirmwareStillPolls() throws Exception {
    // A Box on version 3 with no update characteristic. Data polling still works, but calibration,
    // which writes to the update characteristic, stays disabled.
    Box box = new Box(adapter, 3, false);
    connect(true);
    assertEquals("Ancien firmware • Premier chargement par USB requis", main.fw.getText().toString());
    box.turn(12);
    Start.run(1);
    assertTrue(main.stats.getText().toString().startsWith("Position   12\n"));
    assertTrue(!main.cal.isEnabled());
  }

  @Test public void liveStatusFollowsTheBox() throws Exception {
    Box box = new Box(adapter, 6, true);
    connect(true);
    // The data read sends position as a low byte then a high byte, so -300 comes back right only
    // if the app reads those two bytes as a signed 16-bit value. The last byte, 1, is what shows
    // as OLED initialisé.
    box.turn(-300);
    box.press(false);
    box.press(false);
    box.press(true);
    Start.run(1);
    assertEquals("Position   -300\nClics   2     Longs   1\nOLED   initialisé", main.stats.getText().toString());
    // The level and the peak count change with time, so these compare against values on the same
    // screen rather than fixed numbers.
    assertEquals(main.bar.getProgress() + " %", main.meter.getText().toString());
    assertEquals("Pics détectés   " + box.peaks, main.peaks.getText().toString());
    assertEquals("Échelle   100 %", main.gain.getText().toString());
  }

  /**
   * Presses at the view's middle, moves to that fraction of its width and lifts, all within 100 ms
   * of event time, so a slider jumps toward that point.
   */
  void drag(View view, float fraction) {
    long t = SystemClock.uptimeMillis();
    float y = view.getHeight() / 2f, x = view.getWidth() * fraction;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test public void sliderWritesTheScaleAndTheBoxShowsIt() throws Exception {
    Box box = new Box(adapter, 6, true);
    connect(true);
    // A drag to 90 % lands above 150. The Box keeps value[0] & 255, so the scale must travel as
    // one unsigned byte, and the gain label then shows the value as read back.
    drag(main.slider, 0.9f);
    int scale = main.slider.getProgress();
    assertTrue(scale > 150);
    Start.run(1);
    assertEquals(scale, box.scale);
    assertEquals("Échelle   " + scale + " %", main.gain.getText().toString());
  }

  @Test public void calibrationSendsCAndComesBack() throws Exception {
    Box box = new Box(adapter, 6, true);
    connect(true);
    // The tap opens a confirmation dialog whose positive button sends the command; the Box counts
    // each one-byte 'C' written to the update characteristic.
    main.cal.performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.run(1);
    assertEquals(1, box.calibrations);
    // The button holds the silence prompt through the 5 s capture, then returns enabled.
    assertEquals("Silence pendant 5 s…", main.cal.getText().toString());
    Start.run(5);
    assertEquals("Calibrer le micro", main.cal.getText().toString());
    assertTrue(main.cal.isEnabled());
  }

  @Test public void linkLoss() throws Exception {
    Box box = new Box(adapter, 6, true);
    connect(true);
    // drop reports a disconnection, as a restart or leaving range would; the status shows the loss
    // with a number after it.
    box.drop();
    Start.run(1);
    assertEquals("Connexion perdue • 0", status());
    connect(true);
    // Reads and writes are now accepted but never answered, so after 5 s the app gives up on the
    // link.
    box.silent = true;
    Start.run(5);
    assertEquals("Pas de réponse. Reconnecte-toi.", status());
    box.silent = false;
    connect(true);
    // Every write now answers with status 3, and the drag's scale write brings that code into the
    // status.
    box.refuse = 3;
    drag(main.slider, 0.2f);
    Start.run(1);
    assertEquals("Écriture refusée • 3", status());
  }
}
