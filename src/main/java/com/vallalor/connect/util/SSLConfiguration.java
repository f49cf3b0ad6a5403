package com.vallalor.connect.util;

public class SSLConfiguration
{
    /**
     * When no trust store is configured, Windows and macOS use the operating system's store.
     * Elsewhere the JVM's default trust store stands.
     */
    public static void setupTrustStore()
    {
        if (System.getProperty("javax.net.ssl.trustStore") != null)
        {
            // An explicitly configured trust store is left untouched.
            return;
        }
        String osName = System.getProperty("os.name").toLowerCase();
        // On other systems both properties stay unset, and the JVM default applies.
        String storeType = osName.startsWith("windows") ? "Windows-ROOT" : osName.startsWith("mac") ? "KeychainStore" : null;
        if (storeType != null)
        {
            // These stores are not files, so the store name is NONE.
            System.setProperty("javax.net.ssl.trustStore", "NONE");
            // This must run before the first default SSL context is created, because that is when
            // these properties are read.
            System.setProperty("javax.net.ssl.trustStoreType", storeType);
        }
    }
}
