/*
 * Produces Oracle-specific JDBC URLs and SQL text: sequence-backed inserts, catalog queries on the
 * connected user's tables, duplicate-table error matching, empty-copy table creation and ROWNUM
 * paging. Table and column names pass through the inherited check methods before they are spliced
 * into the SQL.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import java.util.List;

import org.hibernate.exception.SQLGrammarException;

/**
 * DbHandler for Oracle.
 */
public class OracleHandler extends AbstractDbHandler {
  private static final int ORACLE_DUPLICATE_TABLE_ERROR_CODE = 955;
  private static final Long DEFAULT_PORT = 1521L;

  @Override
  public Long getDefaultPort() {
    return DEFAULT_PORT;
  }

  @Override
  public String getJdbcUrl(String hostOrHostPort, String dbName) {
    // Uses the thin-driver //host[:port]/service form; for example, host "db:1521" and name "CM"
    // give jdbc:oracle:thin:@//db:1521/CM.
    return String.format("jdbc:oracle:thin:@//%s/%s", hostOrHostPort, dbName);
  }

  @Override
  public String getAdminDatabaseName(String dbName) {
    // For Oracle the admin database name and producing database will be the same.
    return dbName;
  }

  @Override
  public String getHourlyPartitionInsertSql(String partition) {
    checkTableName(partition);
    // ID comes from the sequence, and the eight placeholders bind SERIES_ID through MAXIMUM in
    // column order.
    return "INSERT INTO " + partition + "(ID, SERIES_ID, METRIC_ID, START_TS, TS, END_TS, " +
        "AVERAGE, MINIMUM, MAXIMUM) VALUES (CMON_LL_DP_HR_SEQUENCE.NEXTVAL, " +
        "?, ?, ?, ?, ?, ?, ?, ?)";
  }

  @Override
  public String getDpPartitionInsertSql(String partition) {
    checkTableName(partition);
    return "INSERT INTO " + partition + "(ID, SERIES_ID, METRIC_ID, TS, VALUE) VALUES " +
        "(CMON_LL_DP_SEQUENCE.NEXTVAL, ?, ?, ?, ?)";
  }

  @Override
  public String getInsertSql(String baseTable, String partitionName, List<String> colNames) {
    checkTableName(baseTable);
    checkTableName(partitionName);
    // Example: base METRICS, partition METRICS_P1 and columns [A, B] give INSERT INTO
    // METRICS_P1(ID, A, B) VALUES (METRICS_SEQUENCE.NEXTVAL, ?, ?). The sequence is named after
    // the base table, not the partition.
    String sql = "INSERT INTO " + partitionName + "(ID, ";
    String values = "";
    for (int i = 0; i < colNames.size(); i++) {
      checkColumnName(colNames.get(i));
      if (i != 0) {
        sql += ", ";
        values += ", ";
      }
      sql += colNames.get(i);
      values += "?";
    }
    sql += ") VALUES (" + baseTable + "_SEQUENCE.NEXTVAL, " + values + ")";
    return sql;
  }

  @Override
  public String getFetchUsersSql() {
    return "select username from dba_users";
  }

  @Override
  public boolean isDuplicateTableError(SQLGrammarException sge) {
    return sge.getErrorCode() == ORACLE_DUPLICATE_TABLE_ERROR_CODE;
  }

  @Override
  public String getTableExistQuery(String tableName) {
    checkTableName(tableName);
    return "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = '" + tableName + "'";
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    // Both arguments are ignored; user_tables already limits the count to the connected user.
    return "select count(*) from user_tables";
  }

  @Override
  public <T> T dispatch(DbVisitor<T> dbVisitor) {
    return dbVisitor.handleOracle();
  }

  @Override
  DbType getDbType() {
    return DbType.ORACLE;
  }

  @Override
  public String getCreateTableLike(String tblName, String baseName) {
    Preconditions.checkNotNull(tblName);
    Preconditions.checkNotNull(baseName);
    checkTableName(tblName);
    checkTableName(baseName);

    // WHERE 1=2 matches no rows, so the new table gets the base table's columns but no data.
    return String.format("CREATE TABLE %s AS SELECT * FROM %s WHERE 1=2", tblName, baseName);
  }

  @Override
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    Preconditions.checkArgument(offset >= 0);

    if (limit <= 0 && offset == 0) {
      return sql;
    }

    String limitClause = "";
    if (limit > 0) {
      // ROWNUM is assigned before the outer filter, so the inner query caps at offset+limit and
      // the outer query keeps rows above offset. Offset 20 and limit 10 return rows 21 to 30.
      // Limit 0 with offset 5 sets no cap, so rows from 6 on are returned. Each row carries an
      // extra CM_RNUM__ column.
      limitClause = String.format("WHERE ROWNUM <= %d", offset + limit);
    }

    return String.format("" +
        "SELECT " +
        "  * " +
        "FROM " +
        "  (" +
        "  SELECT " +
        "    a.*, ROWNUM CM_RNUM__ " +
        "  FROM " +
        "    (%s) a " +
        "  %s " +
        "  ) " +
        "WHERE CM_RNUM__ > %d", sql, limitClause, offset);
  }

  @Override
  public String getSizeQuery() {
    return "select coalesce(sum(bytes), 0) from user_segments where segment_type='TABLE'";
  }

  @Override
  public String getCMTablesInfo() {
    return "select table_name as table_name, num_rows as table_rows from user_tables";
  }
}
