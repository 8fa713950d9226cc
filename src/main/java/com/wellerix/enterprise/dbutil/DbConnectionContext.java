/*
 * Holds what is needed to reach one database: its type, JDBC URL, optional database name and
 * host:port, user and password. It also converts these settings to and from a Properties form.
 * Settings come either from constructor arguments, where a host and port are turned into a URL by
 * the type's handler, or from a Properties object whose password is decrypted on the way in. On
 * the way out, the password is written encrypted when an encrypting password and environment name
 * were supplied, and as given otherwise.
 */
package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.crypto.EncryptUtil;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class DbConnectionContext {
  private final DbType dbType;
  private final String user;
  private final String password;
  // database may be null when a complete jdbc url is provided.
  private String database;
  // hostport may be null if user provided complete jdbc url and not host and port only
  private String hostport;
  private String jdbcUrl;

  /**
   * These two are either both set or both null, as checked in the main constructor;
   * addPasswordProperties picks the encrypted or plain form by that.
   */
  private final String encryptingEnv;
  private final String encryptingPassword;

  public DbConnectionContext(DbType dbType, String jdbcUrl, String database,
      String user, String password,
      String encryptingEnv, String encryptingPassword) {
    // Supplying only one of the two encryption values throws IllegalArgumentException.
    Preconditions.checkArgument((encryptingEnv == null && encryptingPassword == null)
        || (encryptingEnv != null && encryptingPassword != null));
    this.dbType = dbType;
    this.jdbcUrl = jdbcUrl;
    this.database = database;
    this.user = user;
    this.password = password;
    this.encryptingEnv = encryptingEnv;
    this.encryptingPassword = encryptingPassword;
  }

  public DbConnectionContext(DbType dbType, String jdbcUrl, String user, String password,
      String encryptingEnv, String encryptingPassword) {
    this (dbType, jdbcUrl, null, user, password, encryptingEnv, encryptingPassword);
  }

  public DbConnectionContext(DbType dbType, String host, Long port, String database,
      String user, String password, String encryptingEnv, String encryptingPassword) {
    this (dbType, toJdbcUrl(dbType, host, port, database), database, user, password,
        encryptingEnv, encryptingPassword);
    // Only this constructor sets hostport, which getHost then returns first. With host "db1" and
    // port 5432 it becomes "db1:5432"; with a null port, DbUtil.getHostPort derives it from host
    // and dbType.
    this.hostport = port == null ? DbUtil.getHostPort(host, dbType): host + ":" + port ;
  }


  public DbConnectionContext(Properties properties) throws GeneralSecurityException {
    this.dbType = DbType.getDbTypeFromPropertyValue(properties.getProperty("dbtype"));
    String jdbcUrl = properties.getProperty("jdbcurl");
    String database = properties.getProperty("dbname");
    // Exactly one of jdbcurl and dbname must be present; giving both or neither throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        (jdbcUrl != null && database == null) || (jdbcUrl == null && database != null));

    // Only this branch keeps database, so a context built from a jdbcurl property returns null
    // from getDatabase.
    if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
      String host = properties.getProperty("host");
      // The port property must hold a number here, or parseLong throws NumberFormatException.
      Long port = Long.parseLong(properties.getProperty("port"));
      this.database = database;
      this.jdbcUrl = toJdbcUrl(dbType, host, port, database);
    } else {
      this.jdbcUrl = jdbcUrl;
    }
    this.user = properties.getProperty("user");

    // pw is the stored password, decrypted using the environment named by pw_var. Both encrypting
    // fields are then null, so this object writes the password back in plain form.
    this.password = EncryptUtil.decryptUsingEnvironment(
        properties.getProperty("pw"), properties.getProperty("pw_var"));
    this.encryptingEnv = null;
    this.encryptingPassword = null;
  }

  public DbType getDbType() {
    return dbType;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getDatabase() {
    return database;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  private static String toJdbcUrl(DbType dbType, String host, Long port,
      String database) {
    // The handler receives "host:port", e.g. "db1:3306", or the host alone when port is null,
    // together with the database name.
    return dbType
        .getDbHandler()
        .getJdbcUrl((port == null) ? host : host + ":" + port,
            database);
  }

  public String getHost() {
    if (hostport != null) {
      return hostport;
    }
    if (dbType.isHSQL()) {
      return "";
    }
    String url = jdbcUrl.substring(0, jdbcUrl.lastIndexOf('/'));
    String host = url.substring(url.lastIndexOf('/') + 1);
    return host;
  }

  public Properties toProperties() throws GeneralSecurityException,
      UnsupportedEncodingException {
    Properties props = new Properties();
    props.setProperty("dbtype", dbType.getDbPropertiesValue());
    String hostPort = getHost();
    props.setProperty("host", DbUtil.getHostFromHostPort(hostPort));
    props.setProperty("port", DbUtil.getPortFromHostPort(hostPort, dbType).toString());
    // database must be non-null here, because Properties rejects null values with a
    // NullPointerException.
    props.setProperty("dbname", database);
    props.setProperty("user", user);
    addPasswordProperties(props);

    return props;
  }

  public Properties toPropertiesJdbc() throws GeneralSecurityException,
      UnsupportedEncodingException {
    Preconditions.checkArgument(dbType != null, "Database type is not defined");
    Preconditions.checkArgument(jdbcUrl != null, "JDBC URL is not defined");
    Preconditions.checkArgument(user != null, "user is not defined");

    Properties props = new Properties();
    props.setProperty("dbtype", dbType.getDbPropertiesValue());
    props.setProperty("jdbcurl", jdbcUrl);
    props.setProperty("user", user);
    addPasswordProperties(props);

    return props;
  }

  private void addPasswordProperties(Properties props)
      throws GeneralSecurityException, UnsupportedEncodingException {
    if (encryptingPassword != null) {
      Preconditions.checkState(encryptingEnv != null);
      char[] encryptingPasswordChars = encryptingPassword.toCharArray();
      char[] plainPassword = password.toCharArray();
      String encryptedPassword = EncryptUtil.encrypt(encryptingPasswordChars, plainPassword);
      props.setProperty("pw", encryptedPassword);
      // The environment name is stored under pw_var, the key the Properties constructor reads to
      // decrypt pw. Only the key's char copy is cleansed afterwards.
      props.setProperty("pw_var", encryptingEnv);
      EncryptUtil.cleanse(encryptingPasswordChars);
    } else {
      props.setProperty("pw", password);
    }
  }
}
