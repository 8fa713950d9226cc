/*
 * Builds MySQL-specific JDBC URLs and SQL text: UTF-8 connection URLs with optional extra
 * parameters, catalog queries scoped to a schema, duplicate-table error matching, CREATE TABLE
 * LIKE and LIMIT paging. Names spliced into SQL first pass through the inherited check methods.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import org.hibernate.exception.SQLGrammarException;

/**
 * DbHandler for MySQL.
 */
public class MySqlHandler extends AbstractDbHandler {
  private static final int MYSQL_DUPLICATE_TABLE_ERROR_CODE = 1050;
  private static final Long DEFAULT_PORT = 3306L;
  /**
   * Read once when the class loads, so changing the system property later has no effect; an empty
   * value adds nothing to the URL.
   */
  private static final String EXTRA_PARAMETERS =
    System.getProperty("com.wellerix.enterprise.dbutil.MySqlHandler.EXTRA_PARAMETERS", "");

  @Override
  public Long getDefaultPort() {
    return DEFAULT_PORT;
  }

  @Override
  public String getJdbcUrl(String hostOrHostPort, String dbName) {
    String ret = String.format("jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=UTF-8",
                               hostOrHostPort, dbName);
    if (!EXTRA_PARAMETERS.isEmpty()) {
      return ret + "&" + EXTRA_PARAMETERS;
    } else {
      return ret;
    }
  }

  @Override
  public String getAdminDatabaseName(String dbName) {
    // MySQL doesn't need to name the admin database.
    return "";
  }

  @Override
  public String getFetchUsersSql() {
    return "select User from mysql.user";
  }

  @Override
  public boolean isDuplicateTableError(SQLGrammarException sge) {
    return sge.getErrorCode() == MYSQL_DUPLICATE_TABLE_ERROR_CODE;
  }

  @Override
  public String getTableExistQuery(String tableName) {
    checkTableName(tableName);
    return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + tableName +
        "' AND TABLE_SCHEMA = database()";
  }

  /**
   * The user argument is ignored; the count covers the tables in the given schema.
   */
  @Override
  public String getCountTablesQuery(String database, String user) {
    checkDatabaseName(database);
    return String.format("select count(*) from INFORMATION_SCHEMA.tables where table_schema = '%s'", database);
  }

  @Override
  public <T> T dispatch(DbVisitor<T> dbVisitor) {
    return dbVisitor.handleMySql();
  }

  @Override
  DbType getDbType() {
    return DbType.MYSQL;
  }

  @Override
  public String getCreateTableLike(String tblName, String baseName) {
    Preconditions.checkNotNull(tblName);
    Preconditions.checkNotNull(baseName);
    checkTableName(tblName);
    checkTableName(baseName);

    return String.format("CREATE TABLE %s LIKE %s", tblName, baseName);
  }

  @Override
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    // No limit and no offset leaves the query untouched. A missing limit with an offset becomes
    // Integer.MAX_VALUE because this LIMIT form needs both numbers: offset 20 and limit 0 give
    // LIMIT 20,2147483647, while offset 20 and limit 10 give LIMIT 20,10.
    if (limit <= 0 && offset == 0) {
      return sql;
    }
    if (limit <= 0) {
      limit = Integer.MAX_VALUE;
    }

    return String.format("%s LIMIT %d,%d", sql, offset, limit);
  }

  @Override
  public String getSizeQuery() {
    return "select sum(data_length + index_length) from information_schema.tables where table_schema=database()";
  }

  @Override
  public String getCMTablesInfo() {
    return  "select table_name, table_rows from information_schema.tables where table_schema=database()";

  }
}
