/*
 * Executes a SQL file with the HSQLDB SqlFile tool against the database described by a
 * DbConnectionContext, as one transaction that is committed after the file runs. run builds the
 * SqlFile from the path and hands it to runSqlFile, which connects, executes and commits. On
 * PostgreSQL, an error saying the plpgsql language already exists is tolerated and what ran is
 * committed. Every other failure is logged and rethrown unchecked.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hsqldb.cmdline.SqlFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlFileRunner implements SqlScriptRunner {

  private static final Logger LOG = LoggerFactory.getLogger(SqlFileRunner.class);

  private String file;
  private DbConnectionContext dbContext;

  public SqlFileRunner(DbConnectionContext dbContext, String file) {
    this.file = file;
    this.dbContext = dbContext;
  }

  @Override
  public void run() {
    try {
      runSqlFile(new SqlFile(new File(file)), dbContext);
    } catch (IOException e) {
      LOG.error("Exception while executing ddl scripts.", e);
      throw new RuntimeException(e);
    }
  }

  public static void runSqlFile(SqlFile sqlFile, DbConnectionContext dbContext) {
    Preconditions.checkNotNull(dbContext);
    Preconditions.checkNotNull(dbContext.getDbType().getJdbcDriver());
    Preconditions.checkNotNull(dbContext.getJdbcUrl());

    Connection con = null;

    try {
      // Loading the driver class lets DriverManager find it for the connection below.
      Class.forName(dbContext.getDbType().getJdbcDriver());
      con = DriverManager.getConnection(dbContext.getJdbcUrl(),
          dbContext.getUser(), dbContext.getPassword());
      // With auto-commit off, statements take effect only through the commit calls in this method.
      con.setAutoCommit(false);
      sqlFile.setConnection(con);
      sqlFile.execute();
      con.commit();
    } catch (SQLException e) {
      final String POSTGRES_DUPLICATE_OBJECT = "42710"; // returned when the plpgsql language already exists.
      // All three must match: PostgreSQL, SQLState 42710 and the plpgsql message text. Any other
      // SQLException goes to the else branch and is rethrown.
      if (dbContext.getDbType().isPostgreSQL() &&
          e.getSQLState().equals(POSTGRES_DUPLICATE_OBJECT) &&
          e.getMessage().contains("language \"plpgsql\" already exists")) {
        LOG.debug("Ignoring Postgres language already exists error.");
        try {
          // Commits what ran on this connection before the error was raised.
          con.commit();
        } catch (SQLException ex) {
          LOG.error("Exception while committing transaction.", ex);
          throw new RuntimeException(e);
        }
      } else {
        LOG.error("Exception while executing ddl scripts.", e);
        throw new RuntimeException(e);
      }
    } catch (Exception e) {
      LOG.error("Exception while executing ddl scripts.", e);
      throw new RuntimeException(e);
    } finally {
      // The close runs on every path; a failure to close is only logged as a warning.
      if (con != null)
        try {
          con.close();
        } catch (SQLException e) {
          LOG.warn("Unable to close database connection", e);
        }
    }
  }
}
