package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class ConnectModeTest
{
    @Test
    void parserRefusesUnknownArgumentsAndConnectWithoutUrl()
    {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolServerArgParser().parseArgs(new String[] {"--bogus"}));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolServerArgParser().parseArgs(new String[] {"--connect"}));
    }

    @Test
    void connectPrintsDriverAndDatabaseVersions() throws Exception
    {
        ProtocolServerArgParser parser = new ProtocolServerArgParser();
        parser.parseArgs(new String[] {"--connect", "--url", "jdbc:h2:mem:cli", "--user", "sa"});
        assertTrue(parser.isConnectMode());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            CLICommands.connect(parser.getUrl(), parser.getUser(), parser.shouldPromptForPassword());
        }
        finally
        {
            System.setOut(stdout);
        }
        String printed = out.toString();
        assertTrue(printed.contains("Driver: H2 JDBC Driver 2.3.232"), printed);
        assertTrue(printed.contains("Database version: 2.3.232"), printed);
    }
}
