package com.wellerix.enterprise.dbutil;

import java.sql.Connection;

/**
 * A schema upgrade step written in Java and run by {@link JavaRunner}; it works through the given
 * connection, whose transaction the runner commits.
 */
public interface DbUpgrade {
  void upgradeOracle(Connection conn);

  void upgradeMySQL(Connection conn);

  void upgradePostgreSQL(Connection conn);
}
