/*
 * Exercises the update path of Main, Catalog, Progress and Release, with a local HTTPS server
 * serving SERVED and a Box on the Bluetooth side. The real catalog check refuses the server's
 * signature, so tests build Catalog objects by hand and set them on Main. They then drive refresh,
 * the offer dialog, the download, the firmware transfer and the install steps. Firmware files
 * follow the 108-byte little-endian header that image writes and that the Box checks again on its
 * side. phone waits out the startup check before any test touches main.catalog.
 */
package fr.garrinor.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update jobs through Main and the update server's stand-in, from behind the catalog's signature. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * The folder the server serves: a file written here can be downloaded under its name on the next
   * request.
   */
  static final File SERVED = new File(System.getProperty("updates.folder"));
  BluetoothAdapter adapter;
  Main main;

  /**
   * Waits in tenths of a second until the startup check ends, so its result does not land in the
   * middle of a test.
   */
  @Before public void phone() throws Exception {
    adapter = Start.adapter();
    main = Start.launch();
    while (main.checking) Start.run(0.1);
  }

  /** A catalog as a verified release.json would give it; its fields are set without its constructor. */
  static Catalog catalog(int code, int fw, int minCode, int minDevice, String apkHash, String fwHash) throws Exception {
    // allocateInstance makes a Catalog without running its constructor, so no signature check
    // runs; the fields below are then set by reflection.
    Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafe.setAccessible(true);
    Object maker = unsafe.get(null);
    Catalog c = (Catalog) maker.getClass().getMethod("allocateInstance", Class.class).invoke(maker, Catalog.class);
    // name is derived from code: 4 gives "0.4" and 5 gives "0.5", the text refreshRules expects in
    // its Android offer.
    Object[] values = { code, fw, minCode, minDevice, "0." + code, apkHash, fwHash, "Notes" };
    String[] names = { "code", "fw", "minCode", "minDevice", "name", "apkHash", "fwHash", "notes" };
    for (int i = 0; i < names.length; i++) {
      Field field = Catalog.class.getDeclaredField(names[i]);
      field.setAccessible(true);
      field.set(c, values[i]);
    }
    return c;
  }

  /**
   * Base64 of the SHA-256 digest, the form that apkHash and fwHash hold.
   */
  static String hash(byte[] data) { return Base64.getEncoder().encodeToString(Box.sha256(data)); }

  /** A firmware file: magic, version, body length, body SHA-256, then a body starting with 0xE9. */
  static byte[] image(int version, int length) {
    // Body bytes follow i*7+3, so a flipped byte changes the hash; only the first byte is forced
    // to 0xE9.
    byte[] body = new byte[length];
    for (int i = 0; i < length; i++) body[i] = (byte) (i * 7 + 3);
    body[0] = (byte) 0xE9;
    // Header layout: magic at 0, version at 4, body length at 8, SHA-256 of the body at 12 to 43,
    // then zeros up to 108. The Box reads the same offsets.
    ByteBuffer f = ByteBuffer.allocate(108 + length).order(ByteOrder.LITTLE_ENDIAN);
    f.putInt(Box.MAGIC).putInt(version).putInt(length).put(Box.sha256(body));
    // Jumps past the zero padding to put the body at offset 108.
    f.position(108);
    return f.put(body).array();
  }

  /**
   * Overwrites any earlier file of that name, so a test can serve several versions of 7.ota in
   * turn.
   */
  static byte[] serve(String name, byte[] data) throws IOException {
    Files.write(new File(SERVED, name).toPath(), data);
    return data;
  }

  /** The user taps "Voir la mise à jour", then "Mettre à jour". */
  void accept(Catalog c) throws Exception {
    // Both shown flags are set before refresh. In refreshRules, where they stay unset, refresh
    // opens an offer dialog itself; here the dialog confirmed next is the one the action button
    // opens.
    main.catalog = c;
    main.shownApp = main.shownFW = true;
    main.refresh();
    main.action.performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // One second lets the chosen job start; callers that need more run the looper further.
    Start.run(1);
  }

  String news() { return main.news.getText().toString(); }

  /**
   * Catalog.check throws SecurityException against this server, and the tap shows that as the
   * unavailable text while the button comes back enabled.
   */
  @Test public void checkThroughTheServerIsRefusedByTheSignature() throws Exception {
    main.checkBtn.performClick();
    assertEquals("Vérification en cours…", news());
    assertFalse(main.checkBtn.isEnabled());
    while (main.checking) Start.run(0.1);
    assertEquals("Vérification indisponible. Le Bluetooth reste utilisable.", news());
    assertTrue(main.checkBtn.isEnabled());
    assertThrows(SecurityException.class, Catalog::check);
  }

  @Test public void refreshRules() throws Exception {
    // Catalog code 4, firmware 7, needing app code 4 and firmware 5. With no device version known
    // yet, only the app side is judged up to date.
    main.catalog = catalog(4, 7, 4, 5, "", "");
    main.refresh();
    assertEquals("Android à jour • Connecte le boîtier pour le vérifier", news());
    // 4 is below the minimum device version 5, so no firmware is offered.
    main.current = 4;
    main.refresh();
    assertEquals("Version incompatible • Vérifie les prérequis", news());
    // 7 equals the catalog firmware.
    main.current = 7;
    main.refresh();
    assertEquals("Application et boîtier à jour", news());
    // 6 lies between 5 and 7, so firmware is offered and refresh opens a dialog titled with the
    // step.
    main.current = 6;
    main.refresh();
    assertEquals("Mise à jour disponible   •   ESP32 6 → 7", news());
    assertEquals(View.VISIBLE, main.action.getVisibility());
    assertEquals("ESP32 6 → 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // minCode 5 is above the app's own code 4.
    main.catalog = catalog(4, 7, 5, 5, "", "");
    main.refresh();
    assertEquals("Version incompatible • Vérifie les prérequis", news());
    // Code 5 is above the app's 4, and the app offer is shown ahead of the still-pending firmware
    // step 6 → 7.
    main.catalog = catalog(5, 7, 4, 5, "", "");
    main.refresh();
    assertEquals("Mise à jour disponible   •   Android 0.4 → 0.5", news());
  }

  @Test public void firmwareUpdateRunsThroughTheBoxToItsNewVersion() throws Exception {
    new Box(adapter, 6, true);
    Start.connect(main, true);
    // image(7, 2000) is a 2108-byte file, and its hash goes into the catalog so the download check
    // passes.
    byte[] f = serve("7.ota", image(7, 2000));
    accept(catalog(4, 7, 4, 5, "", hash(f)));
    // After the last block the Box checks the body against header bytes 12 to 43. It restarts on
    // version 7 1.5 s later, dropping the link.
    Start.run(2);
    assertEquals("Firmware vérifié. Redémarrage de l’ESP32…", main.status.getText().toString());
    // Seven more seconds of clock, by which time the screen shows version 7 and nothing left to
    // update.
    Start.run(7);
    assertEquals("ESP32   7   •   Android   0.4", main.fw.getText().toString());
    assertEquals("Application et boîtier à jour", news());
  }

  @Test public void firmwareRefusedByItsHashOrByTheBox() throws Exception {
    Box box = new Box(adapter, 6, true);
    Start.connect(main, true);
    byte[] f = serve("7.ota", image(7, 2000));
    // The catalog holds the hash of a 1999-byte image, so the 2000-byte file is refused before
    // anything reaches the Box, and calibration stays usable.
    accept(catalog(4, 7, 4, 5, "", hash(image(7, 1999))));
    assertEquals("Téléchargement ou vérification impossible. Réessaie.", news());
    assertTrue(main.cal.isEnabled());
    // The Box now refuses any block ending past byte 500. The blocks written so far reach 480 and
    // the next would pass 500, so the transfer stops at 480 of 2000, which is 24 %.
    box.space = 500;
    accept(catalog(4, 7, 4, 5, "", hash(f)));
    Start.run(2);
    assertEquals("ESP32 6 • Écriture interrompue à 480 / 2000 octets (24 %). Reconnecte-toi.", main.status.getText().toString());
  }

  @Test public void firmwareHeaderChecks() throws Exception {
    byte[] good = image(7, 300);
    serve("7.ota", good);
    // A file that passes every check comes back byte for byte.
    assertArrayEquals(good, catalog(4, 7, 4, 5, "", hash(good)).firmware());
    // Six damaged files, each served with its own matching hash so that only the header checks can
    // refuse them: header alone, wrong magic, version 8 against catalog 7, a length field of 301
    // for a 300-byte body, a first body byte other than 0xE9 with the body hash recomputed, and
    // one body byte flipped.
    byte[][] bad = { java.util.Arrays.copyOf(good, 108), good.clone(), image(8, 300), good.clone(), good.clone(), good.clone() };
    bad[1][0] ^= 1;
    // Offset 8 holds the body length.
    ByteBuffer.wrap(bad[3]).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 301);
    bad[4][108] = 0x12;
    // Rewrites the header hash over the changed body, so bad[4] fails only on its first byte.
    System.arraycopy(Box.sha256(java.util.Arrays.copyOfRange(bad[4], 108, bad[4].length)), 0, bad[4], 12, 32);
    bad[5][200] ^= 1;
    for (byte[] f : bad) {
      serve("7.ota", f);
      assertThrows(SecurityException.class, () -> catalog(4, 7, 4, 5, "", hash(f)).firmware());
    }
  }

  @Test public void getStatusSizeAndHash() throws Exception {
    // 40108 bytes: a 108-byte header plus a 40000-byte body.
    byte[] data = serve("sized.bin", image(3, 40000));
    assertArrayEquals(data, Catalog.get("sized.bin", data.length, hash(data)));
    // A null hash skips the hash check.
    assertArrayEquals(data, Catalog.get("sized.bin", data.length, null));
    // A size limit one byte short of the file is refused as IOException, not SecurityException.
    assertThrows(IOException.class, () -> Catalog.get("sized.bin", data.length - 1, null));
    assertThrows(SecurityException.class, () -> Catalog.get("sized.bin", data.length, hash(new byte[1])));
    // A name missing from the folder gets 404 from the server, which also comes out as
    // IOException.
    assertThrows(IOException.class, () -> Catalog.get("absent.bin", 65536, null));
  }

  @Test public void progressRulesAndFailureTexts() {
    // decide takes the state so far and three byte counts, the last being the image size. Equal
    // counts below the total keep going, a lower first count waits, and with all bytes in it waits
    // for the final answer.
    assertEquals(Progress.CONTINUE, Progress.decide(Progress.CONTINUE, 960, 960, 2000));
    assertEquals(Progress.WAIT, Progress.decide(Progress.CONTINUE, 480, 960, 2000));
    assertEquals(Progress.WAIT, Progress.decide(Progress.CONTINUE, 2000, 2000, 2000));
    // From WAIT, full confirmation finishes, a partial one resumes, and a one-byte shortfall at
    // the end is an error.
    assertEquals(Progress.DONE, Progress.decide(Progress.WAIT, 2000, 2000, 2000));
    assertEquals(Progress.CONTINUE, Progress.decide(Progress.WAIT, 960, 960, 2000));
    assertEquals(Progress.ERROR, Progress.decide(Progress.WAIT, 1999, 2000, 2000));
    // ERROR stays final. An unknown state 0 is an error, and so is a first count above the second,
    // a negative count or a second count above the total.
    assertEquals(Progress.ERROR, Progress.decide(Progress.ERROR, 960, 960, 2000));
    assertEquals(Progress.ERROR, Progress.decide(0, 960, 960, 2000));
    assertEquals(Progress.ERROR, Progress.decide(Progress.CONTINUE, 961, 960, 2000));
    assertEquals(Progress.ERROR, Progress.decide(Progress.CONTINUE, -1, 960, 2000));
    assertEquals(Progress.ERROR, Progress.decide(Progress.CONTINUE, 960, 2001, 2000));
    // The text depends on where the transfer stopped: at 0, at the full size, or in between with
    // the percentage 480 * 100 / 2000 = 24.
    assertEquals("Début refusé ou premier bloc non écrit (0 octet).", Progress.failure(0, 2000));
    assertEquals("Image reçue mais validation finale refusée (2000 octets).", Progress.failure(2000, 2000));
    assertEquals("Écriture interrompue à 480 / 2000 octets (24 %).", Progress.failure(480, 2000));
  }

  @Test public void appUpdateDownloadsButLeavesNoCandidateWithoutProvenSigners() throws Exception {
    // GarriNor.apk is a file the server already holds in its folder.
    byte[] apk = Files.readAllBytes(new File(SERVED, "GarriNor.apk").toPath());
    accept(catalog(5, 7, 4, 5, hash(apk), ""));
    while (main.loading) Start.run(0.1);
    // Even with a matching hash the candidate is refused, and neither the release file nor
    // anything in the cache directory is left behind.
    assertEquals("Téléchargement ou vérification impossible. Réessaie.", news());
    assertFalse(Release.file(main).exists());
    assertEquals(0, main.getCacheDir().list().length);
  }

  @Test public void providerServesTheCandidateForReadingAlone() throws Exception {
    byte[] apk = Files.readAllBytes(new File(SERVED, "GarriNor.apk").toPath());
    // Places the candidate directly, without a download.
    Files.write(Release.file(main).toPath(), apk);
    ContentResolver resolver = main.getContentResolver();
    // The provider reports the name and size of the file behind Release.URI.
    try (Cursor c = resolver.query(Release.URI, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("GarriNor.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (ParcelFileDescriptor file = resolver.openFileDescriptor(Release.URI, "r");
        FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
    // Write mode, and any other path under the same authority, are refused with
    // FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Release.URI, "w"));
    Uri other = Uri.parse("content://fr.garrinor.bridge.release/other.apk");
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
  }

  @Test public void installAsksForTheRightOrHandsTheCandidateToTheInstaller() throws Exception {
    // Without the install right, install first asks, and the positive button opens the
    // unknown-sources settings page for this package.
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
    Release.install(main);
    AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Autorisation Android", shadowOf(asked).getTitle().toString());
    asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.run(0.1);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:fr.garrinor.bridge", settings.getDataString());
    // With the right granted, the candidate goes out in an ACTION_VIEW with read access granted on
    // Release.URI.
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
    Release.install(main);
    Intent view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Release.URI, view.getData());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    new Box(adapter, 6, true);
    Start.connect(main, true);
    // Clears earlier intents so the null check below sees only this call; while connected to a
    // Box, install refuses with a toast.
    shadowOf(main).clearNextStartedActivities();
    Release.install(main);
    assertEquals("Déconnecte le contrôleur avant installation.", ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(main).getNextStartedActivity());
  }
}
