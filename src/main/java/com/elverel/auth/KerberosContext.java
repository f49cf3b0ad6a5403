package com.elverel.auth;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sun.security.jgss.ExtendedGSSCredential;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in a service account from its keytab. In impersonation mode it also obtains credentials for
 * the workgroup user and attaches them either to the properties or to the subject.
 */
public class KerberosContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(KerberosContext.class);

    private String impersonatedUser;
    private String runAsUser;
    private Subject serviceSubject = null;
    private static Oid krb5Oid = null;
    private GSSCredential impersonationCredentials = null;
    private Map<String, String> attr;
    private Properties properties;

    // Static block to initialize the GSS OID
    static {
        try
        {
            // Kerberos V5 mechanism OID, used to request the service's own credential. If it
            // cannot be built, the process exits.
            krb5Oid = new Oid("1.2.840.113554.1.2.2");
        }
        catch (GSSException e)
        {
            System.out.println("Error creating Oid: " + e);
            System.exit(-1);
        }
    }

    /**
     * Order matters: runAsUser must be set before kerberosLogin, and serviceSubject must be set
     * before kerberosImpersonate.
     */
    public KerberosContext(Properties properties, Map<String, String> attr, boolean isImpersonationAuthMode) throws Exception {
        this.attr = attr;
        this.properties = properties;
        // Determine the user to Impersonate
        this.impersonatedUser = getImpersonatedUserFromAttr();

        // Determine the user to run the process under
        this.runAsUser = getRunAsUser(isImpersonationAuthMode);

        // Execute kerberosLogin and store the Subject as the serviceSubject
        this.serviceSubject = kerberosLogin(isImpersonationAuthMode);

        // If Delegation is enabled, use the service subject to impersonate
        // Obtain the impersonated credentials and add those credentials to the Subject
        if (isImpersonationAuthMode) {
            this.impersonationCredentials = kerberosImpersonate();
            addGSSCredentials();
        }
    }

    /*
    Return the username that is passed in that will be impersonated,
    e.g. :workgroup-auth-user:DOMAIN\\user
     */
    private String getImpersonatedUserFromAttr() {
        // An absent attribute gives an empty user name.
        return StripDomain(attr.getOrDefault(":workgroup-auth-user", ""));
    }

    /*
    Removes the DOMAIN\ prefix from the string, returns just the user
     */
    private String StripDomain(String username) {
        if (username.contains("\\"))
            return username.substring(username.indexOf("\\")+1);
        else
            return username;
    }

    /*
    Determine the service account that the connector authenticates as, depending on the auth mode.
     */
    private String getRunAsUser(boolean isImpersonationAuthMode) {
        String principal;

        // Each mode reads its own account property. The property must be set, because StripDomain
        // calls contains on it.
        if (isImpersonationAuthMode) {
            principal = StripDomain(System.getProperty("tableau.kerb.imp.service.account"));
        } else {
            principal = StripDomain(System.getProperty("tableau.kerb.runas.service.account"));
        }

        return principal;
    }

    /*
    Authenticate with Kerberos using the service account and keytab file. If using Kerberos Pass Through,
    the user specified in the system property tableau.kerb.runas.service.account will be authenticated
     */
    private Subject kerberosLogin(boolean isImpersonationAuthMode) throws Exception {

        Subject serviceSubject = new Subject();
        LoginModule krb5Module = null;

        try {
            krb5Module = new Krb5LoginModule();
        } catch (Exception e) {
            LOGGER.error("Error loading Krb5LoginModule module", e);
        }

        String keytabPath;
        // Pick the keytab of the service account matching the auth mode
        if (isImpersonationAuthMode)
            keytabPath = System.getProperty("tableau.kerb.imp.service.account.keytab");
        else
            keytabPath = System.getProperty("tableau.kerb.runas.service.account.keytab");

        Map<String, String> options = new HashMap<>();
        // Keytab only, with no prompt; login fails instead of asking for a password.
        options.put("principal", this.runAsUser);
        options.put("useKeyTab", "true");
        options.put("doNotPrompt", "true");
        options.put("keyTab", keytabPath);
        options.put("isInitiator", "true");
        options.put("refreshKrb5Config", "true");
        krb5Module.initialize(serviceSubject, null, null, options);

        try {
            // commit is what places the principal and tickets into serviceSubject. On failure,
            // abort clears the partial state and the original error is rethrown.
            krb5Module.login();
            krb5Module.commit();
            return serviceSubject;
        } catch (LoginException e) {
            try {
                krb5Module.abort();
            } catch (LoginException e1) {
                LOGGER.error("Error aborting Kerberos authentication", e1);
            }
            LOGGER.error("Error authenticating with Kerberos for the user {}: {}", this.runAsUser, e.getMessage());
            throw e;
        }
    }

    /*
    Using the main Tableau Service Subject, obtain Impersonated GSSCredentials for the user specified in the Workbook
     */
    private GSSCredential kerberosImpersonate() throws PrivilegedActionException {
        // Runs as the service subject, so the GSS credential is taken from its login tickets.
        return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<GSSCredential>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSName selfName = manager.createName(this.runAsUser, GSSName.NT_USER_NAME);
            GSSCredential selfCreds = manager.createCredential(selfName, GSSCredential.INDEFINITE_LIFETIME, krb5Oid, GSSCredential.INITIATE_ONLY);
            GSSName dbUser = manager.createName(this.impersonatedUser, GSSName.NT_USER_NAME);
            // Returns credentials that act as impersonatedUser, obtained through the service's own
            // credential.
            return ((ExtendedGSSCredential) selfCreds).impersonate(dbUser);
        });
    }

    /*
    Add the Impersonated Credentials
     */
    private void addGSSCredentials() {
        // Oracle connections are left unchanged
        if (this.attr.get("class").equalsIgnoreCase("oracle")) {
            return;
        }

        // If the properties name a key for the GSS credentials, store them under that key
        if (properties.containsKey("gss-token-name")) {
            // The value of gss-token-name becomes the property key that holds the credential. The
            // marker is then removed, so calling this twice falls through to the subject.
            properties.put(properties.get("gss-token-name"), impersonationCredentials);
            properties.remove("gss-token-name");
        } else {
            addCredentialsToSubject();
        }
    }

    /*
    Add the Krb5Credentials that have been impersonated
     */
    private void addCredentialsToSubject() {
        this.serviceSubject.getPrivateCredentials().add(this.impersonationCredentials);
    }

    //Returns the service subject
    public Subject getServiceSubject() { return this.serviceSubject; }

    //Returns impersonatedCredentials
    public GSSCredential getImpersonationCredentials() { return this.impersonationCredentials; }
};
