/*
 * Checks that password values are replaced with eight asterisks, both inside a semicolon-separated
 * connect string and in a copy of a Properties object, while other entries such as user keep their
 * values.
 */
package com.elverel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class LogHelpersTest
{
    @Test
    void passwordsAreMaskedInUrlsAndInACopyOfTheProperties()
    {
        assertEquals("jdbc:x://h/db;user=me;PWD=********;Password=********",
                LogHelpers.getSanitizedConnectString("jdbc:x://h/db;user=me;PWD=abc;Password=d e"));

        Properties properties = new Properties();
        properties.setProperty("user", "me");
        properties.setProperty("proxyPassword", "secret");
        Properties sanitized = LogHelpers.getSanitizedProperties(properties);
        assertEquals("me", sanitized.getProperty("user"));
        assertEquals("********", sanitized.getProperty("proxyPassword"));
        // The input still holds the secret, so getSanitizedProperties masks a separate Properties
        // object and leaves its argument as it was.
        assertEquals("secret", properties.getProperty("proxyPassword"));
    }
}
