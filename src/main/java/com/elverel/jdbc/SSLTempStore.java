/*
 * Builds a PKCS12 trust store from the PEM text under sslcert and writes it to a temp file with a
 * random password. It then points the javax.net.ssl trust store properties at that file, and close
 * deletes the file. Without a certificate begin marker in the text, the constructor returns early,
 * leaving properties unchanged and making close a no-op.
 */
package com.elverel.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A temporary PKCS12 trust store holding the PEM certificates of the `sslcert` attribute, named in
 * the connection properties for the driver.
 */
public class SSLTempStore
{
  private static final String SSL_CERT = "sslcert";

  private Path file;

  public SSLTempStore(Properties properties, Map<String, String> attr) throws Exception
  {
    String pem = attr.get(SSL_CERT);
    if (pem == null || !pem.contains("-----BEGIN CERTIFICATE-----")) {
      return;
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with a null stream creates an empty store, which is needed before any entry can be
    // added.
    store.load(null, null);
    int i = 0;
    for (Certificate cert : CertificateFactory.getInstance("X.509")
        .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
      // Each certificate gets its own alias (cert0, cert1, …), so a PEM text holding several
      // certificates keeps all of them.
      store.setCertificateEntry("cert" + i++, cert);
    }
    // The password only has to match between the written file and the property set below, so a
    // random value per instance serves.
    String password = UUID.randomUUID().toString();
    // A system property can name the directory; otherwise the JVM's java.io.tmpdir is used.
    Path dir = Paths.get(System.getProperty("tableau.temp.dir", System.getProperty("java.io.tmpdir")));
    file = Files.createTempFile(dir, "truststore", ".p12");
    try (OutputStream out = Files.newOutputStream(file)) {
      store.store(out, password.toCharArray());
    }
    properties.setProperty("javax.net.ssl.trustStore", file.toString());
    properties.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    properties.setProperty("javax.net.ssl.trustStorePassword", password);
  }

  public void close() throws IOException
  {
    if (file != null) {
      Files.deleteIfExists(file);
      // Clearing the path makes a second close do nothing.
      file = null;
    }
  }
}
