package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which runs Java code as a DB schema upgrade step. A new class is expected to have
 * the following format:
 * <p>
 * public class MyUpgradeClass implements DbUpgrade {
 *   public MyUpgradeClass() { // Empty constructor
 *     // Initialize any per instance state required to do work.
 *   }
 * 
 *   ...
 *
 *   // Functions required for DbUpgrade to work on the specific DB.
 *   public void upgradeOracle(Connection conn) {
 *     ...
 *   }
 *   ...
 * }
 * </p>
 */
public class JavaRunner implements SqlScriptRunner {
  private static Logger LOG = LoggerFactory.getLogger(JavaRunner.class);

  private final String javaClassName;
  private final DbConnectionContext dbContext;

  public JavaRunner(DbConnectionContext dbContext, String javaClassName) {
    this.dbContext = dbContext;
    this.javaClassName = javaClassName;
  }

  @Override
  public void run() {
    Preconditions.checkNotNull(dbContext);
    Preconditions.checkNotNull(dbContext.getDbType().getJdbcDriver());
    Preconditions.checkNotNull(dbContext.getJdbcUrl());

    Connection con = null;
    try {
      Class.forName(dbContext.getDbType().getJdbcDriver());

      con = DriverManager.getConnection(dbContext.getJdbcUrl(), dbContext.getUser(), dbContext.getPassword());
      DbUpgrade dbUpgrade = (DbUpgrade)(Class.forName(javaClassName).newInstance());
      DbUpgradeVisitor dbVisitor = new DbUpgradeVisitor(dbUpgrade, con);

      con.setAutoCommit(false);
      dbContext.getDbType().getDbHandler().dispatch(dbVisitor);
      con.commit();
    } catch (Exception e) {
      LOG.error("Exception while executing " + javaClassName, e);
      if (con != null) {
        try {
          con.rollback();
        } catch (SQLException se) {
          LOG.error("Unable to rollback transaction.", se);
        }
      }
      throw new RuntimeException(e);
    } finally {
      DbUtils.closeQuietly(con);
    }
    LOG.info("Processed Java class: " + javaClassName);
  }

  /**
   * This visitor takes a DbUpgrade class to run and a connection and
   * returns the result of running the dbUpgrade class. For example,
   * there is a call to upgradeOracle when the connection is to Oracle.
   */
  public static class DbUpgradeVisitor implements DbVisitor<Boolean> {
    private final DbUpgrade dbUpgrade;
    private final Connection con;

    public DbUpgradeVisitor(DbUpgrade dbUpgrade, Connection con) {
      this.dbUpgrade = dbUpgrade;
      this.con = con;
    }

    @Override
    public Boolean handleOracle() {
      dbUpgrade.upgradeOracle(con);
      return Boolean.TRUE;
    }

    @Override
    public Boolean handleMySql() {
      dbUpgrade.upgradeMySQL(con);
      return Boolean.TRUE;
    }

    @Override
    public Boolean handlePostgresql() {
      dbUpgrade.upgradePostgreSQL(con);
      return Boolean.TRUE;
    }

    @Override
    public Boolean handleHsql() {
      throw new RuntimeException("HSQL isn't supported for db upgrade.");
    }
  }
}
