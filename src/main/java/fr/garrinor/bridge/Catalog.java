/*
 * Downloads a release description over HTTPS, verifies its SHA256withECDSA signature against the
 * embedded key PUB, and only then exposes the version numbers and hashes. check() fetches
 * release.json through get() and builds a Catalog from it. firmware() and Release.fetch then
 * download their images through get() using the hashes from that signed payload, so a verified
 * Catalog must exist before any image is fetched.
 */
package fr.garrinor.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Catalog {
  static final String BASE = "https://updates.example/";
  static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9SeyF7oPA+tGABCFGzVGspP5qzQZg+JI3CilHtN3yoy1H5OUP+qnrKbgabLtzVvacoHv41BSvLehVwEIuSs/uQ==";

  final int code, fw, minCode, minDevice;
  final String name, apkHash, fwHash, notes;

  Catalog(JSONObject signed) throws Exception {
    byte[] m = Base64.getDecoder().decode(signed.getString("payload"));
    Signature v = Signature.getInstance("SHA256withECDSA");
    v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUB))));
    v.update(m);
    // The signature covers the raw payload bytes, so it is checked before any JSON parsing, and no
    // field is read from an unverified payload.
    if (!v.verify(Base64.getDecoder().decode(signed.getString("signature")))) throw new SecurityException();
    JSONObject o = new JSONObject(new String(m, "UTF-8"));
    // Even a correctly signed payload is rejected unless it names this id.
    if (!"fr.garrinor.bridge".equals(o.getString("id"))) throw new SecurityException();
    code = o.getInt("code"); fw = o.getInt("firmware"); minCode = o.getInt("minCode");
    minDevice = o.getInt("minDevice"); name = o.getString("name");
    apkHash = o.getString("apkHash"); fwHash = o.getString("fwHash"); notes = o.getString("notes");
  }

  static Catalog check() throws Exception {
    return new Catalog(new JSONObject(new String(get("release.json", 65536, null), "UTF-8")));
  }

  static byte[] get(String path, int limit, String sha) throws Exception {
    HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path).openConnection();
    c.setConnectTimeout(8000);
    c.setReadTimeout(18000);
    c.setUseCaches(false);
    c.setInstanceFollowRedirects(false);
    // Any status other than 200 leaves in null and becomes an IOException; with redirects off,
    // this includes every 3xx.
    try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      if (in == null) throw new IOException();
      byte[] b = new byte[16384];
      int n;
      while ((n = in.read(b)) != -1) {
        // The size is checked before each write, so the buffer never grows past limit: with limit
        // 65536, holding 49152 bytes and reading 16384 more still passes, but one more byte fails.
        if (out.size() + n > limit) throw new IOException();
        out.write(b, 0, n);
      }
      byte[] r = out.toByteArray();
      // sha is the Base64 of the expected SHA-256 of the whole body, and null skips the check, as
      // for release.json, which its signature covers instead.
      if (sha != null && !MessageDigest.isEqual(Base64.getDecoder().decode(sha),
          MessageDigest.getInstance("SHA-256").digest(r))) throw new SecurityException();
      return r;
    } finally { c.disconnect(); }
  }

  byte[] firmware() throws Exception {
    byte[] f = get(fw + ".ota", 1966188, fwHash);
    // Header: magic, firmware version, image length, SHA-256 of the image at 12..44; image starts at 108
    ByteBuffer h = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
    // The length test comes first so the three getInt calls and f[108] cannot run past the end,
    // and the header length must equal exactly the bytes after offset 108.
    if (f.length < 109 || h.getInt() != 0x584D4450 || h.getInt() != fw ||
        h.getInt() != f.length - 108 || (f[108] & 255) != 233)
      throw new SecurityException();
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    d.update(f, 108, f.length - 108);
    if (!MessageDigest.isEqual(d.digest(), Arrays.copyOfRange(f, 12, 44)))
      throw new SecurityException();
    return f;
  }
}
