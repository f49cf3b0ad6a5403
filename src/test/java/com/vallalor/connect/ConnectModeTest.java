/*
 * Tests the command-line connect mode. The argument parser must reject an unknown flag, and also a
 * connect request that has no URL. An in-process connect against H2 must print the driver and
 * database versions to standard output. A separate JVM whose class path lacks the H2 jar must
 * still connect when that jar sits only in the folder named by jdbc.drivers.isolated.
 */
package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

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
        // Standard output is swapped for a buffer so the printed lines can be checked; the finally
        // block restores it even when connect throws, so later tests print normally.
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

    @Test
    void connectFindsADriverThatOnlyAnIsolatedFolderHolds() throws Exception
    {
        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        Path drivers = Files.createTempDirectory("drivers");
        // Takes the first class-path entry containing h2-; orElseThrow fails the test early if no
        // such jar is on the class path.
        String h2 = Arrays.stream(classPath).filter(p -> p.contains("h2-")).findFirst().orElseThrow();
        Files.copy(Path.of(h2), drivers.resolve("h2.jar"), StandardCopyOption.REPLACE_EXISTING);
        String withoutH2 = Arrays.stream(classPath).filter(p -> !p.equals(h2)).collect(Collectors.joining(File.pathSeparator));

        Process connect = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", withoutH2,
                "-Djdbc.drivers.isolated=" + drivers, ProtocolServerMain.class.getName(), "--connect", "--url", "jdbc:h2:mem:isolated")
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child that writes a lot cannot block on a
        // full pipe; stderr is merged in, so a failure's stack trace lands in the assertion
        // message.
        String printed = new String(connect.getInputStream().readAllBytes());
        assertTrue(connect.waitFor() == 0 && printed.contains("Driver: H2 JDBC Driver"), printed);
    }
}
