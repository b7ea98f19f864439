/*
 * Serves a verified update APK to the system installer through this content provider and controls
 * how that file is produced. fetch() downloads GarriNor.apk using the hash from a verified
 * Catalog, checks the archive in a temporary file and only then renames it to candidate.apk in the
 * cache directory. install() passes URI to an ACTION_VIEW intent with read permission, and
 * openFile and query both serve that same file. fetch must succeed before install; otherwise the
 * installer sees no file or an older one.
 */
package fr.garrinor.bridge;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Release extends ContentProvider {
  static final Uri URI =
      Uri.parse("content://fr.garrinor.bridge.release/GarriNor.apk");

  static File file(Context c) { return new File(c.getCacheDir(), "candidate.apk"); }

  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }

  @Override
  public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
    // Only this one URI in read mode is accepted, and it always opens candidate.apk, so nothing
    // can be written through the provider.
    if (!URI.equals(u) || !"r".equals(m)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
    MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    // The installer reads the display name and size from here; length() returns 0 while no
    // candidate exists.
    c.addRow(new Object[] { "GarriNor.apk", file(getContext()).length() });
    return c;
  }

  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }

  /**
   * Synchronized on the class so that two downloads cannot race on the rename onto candidate.apk.
   */
  static synchronized void fetch(Main a, Catalog c) throws Exception {
    byte[] apk = Catalog.get("GarriNor.apk", 16777216, c.apkHash);
    // A unique temporary name means a partial or rejected download never touches candidate.apk;
    // the finally delete removes it, and does nothing after a successful rename.
    File tmp = File.createTempFile("update", ".apk", a.getCacheDir());
    try {
      try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(apk); }
      PackageManager pm = a.getPackageManager();
      PackageInfo mine = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      PackageInfo next = pm.getPackageArchiveInfo(tmp.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
      // The archive must parse, keep the installed package name, and carry exactly the same signer
      // set as the running app.
      if (next == null || !mine.packageName.equals(next.packageName) || next.signingInfo == null ||
          !Arrays.equals(mine.signingInfo.getApkContentsSigners(), next.signingInfo.getApkContentsSigners()))
        throw new SecurityException();
      // The version must equal the signed code and be strictly newer: with 41 installed, code 42
      // passes and 41 fails. A failed rename also aborts.
      if (next.getLongVersionCode() != c.code || c.code <= mine.getLongVersionCode() ||
          !tmp.renameTo(file(a)))
        throw new IOException();
    } finally { tmp.delete(); }
  }

  static void install(Main a) {
    // Refuses to install while either a.g or a.scanner is non-null.
    if (a.g != null || a.scanner != null) {
      Toast.makeText(a, "Déconnecte le contrôleur avant installation.", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Without the install-unknown-apps permission, the user is sent to this app's settings page
      // and must start the install again afterwards.
      if (!a.getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(a).setTitle("Autorisation Android")
            .setMessage("Autorise Pulse DMX OTA à installer ses mises à jour, puis reviens sélectionner la mise à jour.")
            .setPositiveButton("Réglages", (d, n) -> a.startActivity(
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()))))
            .setNegativeButton("Plus tard", null).show();
      } else {
        a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(URI, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      }
    } catch (Exception e) {
      // Any exception here, such as no activity handling the intent, becomes a status message
      // instead of a crash.
      a.news.setText("Installation indisponible sur ce téléphone.");
    }
  }
}
