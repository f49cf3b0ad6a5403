/*
 * Opens one JDBC connection and serves queries and metadata reads over it for the Protocol base
 * class. The constructor checks that a driver accepts the URL and merges custom properties from an
 * attribute and from an optional file. It then connects either directly or, for integrated
 * authentication, through Kerberos, using a reflectively built Oracle data source where needed.
 * Drivers come from two static pools filled once at class load: the classpath service loader, and
 * separate class loaders over jars named by a system property. getConnection tries DriverManager
 * before the isolated pool. Every later call uses the single conn field, with capability flags
 * from setCapability shaping how results are wrapped.
 */
package com.elverel.jdbc;

import com.elverel.auth.KerberosContext;
import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.util.AppConfig;
import com.elverel.util.LogHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCProtocolImpl extends Protocol {
  private static final Logger LOGGER = LoggerFactory.getLogger(JDBCProtocolImpl.class);
  private static final long DEFAULT_PROTOCOL_ID = -1;
  /**
   * Guarded by the synchronized loadNativeSspiBridge, so the copy and property set happen at most
   * once per class. If that method throws, the flag stays false and the next call tries again.
   */
  private static boolean loadedSspiBridge = false;
  /**
   * Drivers found through the separate class loaders. Filled during static initialization and read
   * by loadDriver and by the fallback in getConnection.
   */
  private static List<Driver> isolatedDrivers = new ArrayList<>();

  static {
    // Runs once when the class loads, before any constructor, so both driver pools exist by the
    // time loadDriver checks the URL.
    loadInitialDrivers();
    loadIsolatedDrivers();
  }

  /**
   * The custom connection properties provided by the user to the Tableau JDBC connection plugin.
   */
  private static final String TABLEAU_PROVIDED_CUSTOM_PROPERTIES = "jdbcproperties";
  /**
   * The custom connection properties provided through a custom-properties-file as an absolute
   * full-path to a file containing the properties.
   */
  private static final String CUSTOM_PROPERTIES_FILE = "custom-properties-file";

  private static final String WORKGROUP_AUTH_MODE = "workgroup-auth-mode";
  private static final String DRIVER_CLASS = "class";
  /**
   * Keys looked up in the capabilities map filled by setCapability. Each flag is on only when its
   * stored value parses as true.
   */
  private static final String CAP_JDBC_QUERY_CANCEL = "CAP_JDBC_QUERY_CANCEL";
  private static final String CAP_JDBC_TRIM_CHAR_PADDING = "CAP_JDBC_TRIM_CHAR_PADDING";
  private static final String CAP_JDBC_SET_CLIENT_INFO = "CAP_JDBC_SET_CLIENT_INFO";
  private static final String CAP_JDBC_TRIM_STRING_PADDING = "CAP_JDBC_TRIM_STRING_PADDING";
  private static final String CAP_JDBC_DATA_INSERT_PRE_EXECUTE = "CAP_JDBC_DATA_INSERT_PRE_EXECUTE";
  private static final String CAP_JDBC_BIND_BIGDECIMAL_STRING = "CAP_JDBC_BIND_BIGDECIMAL_STRING";

  private String connectString;
  private Connection conn;
  /**
   * Kept by reference to the caller's map; createConnectionWithIntegratedAuth may write a default
   * auth mode into it.
   */
  private Map<String, String> attr;
  private Map<String, String> capabilities;
  /**
   * Holds key or trust store files built from the properties. It is closed and nulled after a
   * failed connect and in close.
   */
  private SSLTempStore sslTempStore;
  /**
   * Latest statement made by getStatement or prepareStatement; cancelQuery cancels it. Each new
   * statement replaces it, even if the previous one is still running.
   */
  private Statement activeStatement;

  /**
   * Initialize the DB connection.
   *
   * @param connectString
   * @param properties
   * @throws Exception
   */
  public JDBCProtocolImpl(String connectString, HashMap<String, String> properties,
                          HashMap<String, String> attr, long protocolId) throws Exception {
    // The driver check comes first, so a URL no driver accepts fails with SQL state IM003 before
    // any properties are read or files created.
    super(protocolId);
    loadDriver(connectString);
    // Points the JVM-wide JAAS login config property at the bundled jaas.conf. It throws if the
    // resource is absent, even for connections that never use Kerberos.
    loadJAASConfiguration();
    this.connectString = connectString;
    this.attr = attr;
    capabilities = new HashMap<String, String>();

    sslTempStore = null;
    try {
      Properties localProperties = new Properties();
      // A copy, so the caller's map is left unchanged; later custom properties overwrite keys of
      // the same name.
      localProperties.putAll(properties);

      // An empty attribute value is skipped. A present one is parsed in properties file format and
      // merged on top.
      if (attr.containsKey(TABLEAU_PROVIDED_CUSTOM_PROPERTIES) && !attr.get(TABLEAU_PROVIDED_CUSTOM_PROPERTIES).isEmpty()) {
        setCustomProperties(attr, localProperties);
      }
      // Checked after the attribute's properties are added, so a file named there is loaded too.
      if (localProperties.containsKey(CUSTOM_PROPERTIES_FILE)) {
        setCustomProperties(localProperties);
      }

      // Sets a JVM-wide system property from the environment, so it affects every connection made
      // in the process afterwards.
      setTNSAdmin();

      LOGGER.info("Connecting to {}", LogHelpers.getSanitizedConnectString(connectString));
      // Only this sanitized copy is logged; localProperties keeps the raw values that are passed
      // to the driver.
      Properties sanitizedProperties = LogHelpers.getSanitizedProperties(localProperties);
      if (sanitizedProperties.size() > 0) {
        LOGGER.info("Connection properties {}",
            sanitizedProperties);  // Log the sanitized properties
      }

      // Created before connecting so that, if the connect fails, the catch below can remove
      // whatever it wrote.
      sslTempStore = new SSLTempStore(localProperties, attr);
      // Boolean.valueOf yields false when the property is unset, so the non-server path is the
      // default.
      Boolean isTableauServer = Boolean.valueOf(System.getProperty("tableau.isServer"));
      // Only the exact value auth-integrated selects the Kerberos handling. Any other value, or no
      // key at all, connects with the properties alone.
      if (attr.containsKey("authentication") && attr.get("authentication").equals("auth-integrated")) {
        createConnectionWithIntegratedAuth(isTableauServer, localProperties, attr);
      } else {
        conn = getConnection(connectString, localProperties);
      }

    } catch (Exception e) {
      // Nulling the field after close keeps a later close() from closing the store a second time.
      try {   // If we can't connect, attempt to delete the temporary keystore file
        if (this.sslTempStore != null) {
          this.sslTempStore.close();
        }
        this.sslTempStore = null;
      } catch (Exception ee) {
        LOGGER.error("Exception while deleting keyStore file.", ee);
      }
      // The original failure is rethrown; a cleanup error is only logged so that it does not
      // replace the cause.
      throw e;
    }
  }


  /**
   * This is load native sspi bridge for oracle kerberos connections if it is windows.
   **/
  synchronized static void loadNativeSspiBridge() throws Exception {
    if (loadedSspiBridge) {
      return;
    }

    // Only a java.version starting with 11 is accepted. For example, 11.0.15 passes, while 17.0.2
    // or 1.8.0_301 reach the exception below.
    String javaSpecVersion = System.getProperty("java.version");
    Path sspiBridge;
    if (javaSpecVersion.startsWith("11")) {
      // The temp root can be set by system property; otherwise it is a fixed subfolder of
      // java.io.tmpdir.
      String tempDirRoot = System.getProperty("tableau.temp.dir", Paths.get(System.getProperty("java.io.tmpdir"), "TableauTemp").toString());
      File sspiBridgeTempDir = Paths.get(tempDirRoot, "sspi_bridge").toFile();
      // mkdir returns false when the folder already exists; the result is not checked, and the
      // copy below decides the outcome.
      sspiBridgeTempDir.mkdir();
      sspiBridge = Paths.get(sspiBridgeTempDir.toString(), "sspi_bridge.dll");

      // Loaded through the system class loader, so the DLL must be packaged at this resource path
      // on the application classpath.
      try (InputStream is = ClassLoader.getSystemResourceAsStream("sspi_bridge/sspi_bridge.dll")) {
        if (is == null) {
          throw new FileNotFoundException("sspi_bridge.dll was not found inside JAR.");
        } else {
          try {
            // Copy failures are ignored; an existing copy is used as is.
            Files.copy(is, sspiBridge, StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException ignored) { }
        }
      }
    } else {
      throw new Exception(String.format("Install Java version 11 for Windows SSO. Found version %s.",
          javaSpecVersion));
    }
    // Tells JGSS which native library to load. It must be set before the first GSSManager call in
    // createOracleNativeKerberosConnection.
    System.setProperty("sun.security.jgss.lib", sspiBridge.toString());
    loadedSspiBridge = true;
  }

  private Connection createOracleNativeKerberosConnection(Properties localProperties) throws Exception {
    // Windows only.
    // Loads native bridge library needed to invoke Windows SSPI API.
    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    // On other systems no bridge is loaded and JGSS uses its default mechanism.
    if (isWindows) { 
      loadNativeSspiBridge(); 
    }

    // Use OracleKerberos to create connection.
    GSSManager manager = GSSManager.getInstance();
    // With no name given, the credential is for the default principal of the current process,
    // usable for both initiating and accepting.
    GSSCredential credential = manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT);
    return createOracleKerberosConnection(localProperties, credential);
  }

  /**
   * Called with the current user's credential in the native path, and inside Subject.doAs with the
   * impersonation credential in the delegation path. Through reflection, the Oracle classes are
   * needed only when this method runs.
   */
  private Connection createOracleKerberosConnection(Properties localProperties, GSSCredential credential) throws Exception {
    // Reflective equivalent of:
    // OracleDataSource ds = new OracleDataSource(); ds.setURL(connectString);
    // ds.setConnectionProperties(localProperties);
    // ds.createConnectionBuilder().gssCredential(credential).build();
    Class<?> oracleClass = Class.forName("oracle.jdbc.pool.OracleDataSource");
    Constructor constructor = oracleClass.getConstructor();
    Object obj = constructor.newInstance();  // becomes OracleDataSource object

    // getDeclaredMethod finds only methods declared on OracleDataSource itself, not inherited
    // ones, so each name must be declared in that class.
    Method setURLMethod = oracleClass.getDeclaredMethod("setURL", String.class);  // setURL(String) -> return void.
    setURLMethod.invoke(obj, connectString);

    Method setConnectionPropertiesMethod = oracleClass.getDeclaredMethod("setConnectionProperties", Properties.class);  // setConnectionProperties(Properties) -> return void.
    setConnectionPropertiesMethod.invoke(obj, localProperties);

    Method createConnectionBuilderMethod = oracleClass.getDeclaredMethod("createConnectionBuilder");
    Object oracleConnectionBuilderObj = createConnectionBuilderMethod.invoke(obj);  // becomes OracleConnectionBuilder object

    // The builder class is named explicitly. The invoke calls below require the object returned by
    // createConnectionBuilder to be an instance of it.
    Class<?> oracleConnectionBuilderClass = Class.forName("oracle.jdbc.pool.OracleConnectionBuilderImpl");
    Method gssCredentialMethod = oracleConnectionBuilderClass.getDeclaredMethod("gssCredential", GSSCredential.class);

    // The return value is discarded, so build is invoked on the same builder object that received
    // the credential.
    gssCredentialMethod.invoke(oracleConnectionBuilderObj, credential);

    Method buildMethod = oracleConnectionBuilderClass.getDeclaredMethod("build");
    return (Connection)buildMethod.invoke(oracleConnectionBuilderObj);
  }

  /**
   * TNS_ADMIN takes precedence; otherwise the path is derived from ORACLE_HOME. For example,
   * ORACLE_HOME=/opt/ora gives /opt/ora/network/admin. With neither variable set, the system
   * property is left as it was.
   */
  private void setTNSAdmin() {
    String tns_admin = System.getenv("TNS_ADMIN");
    if (tns_admin == null) {
      String oracle_home = System.getenv("ORACLE_HOME");
      if (oracle_home != null) {
        Path tns_adminPath = Paths.get(System.getenv("ORACLE_HOME"), "network", "admin");
        tns_admin = tns_adminPath.toString();
      }
    }
    if (tns_admin != null) {
      LOGGER.info("setTNSAdmin to {}", tns_admin);
      System.setProperty("oracle.net.tns_admin", tns_admin);
    }
  }

  private void createConnectionWithIntegratedAuth(boolean isTableauServer, Properties localProperties, Map<String, String> attr) throws Exception {
    // Not running as server: connect with the current user's credentials.
    if (!isTableauServer) {
      // Oracle uses the native Kerberos credentials of the current user.
      if (attr.get(DRIVER_CLASS).equals("oracle")) {
        // Here the class attribute must be present, since its value is compared with equals.
        this.conn = createOracleNativeKerberosConnection(localProperties);
        return;
      }
      // Non-Oracle drivers get the plain properties and handle integrated login themselves.
      this.conn = getConnection(connectString, localProperties);
      return;
    }

    // A missing or empty mode is written back into attr as as-is, so both the switch below and the
    // caller's map see it.
    if (!attr.containsKey(WORKGROUP_AUTH_MODE) || attr.get(WORKGROUP_AUTH_MODE).isEmpty()) {
      // default to as-is
      attr.put(WORKGROUP_AUTH_MODE, "as-is");
    }

    KerberosContext kerberosContext = null;
    // as-is and kerberos-impersonate differ only in the constructor's last flag.
    // saml-impersonate-client leaves kerberosContext null; that mode takes the plain getConnection
    // branch below, which does not read it.
    switch (attr.get(WORKGROUP_AUTH_MODE)) {
      case "as-is":
        kerberosContext = new KerberosContext(localProperties, attr, false);
        break;
      case "kerberos-impersonate":
        kerberosContext = new KerberosContext(localProperties, attr, true);
        break;
      case "saml-impersonate-client":
        break;
      default:
        throw new Exception(String.format("Error : Unsupported authentication mode %s",
            attr.get(WORKGROUP_AUTH_MODE)));
    }

    // Oracle with impersonation connects using the impersonated credential. Other drivers in as-is
    // or impersonate mode connect while the service subject is the current Subject.
    if (attr.get(DRIVER_CLASS).equals("oracle") &&
        attr.get(WORKGROUP_AUTH_MODE).equals("kerberos-impersonate")) {
      this.conn = createOracleKerberosDelegationConnection(localProperties, kerberosContext);
    } else if (attr.get(WORKGROUP_AUTH_MODE).equals("saml-impersonate-client")) {
      this.conn = getConnection(connectString, localProperties);
    } else {
      this.conn = createConnectionWithSubject(kerberosContext, connectString, localProperties);
    }
  }

  static void loadInitialDrivers() {
    LOGGER.info("Loading drivers from classpath.");
    // ServiceLoader.load uses the thread context class loader, so this finds drivers listed under
    // META-INF/services on the main classpath.
    ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(java.sql.Driver.class);
    Iterator<Driver> driversIterator = loadedDrivers.iterator();
    // The returned list is dropped. Instantiating each driver is what matters, since JDBC drivers
    // register themselves with DriverManager when their class initializes.
    loadDriversImpl(driversIterator);
  }

  /**
   * Both hasNext and next can throw, for example a ServiceConfigurationError for a broken
   * provider. The inner catch skips one bad driver and carries on. The outer catch ends iteration
   * if hasNext itself fails, keeping the drivers collected so far.
   */
  private static List<Driver> loadDriversImpl(Iterator<Driver> driversIterator) {
    List<Driver> drivers = new ArrayList<>();
    // careful not to let any one driver throw
    // and prevent the other drivers from loading.
    try {
      while (driversIterator.hasNext()) {
        try {
          Driver driver = driversIterator.next();
          LOGGER.info("Loaded {} from {}", driver.getClass().getName(), getDriverLocation(driver));
          drivers.add(driver);
        } catch (Throwable th) {
          LOGGER.error("Exception while loading drivers.", th);
        }
      }
    } catch (Throwable t) {
      LOGGER.error("Exception while loading drivers.", t);
    }
    return drivers;
  }

  static void loadIsolatedDrivers() {
    // Each entry is a jar or a directory. Each directory gets its own class loader, while all
    // single jars share one loader built at the end. For example, on Linux, dir:a.jar:b.jar yields
    // one loader for dir's jars and one for a.jar and b.jar.
    String jdbcDriverClassPath = System.getProperty("jdbc.drivers.isolated");
    if (jdbcDriverClassPath == null || jdbcDriverClassPath.isEmpty()) {
      return;
    }
    LOGGER.info("Loading isolated drivers from " + jdbcDriverClassPath);
    List<URL> singleJarfileList = new ArrayList<>();
    String[] drivers = jdbcDriverClassPath.split(getClassPathSeparator());
    for (String driverStr : drivers) {
      // Empty entries, such as those between two adjacent separators, are skipped.
      if (driverStr.isEmpty()) {
        continue;
      }
      Path driverPath = Paths.get(driverStr);
      if (driverPath.toFile().isDirectory()) {
        List<URL> fileList = new ArrayList<>();
        listJars(driverStr, fileList);
        loadIsolatedDriversFromJarList(fileList);
      } else {
        try {
          singleJarfileList.add(driverPath.toUri().toURL());
        } catch (MalformedURLException e) {
          LOGGER.error("Add jar fail for: " + driverStr, e);
        }
      }
    }
    loadIsolatedDriversFromJarList(singleJarfileList);
  }

  /**
   * Semicolon on Windows, colon elsewhere. Neither character is special in a regex, so split
   * treats it literally.
   */
  private static String getClassPathSeparator() {
    String pathSeparator = ":";
    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    if (isWindows) {
      pathSeparator = ";";
    }
    return pathSeparator;
  }

  /**
   * Drivers are deduplicated by class name against the pool as it stood before this call. A driver
   * class already loaded from an earlier directory or jar list is dropped, so the first one loaded
   * wins.
   */
  static void loadIsolatedDriversFromJarList(List<URL> fileList) {
    if (fileList.isEmpty()) {
      return;
    }
    // The new loader delegates to the system class loader first, so a class also present on the
    // main classpath is taken from there.
    URLClassLoader loader = URLClassLoader.newInstance(fileList.toArray(new URL[0]));
    List<String> jars = fileList.stream().map(URL::toString).collect(Collectors.toList());
    LOGGER.info("Created classloader for " + String.join(getClassPathSeparator(), jars));
    // Service files inside these jars are read through the new loader, so providers in them are
    // found even though they are not on the main classpath.
    ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(java.sql.Driver.class, loader);
    List<Driver> drivers = loadDriversImpl(loadedDrivers.iterator());
    Set<String> loadedDriverNames = isolatedDrivers.stream()
            .map(driver -> driver.getClass().getName()).collect(Collectors.toSet());
    drivers = drivers.stream()
            .filter(driver -> !loadedDriverNames.contains(driver.getClass().getName()))
            .collect(Collectors.toList());
    isolatedDrivers.addAll(drivers);
  }

  /**
   * Files.walk recurses into subdirectories, so nested jars are included. The suffix match ignores
   * case, so a .JAR file also counts. An IOException opening the walk is logged and leaves
   * fileList unchanged.
   */
  private static void listJars(String driver, List<URL> fileList) {
    Path driverPath = Paths.get(driver);
    if(driverPath.toFile().isDirectory()) {
      // search for jars if it's a directory
      try (Stream<Path> paths = Files.walk(driverPath)) {
        paths.filter((Path path) -> {
          String fileName = path.toString().toLowerCase();
          return fileName.endsWith(".jar");
        }).forEach((Path path) -> {
          try {
            fileList.add(path.toUri().toURL());
            LOGGER.info("Adding driver jar {} to classloader for directory {}.", path.toString(), driverPath.toString());
          } catch (MalformedURLException e1) {
            LOGGER.error("listJars fail:", e1);
          }
        });
      } catch (IOException e) {
        LOGGER.error("listJars fail:", e);
      }
    } else {
      // it's a jar file so add to fileList directly
      try {
        fileList.add(driverPath.toUri().toURL());
        LOGGER.info("Adding driver jar file " + driver);
      } catch (MalformedURLException e) {
        LOGGER.error("listJars fail:", e);
      }
    }
  }

  /**
   * Returns an empty string when the class has no code source, for example one loaded by the
   * bootstrap loader, or when any lookup throws. Both callers use it only in log messages.
   */
  private static String getDriverLocation(Driver d) {
    String location = "";
    try {
      CodeSource cs = d.getClass().getProtectionDomain().getCodeSource();
      if (cs != null) {
        location = cs.getLocation().toString();
      }
    } catch (Exception ignored) {
    }
    return location;
  }

  /**
   * Copy of {@link java.sql.DriverManager#getConnection(String, java.util.Properties)}
   * that falls back to the isolated drivers when no registered driver accepts the URL.
   */
  public static Connection getConnection(String url,
                                         java.util.Properties info) throws SQLException {

    // DriverManager lists only drivers whose class the caller's class loader can load, so drivers
    // from the isolated loaders are left to the fallback below.
    java.util.Enumeration<Driver> drivers = DriverManager.getDrivers();
    SQLException reason = null;
    while (drivers.hasMoreElements()) {
      final Driver d = drivers.nextElement();
      try {
        // A driver that accepts the URL but returns null is skipped. The first SQLException is
        // kept and later ones are dropped.
        if (d.acceptsURL(url)) {
        LOGGER.debug("Trying " + d.getClass() + " driver from: " + getDriverLocation(d));
          Connection c = d.connect(url, info);
          if (c != null) {
            LOGGER.info("Connected using driver {" + d.getClass().getName() + "} from DriverManager.");
            return (c);
          }
          continue;
        }
      } catch (SQLException ex) {
        if (reason == null) {
          reason = ex;
        }
      }
    }

    // Any driver error ends the search with that first error, so the isolated pool is tried only
    // when no registered driver threw. For example, if one accepting driver throws and a later one
    // returns null, the first error surfaces.
    if (reason != null) {
      LOGGER.error("GetConnection failed: " + reason);
      throw reason;
    } else {
      // When no isolated driver accepts the URL, getDriverFromIsolatedDrivers throws its own
      // SQLException, which propagates from here.
      Driver isolatedDriver = getDriverFromIsolatedDrivers(url);
      if (isolatedDriver != null) {
        Connection c = isolatedDriver.connect(url, info);
        if (c != null) {
          LOGGER.info("Connected using driver {" + isolatedDriver.getClass().getName() + "} from isolatedDriver.");
          return (c);
        }
      }

      // Reached when the accepting isolated driver returned null from connect.
      throw new SQLException("No suitable driver found for " + url, "08001");
    }
  }

  /**
   * The impersonation credential is fetched inside doAs, so it is obtained while the service
   * subject is current.
   */
  private Connection createOracleKerberosDelegationConnection(Properties localProperties, KerberosContext kerberosContext) throws Exception {
    return Subject.doAs(kerberosContext.getServiceSubject(), (PrivilegedExceptionAction<Connection>) () -> createOracleKerberosConnection(localProperties, kerberosContext.getImpersonationCredentials()));
  }

  /**
   * doAs wraps a checked exception from getConnection in PrivilegedActionException, which the
   * constructor rethrows as is.
   */
  private Connection createConnectionWithSubject(KerberosContext kerberosContext, String connectString, Properties localProperties) throws PrivilegedActionException {
    return Subject.doAs(kerberosContext.getServiceSubject(),
        (PrivilegedExceptionAction<Connection>) () -> getConnection(connectString, localProperties));
  }

  /**
   * Initialize the DB connection.
   *
   * @param connectString
   * @param properties
   * @param attr
   * @throws Exception
   */
  public JDBCProtocolImpl(String connectString, HashMap<String, String> properties,
                          HashMap<String, String> attr) throws Exception {
    // Uses the default protocol id of -1.
    this(connectString, properties, attr, DEFAULT_PROTOCOL_ID);
  }

  /**
   * Adds the user provided custom connection properties, serialized in properties file format.
   *
   * @param attr
   * @param properties
   * @throws IOException
   */
  static void setCustomProperties(Map<String, String> attr, Properties properties) throws IOException {
    String serializedProperties = attr.get(TABLEAU_PROVIDED_CUSTOM_PROPERTIES);
    Properties custom = new Properties();
    try (InputStream is = new ByteArrayInputStream(serializedProperties.getBytes())) {
      custom.load(is);
      properties.putAll(custom);
    }
  }

  /**
   * Adds the properties from the file named by custom-properties-file and removes that key.
   *
   * @param properties
   * @throws IOException
   */
  static void setCustomProperties(Properties properties) throws IOException {
    // The key is removed before loading so the file path itself is not passed to the driver. A
    // custom-properties-file key inside the file is not followed; it is copied into properties
    // like any other key.
    Path filepath = Paths.get(properties.getProperty(CUSTOM_PROPERTIES_FILE));
    properties.remove(CUSTOM_PROPERTIES_FILE);
    Properties custom = new Properties();
    try (InputStream is = Files.newInputStream(filepath)) {
      custom.load(is);
      properties.putAll(custom);
    }
  }

  /**
   * This is a JVM-wide setting; each new instance rewrites it with the same URL.
   */
  private void loadJAASConfiguration() throws Exception {
    LOGGER.debug("Loading JAAS configuration.");
    URL url = getClass().getResource("/jaas.conf");
    if (url == null) {
      throw new Exception("Couldn't find JAAS configuration.");
    }
    System.setProperty("java.security.auth.login.config", url.toExternalForm());
  }

  /**
   * The first match in pool order wins. Drivers from directories are loaded before the shared
   * single-jar loader, so they come first whatever their position in the system property. An
   * exception from acceptsURL stops the search.
   */
  static Driver getDriverFromIsolatedDrivers(String connectString) throws SQLException {
    for (Driver driver : isolatedDrivers) {
      if (driver.acceptsURL(connectString)) {
        return driver;
      }
    }
    throw new SQLException("No suitable driver", "08001");
  }

  private void loadDriver(String connectString) throws Exception {
    StubDriver.register();
    try {
      // getDriver throws when no visible registered driver accepts the URL; only then is the
      // isolated pool checked. The driver found is not kept; this step only makes construction
      // fail early.
      DriverManager.getDriver(connectString);
      LOGGER.info("Get driver from DriverManager.");
    } catch (SQLException ee) {
      try {
        getDriverFromIsolatedDrivers(connectString);
        LOGGER.info("Get driver from isolatedDrivers.");
      } catch (SQLException e) {
        String errorMessage = e.getMessage();
        // Any failure is rethrown with SQL state IM003 and the original error code. The message is
        // replaced only for state 08001, the state getDriverFromIsolatedDrivers uses.
        if (e.getSQLState().equals("08001")) {
          errorMessage = "No suitable driver installed, or the URL is incorrect";
        }
        throw new SQLException(errorMessage,
            "IM003", e.getErrorCode());
      }
    }

  }

  private boolean hasCapability(String key) {
    // Boolean.valueOf ignores case, so TRUE or true turns a flag on. Any other value, or a missing
    // key, leaves it off.
    return capabilities.containsKey(key) && Boolean.valueOf(capabilities.get(key));
  }


  @Override
  public void setCapability(String key, String value) {
    capabilities.put(key, value);
  }

  @Override
  public boolean canCancelQueries() {
    return hasCapability(CAP_JDBC_QUERY_CANCEL);
  }

  @Override
  public boolean mustSetClientInfo() {
    return hasCapability(CAP_JDBC_SET_CLIENT_INFO);
  }

  /**
   * Gets a statement.
   *
   * @return
   * @throws SQLException
   */
  public Statement getStatement() throws SQLException {
    // Replaces activeStatement, so a later cancelQuery targets this statement.
    activeStatement = conn.createStatement();
    return activeStatement;
  }

  /**
   * Gets a preapred statement.
   *
   * @return
   * @throws SQLException
   */
  public PreparedStatement getPreparedStatement(String query) throws SQLException {
    // Goes through prepareStatement, which also records the statement as activeStatement.
    return this.prepareStatement(query);
  }

  /**
   * Cleanup a statement and report any errors closing it.
   *
   * @param statement
   */
  private void closeStatement(Statement statement) {
    try {
      if (statement != null) {
        statement.close();
      }
    } catch (Exception e) {
      LOGGER.error("Error occurred closing statement.", e);
    }
  }

  private ProtobufJDBCResultSet getResultSet(Statement stmt) throws SQLException {
    // The statement is passed along with its result set. The ResultSet overload below passes none.
    return new ProtobufJDBCResultSet(stmt.getResultSet(), SerializedResultSet.Format.Binary,
        Optional.of(stmt), ProtobufJDBCResultSet.getDefaultBlockCapacity(),
        this.trimCharPadding(), this.trimStringPadding(), this.bindBigDecimalToString());
  }

  private ProtobufJDBCResultSet getResultSet(ResultSet rs) throws SQLException {
    return new ProtobufJDBCResultSet(rs, SerializedResultSet.Format.Binary,
        Optional.empty(), ProtobufJDBCResultSet.getDefaultBlockCapacity(),
        this.trimCharPadding(), this.trimStringPadding(), this.bindBigDecimalToString());
  }

  // Result set for metadata calls, read with a fixed block capacity.
  private ProtobufJDBCResultSet getResultSetForSingleFetch(ResultSet rs) throws SQLException {
    return new ProtobufJDBCResultSet(rs, SerializedResultSet.Format.Binary,
            Optional.empty(), ProtobufJDBCResultSet.BLOCK_CAPACITY_MAX,
            this.trimCharPadding(), this.trimStringPadding(), this.bindBigDecimalToString());
  }

  private boolean trimCharPadding() {
    return this.hasCapability(CAP_JDBC_TRIM_CHAR_PADDING);
  }

  private boolean trimStringPadding() {
    return this.hasCapability(CAP_JDBC_TRIM_STRING_PADDING);
  }

  private boolean bindBigDecimalToString() {
    return this.hasCapability(CAP_JDBC_BIND_BIGDECIMAL_STRING);
  }

  /**
   * This method will return a result set for the given prepared statment and parameter.
   *
   * @param stmt
   * @param parameters
   * @return
   * @throws Exception
   */
  ProtobufResultSet executePreparedQuery(PreparedStatement stmt, Object[] parameters) throws Exception {
    // Statement ownership: the statement is closed here unless execute produced a result set, in
    // which case it is handed to the ProtobufJDBCResultSet instead.
    ProtobufJDBCResultSet results = null;

    boolean closeStatement = true;
    try {
      if (parameters != null) {
        // JDBC parameter positions start at 1.
        int pos = 1;
        for (Object param : parameters) {
          // A null element fails here, since param.getClass() throws before any type check.
          LOGGER.debug("Adding param to prepared statement: " + param.getClass());
          // Only Long, Double and String are bound. For example, an Integer 5 throws here, and the
          // finally block closes the statement.
          if (param instanceof Long) {
            stmt.setLong(pos, (Long) param);
          } else if (param instanceof Double) {
            stmt.setDouble(pos, (Double) param);
          } else if (param instanceof String) {
            stmt.setString(pos, (String) param);
          } else {
            throw new Exception("Parameter type not supported for query " + param.getClass());
          }
          pos++;
        }
      } else {
        LOGGER.info("No parameter for prepared statement.");
      }

      // execute returns false for an update count or no result, which yields an empty result set
      // whose statement is closed below.
      if (stmt.execute()) {
        results = getResultSet(stmt);
        closeStatement = false;
      } else {
        results = new ProtobufJDBCResultSet();
      }
    } finally {
      if (closeStatement) closeStatement(stmt);
    }

    return results;
  }

  private ProtobufResultSet runPreparedQuery(String query, Object[] params) throws Exception {
    PreparedStatement preparedStatement = getPreparedStatement(query);
    return executePreparedQuery(preparedStatement, params);
  }

  /**
   * Same ownership rule as executePreparedQuery: the statement is kept open only when it produced
   * a result set.
   */
  private ProtobufResultSet runQuery(Statement stmt, String query) throws SQLException {
    ProtobufJDBCResultSet results = null;

    boolean closeStatement = true;
    try {
      if (stmt.execute(query)) {
        results = getResultSet(stmt);
        closeStatement = false;
      } else {
        results = new ProtobufJDBCResultSet();
      }
    } catch (SQLException e) {
      // The query text and message are logged before rethrowing; the finally block still closes
      // the statement.
      LOGGER.error("Exception in runQuery for query: {}. {}", query, e.getMessage());
      throw e;
    } finally {
      if (closeStatement) closeStatement(stmt);
    }

    return results;
  }

  /**
   * Run a query.
   *
   * @param query
   * @param parameters
   * @return Result set
   * @throws Exception
   */
  @Override
  public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
    // A null or empty list takes the plain Statement path; runQuery(String) passes an empty list,
    // so it never prepares.
    if (parameters != null && parameters.size() > 0) {
      return runPreparedQuery(query, parameters.toArray());
    } else {
      return runQuery(getStatement(), query);
    }
  }

  protected ProtobufResultSet runQuery(String query) throws Exception {
    return this.runQuery(query, new ArrayList<>());
  }

  /**
   * Cancel a specified statement.
   *
   * @param stmt
   */
  public void cancel(Statement stmt) throws SQLException {
    // A null statement, as before any statement is made, is ignored.
    if (stmt != null) {
      stmt.cancel();
    }
  }

  /**
   * Cancel the active statement.
   *
   * @throws Exception
   */
  @Override
  public void cancelQuery() throws Exception {
    // Only the latest statement from getStatement or prepareStatement is reachable here.
    // Statements created directly on conn, as in readExecutedQueryMetadata, are not tracked.
    cancel(activeStatement);
  }

  PreparedStatement prepareStatement(String sql) throws SQLException {
    long start = System.currentTimeMillis();
    PreparedStatement statement = conn.prepareStatement(sql);
    // Elapsed milliseconds over 1e3 gives seconds; for example, 250 ms logs 0.250000 sec.
    LOGGER.info(String.format("   [Time] JDBCProtocolImpl: Prepare statement took: %f sec.", (System.currentTimeMillis() - start) / 1e3));
    activeStatement = statement;
    return statement;
  }

  /**
   * Prepares an insert statement so we can add data to the database.
   *
   * @param sql
   * @return
   * @throws Exception
   */
  @Override
  public DataInserter makeDataInserter(String sql) throws Exception {
    LOGGER.info("Prepare insert statement: " + sql);
    PreparedStatement statement = null;
    try {
      statement = prepareStatement(sql);
      // Whether the inserter runs a pre-execute step is taken from the capability flag at the time
      // this is called.
      return new DataInserter(statement,
          hasCapability(CAP_JDBC_DATA_INSERT_PRE_EXECUTE));
    } catch (SQLException e) {
      // Closing is a no-op when prepareStatement itself failed, since statement is still null.
      // Exceptions other than SQLException are not caught here.
      closeStatement(statement);
      LOGGER.error("Exception in makeDataInserter for statement: {} ", sql, e);
      throw e;
    }
  }


  /**
   * @return
   * @throws SQLException
   */
  @Override
  public ProtobufResultSet enumerateCatalogs() throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    ResultSet rs = md.getCatalogs();
    // Uses the fixed block capacity of the single-fetch wrapper.
    return getResultSetForSingleFetch(rs);
  }

  /**
   * Puts the escape character before each underscore and before each escape character itself, so a
   * pattern matches these literally; % is left unchanged. For example, with a backslash escape,
   * my_tab becomes my\_tab. Returns null for null.
   */
  private String escapeUnderscores(String name, char escapeChar) {
    if (name == null) {
      return null;
    }

    // Initial capacity only; the builder grows if more escapes are needed.
    StringBuilder sb = new StringBuilder(name.length() + 8);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '_' || c == escapeChar) {
        sb.append(escapeChar);
      }
      sb.append(c);
    }

    return sb.toString();
  }
  /**
   * @param catalog
   * @param schemaPattern
   * @return
   * @throws SQLException
   */
  @Override
  public ProtobufResultSet enumerateSchemas(
      String catalog,
      String schemaPattern,
      boolean enableEscapeUnderscoreInNames) throws SQLException {

    DatabaseMetaData md = conn.getMetaData();
    if (enableEscapeUnderscoreInNames) {
      /* Escape underscores with the driver's search string escape character. */
      schemaPattern = escapeNames(schemaPattern);
    }
    ResultSet rs = md.getSchemas(catalog, schemaPattern);

    return getResultSetForSingleFetch(rs);
  }

  /**
   * Enumerate tables.
   *
   * @param catalog
   * @param schemaPattern
   * @param tableNamePattern
   * @param bIncludeSystemTables
   * @return
   * @throws SQLException
   */
  @Override
  public ProtobufResultSet enumerateTables(
      String catalog,
      String schemaPattern,
      String tableNamePattern,
      boolean bIncludeSystemTables,
      boolean enableEscapeUnderscoreInNames) throws SQLException {

    DatabaseMetaData md = conn.getMetaData();

    // A null result from getTableTypes is passed to getTables as null, which per JDBC means all
    // table types.
    String[] types = getTableTypes(bIncludeSystemTables);
    if (enableEscapeUnderscoreInNames) {
      /* Escape underscores with the driver's search string escape character. */
      tableNamePattern = escapeNames(tableNamePattern);
      schemaPattern = escapeNames(schemaPattern);
    }

    // Escaping runs before the call, so an empty pattern stays empty and is passed through
    // unchanged.
    ResultSet rs = md.getTables(catalog, schemaPattern, tableNamePattern, types);

    return getResultSetForSingleFetch(rs);
  }

  public String[] getTableTypes(boolean bIncludeSystemTables) throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    ResultSet result = md.getTableTypes();
    if (result == null) {
      return null;
    }
    List<String> types = new ArrayList<>();
    while (result.next()) {
      String type = result.getString(1);
      // The match is case-sensitive. Without system tables, any type starting with SYSTEM is
      // dropped; TEMPORARY types are always dropped. For example, TABLE, VIEW, SYSTEM TABLE,
      // TEMPORARY TABLE yields TABLE and VIEW, or those plus SYSTEM TABLE when system tables are
      // included.
      if ((bIncludeSystemTables || !(type.equals("SYSTEM TABLE") || type.startsWith("SYSTEM"))) &&
          (!type.startsWith("TEMPORARY"))) {
        types.add(type);
      }
    }
    result.close();
    String[] strType = {};
    return types.toArray(strType);
  }

  public String escapeNames(String name) {
    // Used when the driver does not report an escape character
    char escapeChar = '\\';
    try {
      DatabaseMetaData md = conn.getMetaData();
      // Queried on every call. A null or empty escape string makes charAt throw, which the catch
      // turns into keeping the backslash.
      String escapeString = md.getSearchStringEscape();
      escapeChar = escapeString.charAt(0);
    } catch (Exception e) {
      LOGGER.error("Exception in escapeNames", e);
    }
    return escapeUnderscores(name, escapeChar);
  }


  /**
   * Gets the serialized metadata for a prepared statement string
   *
   * @param query
   * @return
   * @throws Exception
   */
  public ByteBuffer readPreparedQueryMetadataBlob(String query) throws Exception {
    MetadataMessage metadata = readPreparedQueryMetadata(query);
    // The metadata message is serialized into a buffer by JDBCMetadataRecord.
    return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
  }

  /**
   * Gets the metadata for a prepared statment string
   *
   * @param query
   * @return
   * @throws Exception
   */
  private MetadataMessage readPreparedQueryMetadata(String query) throws Exception {
    LOGGER.info("Read metadata from prepared sql statement: " + query);

    try {
      // Creating a prepared statement and getting the metadata
      try (PreparedStatement pstmt = this.prepareStatement(query)) {
        // Drivers may return null when they cannot describe the result before execution.
        ResultSetMetaData mt = pstmt.getMetaData();
        if (mt != null) {
          List<JDBCMetadataRecord> jdbcMetadata = JDBCMetadataRecord.makeJDBCMetadataRecords(mt);
          return JDBCMetadataRecord.toProtobuf(jdbcMetadata);


        } else {
          // No metadata before execution: execute and read it from the result set
          if (!pstmt.execute()) {
            LOGGER.warn("No metadata returned.");
            return MetadataMessage.getDefaultInstance();
          } else {
            // The wrapper is built only to read the column metadata. The statement behind it is
            // closed by the try when this returns.
            return getResultSet(pstmt).getProtobufMetadata();
          }

        }

      }
    } catch (Exception e) {
      LOGGER.error("Error reading metadata for prepared query: {}. {}", query, e.getMessage());
      throw e;
    }

  }

  /**
   * Gets the serialized metadata from a executed query.
   *
   * @param query
   * @return
   * @throws Exception
   */
  public ByteBuffer readExecutedQueryMetadataBlob(String query) throws Exception {
    MetadataMessage metadata = readExecutedQueryMetadata(query);
    return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);

  }

  private MetadataMessage readExecutedQueryMetadata(String query) throws Exception {
    LOGGER.info("Read metadata from executed sql statement: " + query);
    try {
      // Reads the metadata from the result set of the executed query.
      try (Statement stmt = this.conn.createStatement()) {
        // Runs the full query but keeps only the column metadata; closing the statement also
        // closes its result set.
        return getResultSet(stmt.executeQuery(query)).getProtobufMetadata();
      }
    } catch (Exception e) {
      LOGGER.error("Error reading metadata for executed query: {}. {}", query, e.getMessage());

      throw e;
    }
  }

  /**
   * Reads the metadata for a table and serializes the record.
   *
   * @param catalog
   * @param schema
   * @param table
   * @return
   * @throws Exception
   */
  public ByteBuffer readMetadataBlob(String catalog,
                                     String schema,
                                     String table,
                                     boolean enableEscapeUnderscoreInNames) throws Exception {
    MetadataMessage metadata = readMetadata(catalog, schema, table, enableEscapeUnderscoreInNames);
    return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
  }

  /**
   * Reads the metadata for a given table.
   *
   * @param catalog
   * @param schema
   * @param table
   * @return
   * @throws Exception
   */
  @Override
  public MetadataMessage readMetadata(String catalog,
                                      String schema,
                                      String table,
                                      boolean enableEscapeUnderscoreInNames) throws Exception {
    ResultSet rs = null;
    try {
      DatabaseMetaData md = conn.getMetaData();
      if (enableEscapeUnderscoreInNames) {
        /* Escape underscores with the driver's search string escape character. */
        schema = escapeNames(schema);
        table = escapeNames(table);
      }

      // Runs after escaping. An empty catalog or schema becomes null, which JDBC treats as not
      // narrowing the search, while an empty string would match only objects that have none.
      if (catalog != null && catalog.length() == 0 ){
        catalog = null;
      }
      if (schema != null && schema.length() == 0 ){
        schema = null;
      }
      // The % pattern matches every column of the matched tables.
      rs = md.getColumns(catalog, schema, table, "%");
      ArrayList<JDBCMetadataRecord> metadata = new ArrayList<JDBCMetadataRecord>();
      while (rs.next()) {
        JDBCMetadataRecord r = new JDBCMetadataRecord();
        // Column indices follow java.sql.DatabaseMetaData.getColumns
        r.setRemoteName(resultSetGetString(rs, 4));
        // The column name fills both the name and the alias.
        r.setRemoteAlias(resultSetGetString(rs, 4));
        // resultSetGetInt gives 0 both for SQL NULL and on error.
        r.setRemoteType(resultSetGetInt(rs, 5));
        r.setRemoteTypeName(resultSetGetString(rs, 6));
        r.setPrecision(resultSetGetInt(rs, 7));
        r.setScale(resultSetGetInt(rs, 9));
        // A value of 0 means no nulls. Both 1 (nullable) and 2 (unknown) count as nullable, and so
        // does a NULL read as 0 turned false.
        r.setNullable(resultSetGetInt(rs, 11) != 0);
        r.setOrdinal(resultSetGetInt(rs, 17));
        // The column size is used for both precision and character length.
        r.setCharacterLength(resultSetGetInt(rs, 7));
        r.setNumPrecRadix(resultSetGetInt(rs, 10));
        metadata.add(r);
      }

      return JDBCMetadataRecord.toProtobuf(metadata);
    }
    catch (Exception e) {
      LOGGER.error("Error in readMetadata({}, {}, {}): {}", catalog, schema, table, e.getMessage());
      throw e;
    }
    finally {
      try {
        // rs stays null if getMetaData or getColumns threw, so nothing is closed then; a close
        // error is logged and does not replace a result or exception.
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        LOGGER.error("Error closing metadata result set.", e);
      }
    }
  }

  /**
   * Reads the metadata for either result of a query or executing the query.
   *
   * @param query
   * @param usePreparedQuery
   * @return
   * @throws Exception
   */
  @Override
  public MetadataMessage readMetadata(String query, boolean usePreparedQuery) throws Exception {
    // The prepared path may still execute the query when the driver reports no metadata before
    // execution.
    if (usePreparedQuery) {
      return readPreparedQueryMetadata(query);
    } else {
      return readExecutedQueryMetadata(query);
    }
  }

  /**
   * Failures read as 0, the same value getInt returns for SQL NULL, so the two cases cannot be
   * told apart.
   */
  private int resultSetGetInt(ResultSet rs, int columnIndex) {
    try {
      return rs.getInt(columnIndex);
    } catch (SQLException e) {
      LOGGER.error("Exception occurred resultSetGetInt " + SchemaIndices.DatabaseMetadata_GetColumns.toString(columnIndex) + ": ", e);
      return 0;
    }
  }

  /**
   * Failures read as null, the same as a SQL NULL value.
   */
  private String resultSetGetString(ResultSet rs, int columnIndex) {
    try {
      return rs.getString(columnIndex);
    } catch (SQLException e) {
      LOGGER.error("Exception occurred resultSetGetString " + SchemaIndices.DatabaseMetadata_GetColumns.toString(columnIndex) + ": ", e);
      return null;
    }
  }

  /*
  See java.sql.DatabaseMetaData.getImportedKeys
   */
  @Override
  public ProtobufResultSet readForeignKeys(String catalog,
                                           String schema,
                                           String table) throws SQLException {
    try {
      DatabaseMetaData md = conn.getMetaData();
      ResultSet rs = md.getImportedKeys(catalog, schema, table);
      // Uses the default block capacity, unlike the catalog, schema and table listings.
      return getResultSet(rs);
    }
    catch (SQLException e) {
      LOGGER.error("Error in readForeignKeys({}, {}, {}): {}", catalog, schema, table, e.getMessage());
      throw e;
    }

  }

  /*
  See java.sql.DatabaseMetaData.getPrimaryKeys
   */
  @Override
  public ProtobufResultSet readPrimaryKeys(String catalog,
                                           String schema,
                                           String table) throws SQLException {
    try {
      DatabaseMetaData md = conn.getMetaData();

      ResultSet rs = md.getPrimaryKeys(catalog, schema, table);
      // Like readForeignKeys, no statement is attached; the wrapper receives only the metadata
      // result set.
      return getResultSet(rs);
    }
    catch (SQLException e) {
      LOGGER.error("Error in readPrimaryKeys({}, {}, {}): {}", catalog, schema, table, e.getMessage());
      throw e;
    }
  }


  /**
   * Returns the version of the driver being currently used.
   *
   * @return
   * @throws SQLException
   */
  @Override
  public String getDriverVersionString() throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    return md.getDriverVersion();
  }

  /**
   * Returns the database product version.
   *
   * @return
   * @throws SQLException
   */
  @Override
  public String getServerVersionString() throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    return md.getDatabaseProductVersion();
  }

  /**
   * Returns the version of the JDBC driver being currently used.
   *
   * @return
   * @throws SQLException
   */
  public String getDriverJDBCVersionString() throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    int majorVersion = md.getJDBCMajorVersion();
    int minorVersion = md.getJDBCMinorVersion();

    // For example, major 4 and minor 2 give "4.2".
    return majorVersion + "." + minorVersion;
  }

  /**
   * Returns the driver name being currently used.
   *
   * @return
   * @throws SQLException
   */
  @Override
  public String getDriverName() throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    return md.getDriverName();
  }

  private JDBCDialectProperties.SQL92_LEVEL getSQL92Level() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      // The highest level comes first, since a driver supporting full SQL92 also reports the
      // lower levels.
      if(md.supportsANSI92FullSQL()) {
        return JDBCDialectProperties.SQL92_LEVEL.SQL92_FULL;
      }
      else if(md.supportsANSI92IntermediateSQL()) {
        return JDBCDialectProperties.SQL92_LEVEL.SQL92_INTERMEDIATE;
      }
      else if(md.supportsANSI92EntryLevelSQL()) {
        return JDBCDialectProperties.SQL92_LEVEL.SQL92_ENTRY;
      }
      else {
        // Reached when the driver reports none of the three levels.
        return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
      }
    } catch (SQLException e) {
        LOGGER.error("Error in getSQL92Level", e);
        // by default return the min
        return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
    }
  }

  private String getIdentifierQuoteString() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      // Per JDBC, a single space means quoting is unsupported. Only a SQLException maps to the
      // empty string.
      return md.getIdentifierQuoteString();
    } catch (SQLException e) {
      LOGGER.error("Error in getIdentifierQuoteString", e);
      // by default return empty string
      return "";
    }
  }

  private String getNumericFunctions() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      // The driver's comma-separated list, lowercased. Catching Exception also turns a null list,
      // whose toLowerCase throws, into an empty string. The next three getters work the same way.
      return md.getNumericFunctions().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getNumericFunctions", e);
      // by default return empty string
      return "";
    }
  }

  private String getStringFunctions() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.getStringFunctions().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getStringFunctions", e);
      // by default return empty string
      return "";
    }
  }

  private String getTimeDateFunctions() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.getTimeDateFunctions().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getTimeDateFunctions", e);
      // by default return empty string
      return "";
    }
  }

  private String getSystemFunctions() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.getSystemFunctions().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getSystemFunctions", e);
      // by default return empty string
      return "";
    }
  }

  private String getSchemaTerm() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      // Lowercased, with an empty string on any failure, including a null term.
      return md.getSchemaTerm().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getSchemaTerm", e);
      // by default return empty string
      return "";
    }
  }

  private String getCatalogTerm() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.getCatalogTerm().toLowerCase();
    } catch (Exception e) {
      LOGGER.error("Error in getCatalogTerm", e);
      // by default return empty string
      return "";
    }
  }

  private Boolean supportsOuterJoins() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.supportsOuterJoins();
    } catch (SQLException e) {
      LOGGER.error("Error in supportsOuterJoins", e);
      return false;
    }
  }

  private String getCatalogSeparator() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      // A null separator falls back to "."; for example, a driver returning null yields "." just
      // as an error does.
      String sep = md.getCatalogSeparator();
      if (sep != null) {
        return sep;
      }
      return ".";
    } catch (SQLException e) {
      LOGGER.error("Error in getCatalogSeparator", e);
      // by default return .
      return ".";
    }
  }

  private Boolean supportsMixedCaseIdentifiers() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.supportsMixedCaseIdentifiers();
    } catch (SQLException e) {
      LOGGER.error("Error in supportsMixedCaseIdentifiers", e);
      return false;
    }
  }

  private Boolean supportsMixedCaseQuotedIdentifiers() {
    try {
      DatabaseMetaData md = conn.getMetaData();
      return md.supportsMixedCaseQuotedIdentifiers();
    } catch (SQLException e) {
      LOGGER.error("Error in supportsMixedCaseQuotedIdentifiers", e);
      return false;
    }
  }


  /**
   * Collects the dialect properties reported by java.sql.DatabaseMetaData.
   *
   * @return
   * @throws Exception
   */
  public JDBCDialectProperties getDialectPropertiesImpl() throws Exception {
    try {
      // Each getter catches its own errors and returns a default, so one unsupported query does
      // not fail the whole call.
      JDBCDialectProperties dp = new JDBCDialectProperties();

      dp.setSQL92Level(getSQL92Level());
      dp.setIdentifierQuoteString(getIdentifierQuoteString());
      dp.setNumericFunctions(getNumericFunctions());
      dp.setStringFunctions(getStringFunctions());
      dp.setTimedateFunctions(getTimeDateFunctions());
      dp.setSystemFunctions(getSystemFunctions());
      dp.setSchemaTerm(getSchemaTerm());
      dp.setCatalogTerm(getCatalogTerm());
      dp.setSupportOuterJoins(supportsOuterJoins());
      dp.setCatalogSeparator(getCatalogSeparator());
      dp.setSupportsMixedCaseIdentifiers(supportsMixedCaseIdentifiers());
      dp.setSupportsMixedCaseQuotedIdentifiers(supportsMixedCaseQuotedIdentifiers());

      return dp;
    } catch (Exception e) {
      LOGGER.error("Error in getDialectPropertiesImpl", e);
      throw e;
    }
  }

  /**
   * Gets the dialect properties as a string.
   *
   * @return
   * @throws Exception
   */
  @Override
  public String getDialectProperties() throws Exception {
    // The text comes from JDBCDialectProperties.toString.
    return this.getDialectPropertiesImpl().toString();
  }

  /**
   * Cleans up the connection.
   *
   * @throws Exception
   */
  @Override
  public synchronized void close() throws Exception {
    // synchronized so two concurrent closes do not both reach conn. After the fields are nulled, a
    // second close only logs.
    try {
      LOGGER.info("Closing connection {}.", getProtocolId());
      if (conn != null) {
        conn.close();
      }
      conn = null;

      // On the protocol server, log GC and memory metrics after each connection closure.
      if (AppConfig.IsProtocolServer()) {
        // Runs only in protocol-server mode, before the SSL store is removed.
        LogHelpers.logGCMetrics();
        LogHelpers.logMemoryMetrics();
      }

      if (sslTempStore != null) {
        sslTempStore.close();
      }
      sslTempStore = null;
    } catch (Exception e) {
      LOGGER.error("Error occurred while closing the connection.", e);
      throw e;
    }
  }

  /**
   * Checks if still connected to the DB.
   *
   * @param timeout
   * @return
   * @throws SQLException
   */
  @Override
  public boolean isConnected(int timeout) throws SQLException {
    // The timeout is in seconds, as defined by Connection.isValid, and 0 means no limit.
    return conn.isValid(timeout);
  }

  @Override
  public void setClientInfo(Map<String, String> infos) throws SQLException {
    Properties p = new Properties();
    // Every map entry is copied into one Properties object, and all are sent in one call.
    p.putAll(infos);
    conn.setClientInfo(p);
  }


  /*
  See java.sql.DatabaseMetaData.getIndexInfo (not using metadata format)
   */
  @Deprecated
  public ProtobufResultSet getIndexInfo(String catalog,
                                        String schema,
                                        String table,
                                        boolean unique,
                                        boolean approximate) throws SQLException {
    try {
      // Results are wrapped with the default block capacity and no statement, like
      // readForeignKeys.
      ResultSet rs = conn.getMetaData().getIndexInfo(catalog,schema,table,unique,approximate);
      return getResultSet(rs);
    }
    catch (SQLException e) {
      LOGGER.error("Error in getIndexInfo({}, {}, {}): {}", catalog, schema, table, e.getMessage());
      throw e;
    }
  }

}
