/*
 * Supplies behavior shared by database handlers: Hibernate connection settings built from
 * ORMProperties plus the subclass's getDbType and getJdbcUrl, generic INSERT and paging SQL, and a
 * table rename statement. Operations that depend on the database, such as the table-exists, CREATE
 * LIKE and size queries, throw UnsupportedOperationException here, so only subclasses that
 * override them support them. Subclasses must still supply the port, the admin database, the users
 * query, the table count query and visitor dispatch.
 */
package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.HibernateConnectionConfigHelper;
import com.wellerix.enterprise.ORMProperties;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.exception.SQLGrammarException;

public abstract class AbstractDbHandler implements DatabaseHandler {
  private static final Pattern OBJ_NAME_PATTERN = Pattern.compile(DbProvisioner.OBJ_NAME_REGEX);

  /**
   * Refuses a table name outside the allow-list before it is spliced into SQL.
   */
  protected static void checkTableName(String name) {
    checkName("table", name);
  }

  /**
   * Refuses a column name outside the allow-list before it is spliced into SQL.
   */
  protected static void checkColumnName(String name) {
    checkName("column", name);
  }

  /**
   * Refuses a database name outside the allow-list before it is spliced into SQL.
   */
  protected static void checkDatabaseName(String name) {
    checkName("database", name);
  }

  /**
   * Refuses a user name outside the allow-list before it is spliced into SQL.
   */
  protected static void checkUserName(String name) {
    checkName("user", name);
  }

  private static void checkName(String kind, String name) {
    Preconditions.checkArgument(name != null && OBJ_NAME_PATTERN.matcher(name).matches(),
        "Invalid %s name: %s", kind, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setupHibernateConfig(Map<String, String> configs,
      ORMProperties properties) {
    String dbHost = properties.getHost();
    String dbName = properties.getName();
    String dbUser = properties.getUser();
    String dbPassword = properties.getPassword();

    configs.put("hibernate.connection.username", dbUser);
    configs.put("hibernate.connection.password", dbPassword);

    boolean useJdbcdslog = properties.getTracing();

    // The tracing flag from ORMProperties is passed through, and the dialect, driver class and
    // final URL all come from the helper rather than straight from the subclass.
    HibernateConnectionConfigHelper conn = new HibernateConnectionConfigHelper(
        getDbType(), getJdbcUrl(dbHost, dbName), useJdbcdslog);
    configs.put("hibernate.dialect", conn.getDialect());
    configs.put("hibernate.connection.driver_class", conn.getDriverClass());
    configs.put("hibernate.connection.url", conn.getConnectionUrl());
  }
  
  @Override
  public boolean supportsSchemaVersions() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHourlyPartitionInsertSql(String partition) {
    // The eight placeholders bind, in order, to the eight listed columns.
    return "INSERT INTO " + partition
        + "(SERIES_ID, METRIC_ID, START_TS, TS, END_TS, AVERAGE, MINIMUM, MAXIMUM) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDpPartitionInsertSql(String partition) {
    return "INSERT INTO " + partition + "(SERIES_ID, METRIC_ID, TS, VALUE) "
        + "VALUES (?, ?, ?, ?)";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getInsertSql(String baseTable, String partitionName, List<String> colNames) {
    // baseTable is ignored, so only the partition name and the columns shape the statement.
    return getInsertSql(partitionName, colNames);
  }

  @Override
  public boolean isDuplicateTableError(SQLGrammarException sge) {
    // Returning false means a duplicate-table error is never recognised unless a subclass
    // overrides this.
    return false;
  }

  @Override
  public String getTableExistQuery(String tableName) {
    throw new UnsupportedOperationException();
  }

  /**
   * @return DbType
   * 
   */
  abstract DbType getDbType();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRenameTable(String from, String to) {
    Preconditions.checkNotNull(from);
    Preconditions.checkNotNull(to);
    // From T1 to T2 this gives ALTER TABLE T1 RENAME TO T2, with both names inserted unquoted.
    return String.format("ALTER TABLE %s RENAME TO %s", from, to);
  }

  @Override
  public String getCreateTableLike(String tblName, String baseName) {
    throw new UnsupportedOperationException("Database type: "
        + getDbType().toString() + " does not support CREATE LIKE");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getInsertSql(String partitionName, List<String> colNames) {
    // Declared final, so every handler builds inserts the same way. Partition P with columns A and
    // B gives INSERT INTO P(A, B) VALUES (?, ?), and an empty list gives INSERT INTO P() VALUES
    // ().
    String sql = "INSERT INTO " + partitionName + "(";
    String values = "";
    for (int i = 0; i < colNames.size(); i++) {
      if (i != 0) {
        sql += ", ";
        values += ", ";
      }
      sql += colNames.get(i);
      values += "?";
    }
    sql += ") VALUES (" + values + ")";
    return sql;
  }

  /**
   * {@inheritDoc}. Appends an OFFSET clause followed by a LIMIT clause.
   */
  @Override
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    StringBuilder newsql = new StringBuilder(sql);
    // Each clause is added only for a positive value, so offset 0 with limit 10 gives sql LIMIT
    // 10, and offset 20 with limit 10 gives sql OFFSET 20 LIMIT 10.
    if (offset > 0) {
      newsql.append(" OFFSET ").append(offset);
    }
    if (limit > 0) {
      newsql.append(" LIMIT ").append(limit);
    }
    return newsql.toString();
  }

  @Override
  public String getSizeQuery() {
    throw new UnsupportedOperationException(
        "getSizeQuery() not applicable for database " + getDbType());
  }
}
