package com.vallalor.connect;

/**
 * Names of system properties read at startup. They may come from the command line or from the
 * service properties file, which is merged into the system properties before the logger is
 * created.
 */
public class ProtocolServerConstants
{
    /**
     * System property identifying whether authentication is required for gRPC operations.
     */
    public static final String TABLEAU_AUTH_REQUIRED = "tableau.auth.required";

    /**
     * System property identifying the file containing the password.
     */
    public static final String TABLEAU_PASSWORD_FILE = "tableau.password.file";

    /**
     * System property identifying the password itself.
     */
    public static final String TABLEAU_PASSWORD = "tableau.password";

    /**
     * System property identifying whether new relic reporting is enabled.
     */
    public static final String TABLEAU_NEWRELIC_ENABLED = "tableau.newrelic.enabled";

    /**
     * System property identifying the pod name of the server instance.
     */
    public static final String TABLEAU_POD_NAME = "tableau.pod";
}
