/*
 * Reports whether one named table is absent, by negating DbUtil.tableExists for the given database
 * type and connection.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Returns true if a table with table name <code>args</code> does not
 * exist in the given Db Instance.
 *
 * args is expected to be a list with one table name. See {@link DbCondition} to
 * get more details.
 */
public class TableNotExistsCondition implements DbCondition {

  @Override
  public boolean checkCondition(DbType dbType, Connection con,
      List<String> args) throws SQLException {
    // getOnlyElement throws if args is empty or holds more than one name, so exactly one table
    // name is accepted.
    String tableName = Iterables.getOnlyElement(args);
    return !DbUtil.tableExists(dbType, con, tableName);
  }
}
