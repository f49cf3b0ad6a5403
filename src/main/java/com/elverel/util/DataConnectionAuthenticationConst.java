/*
 * Holds five authentication mode values as public static final String constants with no state or
 * methods; each value is lowercase and hyphenated.
 */
package com.elverel.util;

public class DataConnectionAuthenticationConst {
	public static final String VALUE_AUTH_MODE_KERBEROS_IMPERSONATE = "kerberos-impersonate";
    public static final String VALUE_AUTH_MODE_AS_IS = "as-is";
    public static final String VALUE_AUTH_MODE_SAML_IMPERSONATE = "saml-impersonate-client";
    public static final String VALUE_AUTH_INTEGRATED = "auth-integrated";
    public static final String VALUE_AUTH_USERNAME_PASSWORD = "username-password";
}
