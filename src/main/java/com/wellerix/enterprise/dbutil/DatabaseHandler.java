package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.ORMProperties;

import java.util.List;
import java.util.Map;

import org.hibernate.exception.SQLGrammarException;

/**
 * Handles specifics for a particular type of database. A DatabaseHandler
 * instance should know the following:
 * <ul>
 * <li>The dialect, driver, and port for a particular database type
 * <li>The default admin database for the database type
 * </ul>
 */
public interface DatabaseHandler {

  /**
   * @return the default port for the database type, or null if not applicable.
   */
  Long getDefaultPort();

  /**
   * Build the appropriate jdbc url given db host, port, and name.
   * 
   * @return the JDBC URL for the database type, including host and port.
   */
  String getJdbcUrl(String host, String dbName);

  /**
   * Returns the name of the default administrative database for the given DB
   * type.
   * 
   * @return the name of the default admin db.
   */
  String getAdminDatabaseName(String dbName);

  /**
   * Sets up Hibernate config properties specific to the db driver type.
   * 
   * @param configs Properties instance in which to put configs
   * @param properties ORM properties from which to retrieve DB config info
   */
  void setupHibernateConfig(Map<String, String> configs, ORMProperties properties);

  /**
   * Indicates whether the particular database handler supports keeping track of
   * schema version.
   */
  boolean supportsSchemaVersions();

  /**
   * Returns the specialized INSERT query to import data points into a hourly
   * partition.
   * 
   * @param partition The partition table name
   * @return A SQL insert query for inserting data points into an hourly
   *         partition.
   */
  String getHourlyPartitionInsertSql(String partition);

  /**
   * Returns the specialized INSERT query to import data points into a 10m/60m
   * partition.
   * 
   * @param partition
   * @return A SQL insert query for inserting data points into a raw partition.
   */
  String getDpPartitionInsertSql(String partition);

  /**
   * Returns the specialized INSERT query to import into a given partition.
   * 
   * @param baseTable the base table name
   * @param partitionName the name of the partition to which this SQL will be
   *          issued for inserting a single row
   * @param colNames the column names used in the insert.
   * @return The INSERT SQL query to use when adding a row to the partition.
   */
  String getInsertSql(String baseTable, String partitionName, List<String> colNames);

  /**
   * Returns the SQL string for inserting a row of data into a table. It is
   * generic for inserting into a entity table, hourly rollup partition, daily
   * rollup partition, latest partition, and raw partition. You just need to
   * specify the table/partition name and the columns to be populated.
   * 
   * <p>
   * Database specific implementations should override this method if necessary.
   * 
   * @param partitionName The partition table name
   * @param colNames Column names to populate in the insert statement
   * @return The SQL string
   */
  String getInsertSql(String partitionName, List<String> colNames);

  /**
   * Returns the query used to fetch system users from the database.
   */
  String getFetchUsersSql();

  /**
   * Indicates whether the given SQLGrammarException represents an exception
   * that would be thrown if attempting to create an existing table.
   */
  boolean isDuplicateTableError(SQLGrammarException sge);

  /**
   * A SQL query that returns a count of 1 if a table exists and 0 otherwise.
   */
  public String getTableExistQuery(String tableName);

  /**
   * A SQL query that gives a total count of all the tables matching the certain
   * prefix, for a given schema.
   */
  public String getCountTablesQuery(String dbName, String tableNamePrefix);

  <T> T dispatch(DbVisitor<T> visitor);

  /**
   * Return the SQL used for renaming a table.
   * 
   * @param from The name of the table to be renamed
   * @param to The name of the new tablename
   * @return The SQL string
   */
  String getRenameTable(String from, String to);

  /**
   * Creates and returns the DDL to create a new table which has the same schema
   * as the "base" table, the source table. The new table won't have any
   * indices, triggers, or foreign keys defined on the source table.
   * 
   * @param tblName name of the table to be created.
   * @param baseName name of the source table.
   */
  String getCreateTableLike(String tblName, String baseName);

  /**
   * Adds the offset and limit clause to a SELECT query.
   * 
   * @param sql The SQL query
   * @param offset Offset clause (omitted if <= 0)
   * @param limit Limit clause (omitted if <= 0)
   * @return A SQL query with the offset and limit clause added.
   */
  String addOffsetLimitClause(String sql, int offset, int limit);

  /**
   * A SQL query that returns the size of the DB in bytes. If the DB supports
   * size query this method is mandatory to return the DB specific
   * implementation of the query else UnsupportedOperationException will be
   * thrown.
   * 
   */
  public String getSizeQuery();

  /**
   * A SQL query that lists each table of the database with its row count.
   */
  String getCMTablesInfo();
}
