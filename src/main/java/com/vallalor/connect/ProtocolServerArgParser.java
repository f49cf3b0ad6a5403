/*
 * Parses the command line into four fields that the getters expose. Flags are read left to right;
 * a flag that takes a value also consumes the next argument, and any unknown argument throws. A
 * repeated flag keeps its last value. An empty array leaves connect mode off.
 */
package com.vallalor.connect;

/**
 * Parses the command line. No arguments start the server; connect mode is
 * --connect --url URL [--user NAME] [--password].
 */
public class ProtocolServerArgParser
{
    static final String USAGE = "Usage: [--connect --url <jdbc-url> [--user <name>] [--password]]";

    private boolean m_connectMode;
    private String m_url;
    private String m_user;
    private boolean m_promptForPassword;

    public void parseArgs(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--connect":
                    m_connectMode = true;
                    break;
                case "--url":
                    // The pre-increment moves past the value so the loop does not read it as a
                    // flag; ["--url", "x"] sets x and ends the loop.
                    m_url = valueOf(args, ++i);
                    break;
                case "--user":
                    m_user = valueOf(args, ++i);
                    break;
                case "--password":
                    m_promptForPassword = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown argument " + args[i] + ". " + USAGE);
            }
        }
        // Checked after the loop so --url may come before or after --connect.
        if (m_connectMode && m_url == null)
        {
            throw new IllegalArgumentException("--connect needs --url. " + USAGE);
        }
    }

    private static String valueOf(String[] args, int i)
    {
        if (i >= args.length)
        {
            // The index was already advanced, so i - 1 is the flag itself: ["--user"] fails with
            // "--user needs a value".
            throw new IllegalArgumentException(args[i - 1] + " needs a value. " + USAGE);
        }
        return args[i];
    }

    public boolean isConnectMode() { return m_connectMode; }

    public String getUrl() { return m_url; }

    public String getUser() { return m_user; }

    public boolean shouldPromptForPassword() { return m_promptForPassword; }
}
