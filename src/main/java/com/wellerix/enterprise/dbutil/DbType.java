package com.wellerix.enterprise.dbutil;

/**
 * The database types the back end knows, each with its properties value, display name, JDBC
 * driver class and {@link DatabaseHandler}.
 */
public enum DbType {
  MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver", new MySqlHandler()),
  POSTGRESQL("postgresql", "PostgreSQL", "org.postgresql.Driver", new PostgresqlHandler()),
  ORACLE("oracle", "Oracle", "oracle.jdbc.OracleDriver", new OracleHandler()),
  HSQL("hsql", "HSQL", "org.hsqldb.jdbc.JDBCDriver", new HSqlHandler()),
  DERBY("derby", "Derby", "org.apache.derby.jdbc.EmbeddedDriver", new DerbyHandler());

  private final String dbPropertiesValue;
  private final String displayName;
  private final String jdbcDriver;
  private final DatabaseHandler dbHandler;

  private DbType(String dbPropertiesValue, String displayName, String jdbcDriver,
      DatabaseHandler dbHandler) {
    this.dbPropertiesValue = dbPropertiesValue;
    this.displayName = displayName;
    this.jdbcDriver = jdbcDriver;
    this.dbHandler = dbHandler;
  }

  /**
   * Returns the type named by a properties value such as mysql or PostgreSQL, in any letter case.
   *
   * @throws IllegalArgumentException if no type has that value
   */
  public static DbType getDbTypeFromPropertyValue(String value) {
    for (DbType type : values()) {
      if (type.dbPropertiesValue.equalsIgnoreCase(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown database type: " + value);
  }

  /**
   * Returns the value that names this type in properties files and schema file names.
   */
  public String getDbPropertiesValue() {
    return dbPropertiesValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Returns the class name of this type's JDBC driver.
   */
  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public DatabaseHandler getDbHandler() {
    return dbHandler;
  }

  public boolean isMySQL() {
    return this == MYSQL;
  }

  public boolean isPostgreSQL() {
    return this == POSTGRESQL;
  }

  public boolean isOracle() {
    return this == ORACLE;
  }

  public boolean isHSQL() {
    return this == HSQL;
  }
}
