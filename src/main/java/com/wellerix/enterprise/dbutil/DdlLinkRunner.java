package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which runs SQL commands from a ddlLink line.
 * A ddl link line is expected to have the following
 * space separated format.
 *
 *   DDLLINK ddl_file condition_class arg1 arg2 ...
 *   The ddl file is resolved against the schema directory. The condition class is instantiated
 *   and called with the db connection and the remaining arguments. If the condition returns
 *   true, then the SQL statements in the ddl file are run.
 */
public class DdlLinkRunner implements SqlScriptRunner {
  private static final Logger LOG = LoggerFactory.getLogger(DdlLinkRunner.class);
  private final DbConnectionContext dbContext;
  private final String linkedDdl;
  private final DbCondition condition;
  private final List<String> args;

  public DdlLinkRunner(DbConnectionContext dbContext, File schemaDir, String ddlLinkLine) {
    this.dbContext = dbContext;

    List<String> ddlLinkLineParts = Lists.newLinkedList(Splitter.on(" ").trimResults().split(ddlLinkLine));
    this.linkedDdl = new File(schemaDir, ddlLinkLineParts.get(1)).getAbsolutePath();

    try {
      condition = (DbCondition) Class.forName(ddlLinkLineParts.get(2)).newInstance();
    } catch (Exception e) {
      LOG.error("Error when instantiating class " + ddlLinkLineParts.get(2), e);
      throw new RuntimeException(e);
    }

    ddlLinkLineParts.subList(0, 3).clear();
    args = ddlLinkLineParts;
  }

  @Override
  public void run() {
    Preconditions.checkNotNull(dbContext);
    Preconditions.checkNotNull(dbContext.getDbType().getJdbcDriver());
    Preconditions.checkNotNull(dbContext.getJdbcUrl());

    Connection con = null;
    boolean applyDdl = false;
    try {
      Class.forName(dbContext.getDbType().getJdbcDriver());

      con = DriverManager.getConnection(dbContext.getJdbcUrl(), dbContext.getUser(), dbContext.getPassword());

      con.setAutoCommit(false);
      applyDdl = condition.checkCondition(dbContext.getDbType(), con, args);
      con.commit();
    } catch (Exception e) {
      String conditionName = condition.getClass().getCanonicalName();
      LOG.error("Exception while checking condition " + conditionName, e);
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

    if (applyDdl) {
      LOG.info("Applying ddl " + linkedDdl);
      SqlScriptRunner runner = SqlScriptRunnerFactory.getSqlScriptRunner(dbContext, linkedDdl);
      runner.run();
    } else {
      LOG.info("Skipping ddl " + linkedDdl + " as it has already been applied.");
    }
  }

}
