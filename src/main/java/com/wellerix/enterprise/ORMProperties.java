/*
 * Holds database connection settings, either read from a properties stream or passed in directly.
 * With the stream constructor and prefix p, the connection values come from the keys p.db.type,
 * p.db.host, p.db.name, p.db.user, p.db.password, p.db.trace and p.db.persist. Keys under p.orm.
 * are returned by getPassthroughProperties with that prefix removed.
 */
package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * This class holds database configuration properties and is used by database
 * handlers to create database connections as well as by the ORM layer.
 */
public class ORMProperties {
  private final String ormPrefix;
  /**
   * Null when the object is built from explicit values, in which case there are no passthrough
   * properties.
   */
  private Properties properties;
  private final DbType type;
  private final String host;
  private final String name;
  private final String user;
  private final String password;
  private final boolean isTracing;
  private final boolean isPersist;

  public ORMProperties(String prefix, InputStream stream) throws IOException {
    this.ormPrefix = prefix + ".orm.";
    String configPrefix = prefix + ".db.";
    this.properties = new Properties();
    properties.load(stream);

    String typeStr = properties.getProperty(configPrefix + "type");
    this.type = DbType.getDbTypeFromPropertyValue(typeStr);
    this.host = this.properties.getProperty(configPrefix + "host");
    this.name = properties.getProperty(configPrefix + "name");
    this.user = properties.getProperty(configPrefix + "user");
    this.password = properties.getProperty(configPrefix + "password");
    // A missing key gives false, and so does any value other than true in any letter case.
    this.isTracing = Boolean.valueOf(properties.getProperty(configPrefix
        + "trace"));

    // The explicit default makes a missing key false, the same result as for the trace flag.
    this.isPersist = Boolean.parseBoolean(properties.getProperty(configPrefix
        + "persist", "false"));
  }

  public ORMProperties(DbType dbType, String host, String name, String user,
      String password, boolean isTracing, boolean isPersist) {
    // With both fields null, getPassthroughProperties returns an empty map for objects made by
    // this constructor.
    this.ormPrefix = null;
    this.properties = null;
    this.type = dbType;
    this.host = host;
    this.name = name;
    this.user = user;
    this.password = password;
    this.isTracing = isTracing;
    this.isPersist = isPersist;
  }

  public DbType getType() {
    return this.type;
  }

  public String getHost() {
    return this.host;
  }

  public String getName() {
    return this.name;
  }

  public String getUser() {
    return this.user;
  }

  public String getPassword() {
    return this.password;
  }

  public boolean getTracing() {
    return this.isTracing;
  }

  public boolean getPersist() {
    return this.isPersist;
  }

  public Map<String, String> getPassthroughProperties() {
    Map<String, String> map = Maps.newHashMap();
    if (properties != null) {
      for (String key : properties.stringPropertyNames()) {
        // With prefix p, the key p.orm.hibernate.show_sql becomes hibernate.show_sql, and keys
        // outside the prefix are dropped.
        if (key.startsWith(ormPrefix)) {
          map.put(key.substring(ormPrefix.length()),
              properties.getProperty(key));
        }
      }
    }
    return map;
  }
}
