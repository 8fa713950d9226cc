/*
 * Identifies itself as DbType.DERBY through getDbType and rejects every other method it overrides
 * by throwing UnsupportedOperationException with the same message. A caller that reaches a Derby
 * handler for URLs, SQL text, error classification or visitor dispatch therefore fails at that
 * call instead of getting a value. Methods of AbstractDbHandler that are not overridden here keep
 * their inherited behavior.
 */
package com.wellerix.enterprise.dbutil;

import java.util.List;

import org.hibernate.exception.SQLGrammarException;

/**
 * DerbyHandler is a not-yet-implemented DbHandler for Derby. Every operation other than
 * getDbType throws UnsupportedOperationException.
 */
public class DerbyHandler extends AbstractDbHandler {
  @Override
  public Long getDefaultPort() {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getJdbcUrl(String hostOrHostPort, String dbName) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getAdminDatabaseName(String dbName) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getHourlyPartitionInsertSql(String partition) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getDpPartitionInsertSql(String partition) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getInsertSql(String baseTable, String partitionName, List<String> colNames) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getFetchUsersSql() {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public boolean isDuplicateTableError(SQLGrammarException sge) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getTableExistQuery(String tableName) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getCountTablesQuery(String database, String user) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  /**
   * Throws instead of calling a DbVisitor method, so a visitor such as JavaRunner's
   * DbUpgradeVisitor is never reached for this type.
   */
  @Override
  public <T> T dispatch(DbVisitor<T> dbVisitor) {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  @Override
  public String getCMTablesInfo() {
    throw new UnsupportedOperationException("Derby is not supported");
  }

  /**
   * The only method here that returns normally, so the database type can still be identified even
   * though the other operations throw.
   */
  @Override
  DbType getDbType() {
    return DbType.DERBY;
  }
}
