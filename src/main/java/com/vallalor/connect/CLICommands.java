package com.vallalor.connect;

import com.elverel.jdbc.JDBCProtocolImpl;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Command line actions that run instead of the server.
 */
public class CLICommands
{
    /**
     * Connects to the URL with the JDBC driver that accepts it, prints what it reached and closes
     * the connection. Failures propagate to the caller.
     */
    public static void connect(String url, String user, boolean promptForPassword) throws Exception
    {
        HashMap<String, String> properties = new HashMap<>();
        if (user != null)
        {
            properties.put("user", user);
        }
        if (promptForPassword)
        {
            // The password is read before connecting, so the driver gets it with the other
            // properties.
            properties.put("password", readPassword());
        }

        JDBCProtocolImpl protocol = new JDBCProtocolImpl(url, properties, new HashMap<>());
        try
        {
            System.out.println("Connected to " + url);
            System.out.println("Driver: " + protocol.getDriverName() + " " + protocol.getDriverVersionString());
            System.out.println("Database version: " + protocol.getServerVersionString());
        }
        finally
        {
            // Closed in finally, so a failing version call still releases the connection.
            protocol.close();
        }
    }

    private static String readPassword() throws Exception
    {
        Console console = System.console();
        if (console != null)
        {
            // Console input is not echoed.
            return new String(console.readPassword("Password: "));
        }
        // Without a console, for example with piped input, one line is read from standard input
        // with echo. End of input gives an empty password.
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        return line == null ? "" : line;
    }
}
