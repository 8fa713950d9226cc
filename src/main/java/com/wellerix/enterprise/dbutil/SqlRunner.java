/*
 * Runs one query over a fresh JDBC connection and returns the first result column, with each value
 * converted to a requested type. The static entry point builds a runner, opens it, executes the
 * query and closes it in a finally block, so each call has its own connection for exactly one
 * query. open loads the driver class named by the DbType, gets a JDBC URL from the DbType's
 * handler using the bare host and database name, and connects. executeQuery requires open to have
 * run first, and close resets the connection fields to null.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps users run single queries against a database using a predefined set of
 * JDBC URLs associated with each DbType.
 */
public class SqlRunner {
  private static final Logger LOG = LoggerFactory.getLogger(SqlRunner.class);

  private final String host;
  private final DbType dbType;
  private final String dbName;
  private final String user;
  private final String password;

  /**
   * Null until open succeeds and null again after close; open and executeQuery both check it to
   * enforce the open-then-query order.
   */
  private Connection con = null;
  private Statement stmt = null;
  private QueryRunner qr;

  private SqlRunner(String host, DbType dbType, String dbName,
      String user, String password) {
    this.host = host;
    this.dbType = dbType;
    this.dbName = dbName;
    this.user = user;
    this.password = password;
  }

  /**
   * Opens a SqlRunner to the given host/username/password, executes the given
   * query, closes the SqlRunner, and returns the result.
   *
   * The query's first column is expected to be a single value of the given
   * primitive or wrapped type.
   *
   * "host" must not have the jdbcUrl prepended, only the bare hostname.
   *
   * Queries assembled with string concatenation are at risk for
   * SQL-injection attacks. The SqlRunner does support passing "?"s into
   * "params" to do the right thing; use these wherever possible to eliminate
   * SQL-injection vectors.
   *
   * Throws an exception if it has any difficulty.
   *
   * @param host the hostname of the database server
   * @param dbType the dbType of the database
   * @param dbName the database name
   * @param user username for the connection
   * @param password password for the connection
   * @param query the query to execute
   * @param klass a primitive or wrapped class
   * @param params query parameters (optional)
   * @return list of results of the examined column
   */
  public static <T> List<T> runSingleQuery(String host,
      DbType dbType, String dbName,
      String user, String password, String query, Class<T> klass,
      Object... params) throws ClassNotFoundException, SQLException {
    SqlRunner runner = new SqlRunner(host, dbType, dbName, user, password);
    // open is outside the try: if it throws, any connection it made has already been closed by
    // open itself, so there is nothing for close to release.
    runner.open();
    try {
      return runner.executeQuery(query, klass, params);
    } finally {
      // Runs whether the query returns or throws, so the connection is released on every path
      // after a successful open.
      runner.close();
    }
  }

  private void open()
      throws ClassNotFoundException, SQLException {
    // A runner opens once; calling open while con is set fails with IllegalStateException.
    Preconditions.checkState(null == con, "Connection already initialized");

    try {
      Class.forName(dbType.getJdbcDriver());
    } catch (ClassNotFoundException e) {
      LOG.error("Unable to find the {} JDBC driver. Please make sure that you" +
          " have installed it as per instruction in the installation guide.",
          dbType.getDisplayName());
      throw e;
    }

    String jdbcUrl = dbType.getDbHandler().getJdbcUrl(host, dbName);
    try {
      con = DriverManager.getConnection(jdbcUrl, user, password);
    } catch (SQLException e) {
      LOG.error(String.format("Error connecting to db with user '%s' and " +
          "jdbcUrl '%s'", user, jdbcUrl));
      throw e;
    }
    try {
      stmt = con.createStatement();
      qr = new QueryRunner();
    } catch (SQLException e) {
      // If the statement or QueryRunner cannot be created, the connection that did open is closed
      // before the error is rethrown.
      close();
      throw e;
    }
  }

  private void close() {
    // closeQuietly ignores null arguments and swallows close errors, so close also works after a
    // partial open.
    DbUtils.closeQuietly(stmt);
    DbUtils.closeQuietly(con);

    con = null;
    stmt = null;
    qr = null;
  }

  private <T> List<T> executeQuery(String query, Class<T> klass,
      Object... params) throws SQLException {
    Preconditions.checkState(null != con, "must call open " +
        "before executing queries");
    // ColumnListHandler with no arguments collects column 1 of every row; the "?" placeholders in
    // query are bound from params in order.
    @SuppressWarnings("unchecked")
    List<Object> rawResults = (List<Object>) qr.query(con, query,
        new ColumnListHandler(), params);
    // Values are converted one by one in row order, so N rows give an N-element list and zero rows
    // give an empty list.
    List<T> results = Lists.newArrayListWithCapacity(rawResults.size());
    for (Object o : rawResults) {
      results.add(DbUtil.<T>convertPrimitiveSqlResult(o, klass));
    }
    return results;
  }

}
