package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;

/**
 * Chooses the Hibernate dialect, the JDBC driver class and the connection URL for a database
 * type. With jdbcdslog tracing the connection goes through jdbcdslog's logging proxy driver, whose
 * URL names the real driver as its target.
 */
public class HibernateConnectionConfigHelper {
  private static final String JDBCDSLOG_DRIVER = "org.jdbcdslog.DriverLoggingProxy";
  private static final String JDBCDSLOG_URL_PREFIX = "jdbc:jdbcdslog:";

  private final DbType dbType;
  private final String jdbcUrl;
  private final boolean useJdbcdslog;

  public HibernateConnectionConfigHelper(DbType dbType, String jdbcUrl, boolean useJdbcdslog) {
    this.dbType = dbType;
    this.jdbcUrl = jdbcUrl;
    this.useJdbcdslog = useJdbcdslog;
  }

  /**
   * Returns the class name of the Hibernate dialect for the database type.
   */
  public String getDialect() {
    switch (dbType) {
    case MYSQL:
      return "org.hibernate.dialect.MySQL5InnoDBDialect";
    case POSTGRESQL:
      return "org.hibernate.dialect.PostgreSQL95Dialect";
    case ORACLE:
      return "org.hibernate.dialect.Oracle10gDialect";
    case HSQL:
      return "org.hibernate.dialect.HSQLDialect";
    default:
      return "org.hibernate.dialect.DerbyTenSevenDialect";
    }
  }

  /**
   * Returns the database type's driver, or jdbcdslog's logging proxy driver when tracing.
   */
  public String getDriverClass() {
    return useJdbcdslog ? JDBCDSLOG_DRIVER : dbType.getJdbcDriver();
  }

  /**
   * Returns the URL as given, or when tracing a jdbcdslog URL whose last parameter names the real
   * driver, for example jdbc:jdbcdslog:postgresql://db1/cm?targetDriver=org.postgresql.Driver.
   */
  public String getConnectionUrl() {
    if (!useJdbcdslog) {
      return jdbcUrl;
    }
    String separator = jdbcUrl.contains("?") ? "&" : "?";
    return JDBCDSLOG_URL_PREFIX + jdbcUrl.substring("jdbc:".length()) + separator
        + "targetDriver=" + dbType.getJdbcDriver();
  }
}
