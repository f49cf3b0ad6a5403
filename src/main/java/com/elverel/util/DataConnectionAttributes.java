/*
 * Declares shared string constants: connection attribute names and values, system property keys
 * for service accounts and their keytabs, driver connection property names, capability names, a
 * SQLState code and property-file keys. Every member is a public static final String and there are
 * no methods, so a changed value reaches callers only when they are recompiled.
 */
package com.elverel.util;

public class DataConnectionAttributes {
	public static final String ATTR_CLASS        = "class";
    /**
     * The leading colon is part of the key, as it is for ATTR_IMPERSONATE_USER, so these keys
     * differ from the same names without it.
     */
    public static final String ATTR_PROTOCOL_ID  = ":protocol-id";
	public static final String VALUE_ORACLE_CLASS = "oracle";
	public static final String ATTR_AUTHENTICATION = "authentication";
	public static final String ATTR_WORKGROUP_AUTH_MODE = "workgroup-auth-mode";
	public static final String ATTR_GSS_TOKEN_NAME = "gss-token-name";
	public static final String ATTR_IMPERSONATE_USER = ":workgroup-auth-user";
	public static final String ATTR_USER = "user";
	public static final String ATTR_UID = "UID";

	/**
	 * Each account key has a matching keytab key formed by appending ".keytab" to it; the
	 * impersonation pair and the run-as pair follow that pattern.
	 */
	public static final String SYS_PROPERTY_IMP_RUN_AS_USER = "tableau.kerb.imp.service.account";
	public static final String SYS_PROPERTY_IMP_RUN_AS_USER_KEYTAB = "tableau.kerb.imp.service.account.keytab";
	public static final String SYS_PROPERTY_RUN_AS_USER = "tableau.kerb.runas.service.account";
	public static final String SYS_PROPERTY_RUN_AS_USER_KEYTAB = "tableau.kerb.runas.service.account.keytab";

	public static final String ORACLE_CONNECTION_PROPERTY_THIN_NET_AUTHENTICATION_SERVICES = 
		"oracle.net.authentication_services";
	public static final String AUTHENTICATION_KERBEROS5 = "KERBEROS5";
	
	public static final String PROPERTY_USERNAME = "username";
	public static final String PROPERTY_PASSWORD = "password";
	
	public static final String SYS_PROPERTY_IS_TABLEAU_SERVER = "tableau.isServer";
	
	/**
	 * Each capability constant's value is identical to its own name.
	 */
	public static final String CAP_JDBC_QUERY_CANCEL = "CAP_JDBC_QUERY_CANCEL";
	public static final String CAP_JDBC_SET_CLIENT_INFO = "CAP_JDBC_SET_CLIENT_INFO";
	public static final String CAP_JDBC_TRIM_CHAR_PADDING = "CAP_JDBC_TRIM_CHAR_PADDING";
	public static final String CAP_JDBC_TRIM_STRING_PADDING = "CAP_JDBC_TRIM_STRING_PADDING";
	public static final String CAP_JDBC_BIND_BIGDECIMAL_STRING = "CAP_JDBC_BIND_BIGDECIMAL_STRING";
	public static final String CAP_JDBC_DATA_INSERT_PRE_EXECUTE = "CAP_JDBC_DATA_INSERT_PRE_EXECUTE";
    
    // SQLState that signals that no driver was found.
    public static final String SQLSTATE_NO_DRIVER = "IM003";

    public static final String CUSTOM_PROPERTIES_FILE = "custom-properties-file";
    public static final String KEY_JDBC_PROPERTIES = "jdbcproperties";
}
