/*
 * Configures the in-memory HSQL database. It reports no default port, a fixed in-memory JDBC URL
 * and no admin database, logs before handing Hibernate setup to the superclass, and routes
 * visitors to handleHsql.
 */
package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.ORMProperties;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DbHandler for the in-memory HSQL database.
 */
public class HSqlHandler extends AbstractDbHandler {
  private static final Logger LOG = LoggerFactory.getLogger(HSqlHandler.class);
  /**
   * Null because an in-memory database has no network port to default to.
   */
  private static final Long DEFAULT_PORT = null;

  @Override
  public Long getDefaultPort() {
    return DEFAULT_PORT;
  }

  /**
   * Ignores both arguments; every call yields the same in-memory URL, so host and database name
   * have no effect.
   */
  @Override
  public String getJdbcUrl(String hostOrHostPort, String dbName) {
    return "jdbc:hsqldb:mem:.";
  }

  @Override
  public String getAdminDatabaseName(String dbName) {
    return null;
  }

  @Override
  public void setupHibernateConfig(Map<String, String> configs, ORMProperties properties) {
    LOG.info("Database: Using in-memory database.");
    super.setupHibernateConfig(configs, properties);
  }

  @Override
  public String getFetchUsersSql() {
    return "select user_name from information_schema.system_users";
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    throw new UnsupportedOperationException("Hsql count tables query is not supported");
  }

  @Override
  public boolean supportsSchemaVersions() {
    return false;
  }

  @Override
  public <T> T dispatch(DbVisitor<T> dbVisitor) {
    return dbVisitor.handleHsql();
  }

  @Override
  DbType getDbType() {
    return DbType.HSQL;
  }

  @Override
  public String getSizeQuery() {
    return "select count(*) from INFORMATION_SCHEMA.SYSTEM_TABLES";
  }

  /**
   * Reads audit rows as the table-name and row pairs that the other handlers take from catalog
   * views, aliased to the same column names.
   */
  @Override
  public String getCMTablesInfo() {
    return "SELECT AUDIT_TYPE as table_name, AUDIT_ID as table_row FROM PUBLIC.AUDITS;";
  }
}
