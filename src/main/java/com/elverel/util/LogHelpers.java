package com.elverel.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging helpers: secrets masked before connection details are logged, and JVM memory figures.
 */
public class LogHelpers {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelpers.class);
    private static final String MASK = "********";
    /**
     * A key=value pair of a URL whose key names a password, up to the next separator.
     */
    private static final Pattern URL_SECRET = Pattern.compile("(?i)((?:password|pwd)=)[^;&]*");

    public static String getSanitizedConnectString(String connectString) {
        if (connectString == null) {
            return null;
        }
        // Matching ignores case and stops at ';' or '&'. For example, "a;PWD=x;b=1" becomes
        // "a;PWD=********;b=1". A key that only ends in password, such as "dbpassword=", is masked
        // too.
        return URL_SECRET.matcher(connectString).replaceAll("$1" + MASK);
    }

    /**
     * A copy of the properties with the values of password-like keys masked.
     */
    public static Properties getSanitizedProperties(Properties properties) {
        Properties sanitized = new Properties();
        // stringPropertyNames includes defaults but only entries whose key and value are both
        // strings, so other entries are left out of the copy.
        for (String key : properties.stringPropertyNames()) {
            String lowerKey = key.toLowerCase();
            // This is a substring match, so keys like "DbPassword" or "pwdHint" are masked as
            // well.
            boolean secret = lowerKey.contains("password") || lowerKey.contains("pwd");
            sanitized.setProperty(key, secret ? MASK : properties.getProperty(key));
        }
        return sanitized;
    }

    public static void logGCMetrics() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Counts and times are totals since the JVM started. A collector that does not report
            // them gives -1.
            LOGGER.info("GC {}: count={}, time={} ms", gc.getName(), gc.getCollectionCount(), gc.getCollectionTime());
        }
    }

    public static void logMemoryMetrics() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        LOGGER.info("Memory heap: {}", memory.getHeapMemoryUsage());
        LOGGER.info("Memory non-heap: {}", memory.getNonHeapMemoryUsage());
    }
}
