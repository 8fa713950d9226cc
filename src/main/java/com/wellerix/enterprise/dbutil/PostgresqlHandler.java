/*
 * Produces PostgreSQL-specific JDBC URLs and SQL text. Admin work connects through the postgres
 * database, duplicate-table errors are recognized by SQLState, and catalog questions are answered
 * from pg_tables and the statistics views.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.SQLGrammarException;

/**
 * DbHandler for PostgreSQL.
 */
public class PostgresqlHandler extends AbstractDbHandler {
  /**
   * Compared with equals on the exception's SQLState, so an exception without a SQLState throws
   * NullPointerException in isDuplicateTableError.
   */
  private static String DUPLICATE_TABLE_SQL_STATE = "42P07";
  private static final Long DEFAULT_PORT = 5432L;

  /**
   * Embedded database server configuration
   */
  public static final Long EMBEDDED_DB_PORT = 7432L;
  public static final String EMBEDDED_DB_HOST = "localhost";

  @Override
  public Long getDefaultPort() {
    return DEFAULT_PORT;
  }

  @Override
  public String getJdbcUrl(String hostOrHostPort, String dbName) {
    return String.format("jdbc:postgresql://%s/%s", hostOrHostPort, dbName);
  }

  @Override
  public String getAdminDatabaseName(String dbName) {
    // Ignores dbName; the admin connection always targets the postgres database.
    return "postgres";
  }

  @Override
  public String getFetchUsersSql() {
    return "select usename from pg_user";
  }

  @Override
  public boolean isDuplicateTableError(SQLGrammarException sge) {
    return sge.getSQLState().equals(DUPLICATE_TABLE_SQL_STATE);
  }

  @Override
  public String getTableExistQuery(String tableName) {
    checkTableName(tableName);
    StringBuilder builder = new StringBuilder();
    builder.append("select tablename from pg_tables ");
    // Compares the upper-cased stored name with tableName as given, so callers must pass upper
    // case: AUDITS matches a table named audits, but audits matches nothing.
    builder.append("where upper(tablename) = '" + tableName + "'");
    return builder.toString();
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Strip a host suffix such as user@host from the user name.
    if (StringUtils.isNotEmpty(user) && user.contains("@")) {
      // Example: "cm@dbhost" becomes "cm". The database argument is ignored, and the count covers
      // the tables owned by that user.
      user = user.substring(0, user.indexOf("@"));
    }
    checkUserName(user);
    return String.format("select count(*) from pg_tables where tableowner = '%s'", user);
  }

  @Override
  public <T> T dispatch(DbVisitor<T> dbVisitor) {
    return dbVisitor.handlePostgresql();
  }

  @Override
  DbType getDbType() {
    return DbType.POSTGRESQL;
  }

  @Override
  public String getCreateTableLike(String tblName, String baseName) {
    Preconditions.checkNotNull(tblName);
    Preconditions.checkNotNull(baseName);
    checkTableName(tblName);
    checkTableName(baseName);

    // INCLUDING DEFAULTS copies column default expressions along with the column definitions.
    return String.format(
        "CREATE TABLE %s (LIKE %s INCLUDING DEFAULTS)", tblName, baseName);
  }

  @Override
  public String getSizeQuery() {
    return "select pg_database_size(current_database())";
  }

  @Override
  public String getCMTablesInfo() {
    return "SELECT relname as table_name,n_live_tup as table_rows FROM pg_stat_user_tables";

  }
}
