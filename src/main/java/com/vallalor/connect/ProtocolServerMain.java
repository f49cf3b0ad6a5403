package com.vallalor.connect;

import com.vallalor.connect.grpc.GrpcProtocolServer;
import com.vallalor.connect.util.SSLConfiguration;
import com.elverel.util.AppConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the JVM side of the Tableau Protocol Server.
 * <p>
 * It initializes the server and starts listening to the incoming connections.
 */
public class ProtocolServerMain
{
    /**
     * Logged and also printed to stdout, so a process watching the output can tell that startup
     * has begun.
     */
    public static final String PROTOCOL_SERVER_STARTING = "Protocol Server starting.";

    final static Logger LOGGER;

    /**
     * The properties file may carry logging settings, so it has to be merged into the system
     * properties before LoggerFactory creates the first logger.
     */
    static
    {
        // Load service properties before initializing the logger.
        loadServiceProperties();
        LOGGER = LoggerFactory.getLogger(ProtocolServerMain.class);
    }

    final static String TABLEAU_PPID = "tableau.ppid";

    static Optional<HeartBeatTask> s_heartBeatTask = Optional.empty();

    public static void main( String[] args ) throws Exception
    {
        // Runs before argument parsing so that connect mode also uses the configured trust store.
        SSLConfiguration.setupTrustStore();

        ProtocolServerArgParser argParser = new ProtocolServerArgParser();
        argParser.parseArgs(args);

        // Connect mode only tests driver connectivity and exits without starting the gRPC server
        // or the heartbeat.
        if (argParser.isConnectMode())
        {
            // just run CLI tool to test jdbc driver connectivity
            CLICommands.connect(argParser.getUrl(), argParser.getUser(), argParser.shouldPromptForPassword());

            // CLI action is complete.
            System.exit(0);
        }

        LOGGER.info(PROTOCOL_SERVER_STARTING);
        // Send message to listener so they know we are starting.
        System.out.printf("%s %s", LocalDateTime.now(), PROTOCOL_SERVER_STARTING);

        // When the parent's PID is supplied, a heartbeat task is started for it. Without the
        // property, no heartbeat runs.
        String parentPID = System.getProperty(TABLEAU_PPID);

        if (parentPID != null) {
            // A non-numeric value throws NumberFormatException here and aborts startup.
            int parentPid = Integer.valueOf(parentPID);
            LOGGER.info("Starting HeartBeatTask to check for parent exit.");
            s_heartBeatTask = Optional.of(new HeartBeatTask(parentPid));
        }

        // A password file, when named, gives the password (its first line) before any call is taken.
        String passwordFile = System.getProperty(ProtocolServerConstants.TABLEAU_PASSWORD_FILE);
        if (passwordFile != null)
        {
            try
            {
                System.setProperty(ProtocolServerConstants.TABLEAU_PASSWORD,
                                   Files.readAllLines(Paths.get(passwordFile), StandardCharsets.UTF_8).get(0));
            }
            catch (Exception e)
            {
                throw new RuntimeException(String.format("Failed to read password file %s.", passwordFile), e);
            }
        }

        // Boolean.valueOf is false for null or any text other than "true" in any case, so a
        // missing property means the server runs unsecured.
        boolean secured = Boolean.valueOf(System.getProperty(ProtocolServerConstants.TABLEAU_AUTH_REQUIRED));
        if (secured)
        {
            LOGGER.info("Running secured. Authentication will be required.");
        }
        else
        {
            LOGGER.warn("Running unsecured. Authentication will not be required.");
        }

        AppConfig.SetProtocolServer(true);
        // Init the grpc server
        GrpcProtocolServer server = new GrpcProtocolServer();
        // start() writes the endpoint file. The shutdown hook is registered only after it returns,
        // so a failed start leaves no hook.
        server.start();

        // Add a shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));

        // Wait for the server to be shutdown
        server.awaitTermination();
    }

    /**
     * Attempts to read service properties from a file referenced by the "tableau.properties.filename" system property.
     */
    static void loadServiceProperties() throws RuntimeException
    {
        // Returns at once when the property is not set. Any failure to open or parse the named
        // file stops class initialization with a RuntimeException.
        String servicePropertiesFilename = System.getProperty("tableau.properties.filename");

        if (servicePropertiesFilename == null)
        {
            // No properties file configured, nothing to do.
            return;
        }
        try (InputStream input = new FileInputStream(servicePropertiesFilename))
        {
            Properties prop = new Properties();
            // Read as UTF-8 through a Reader, unlike Properties.load(InputStream), which assumes
            // ISO-8859-1.
            prop.load(new InputStreamReader(input, StandardCharsets.UTF_8.name()));

            // Place the properties in to the system context.
            Properties currentProps = System.getProperties();
            // Entries from the file overwrite system properties of the same name, including those
            // given with -D.
            currentProps.putAll(prop);
            System.setProperties(currentProps);
        }
        catch (Exception e)
        {
            String msg = String.format("Failed to load properties file %s.", servicePropertiesFilename);
            throw new RuntimeException(msg, e);
        }
    }

}
