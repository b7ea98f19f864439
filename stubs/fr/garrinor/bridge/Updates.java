/*
 * Stand-in for the update server at updates.example, which can't be had here: an HTTPS server
 * from the JDK on this machine's port 443 that serves the files of one folder at their names,
 * 200 with the bytes or 404. The build points updates.example at this machine (hosts file) and
 * makes the JVM trust the certificate in the keystore named by -Dupdates.keystore.
 */
package fr.garrinor.bridge;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Updates {
  static HttpsServer server;

  /** Serves folder on port 443 once for this JVM; later calls keep the running server. */
  static synchronized void serve(File folder) throws Exception {
    if (server != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("updates.keystore"))) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
      boolean found = file.isFile() && file.getParentFile().equals(folder);
      byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
  }
}
