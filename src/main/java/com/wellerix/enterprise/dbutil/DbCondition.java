/*
 * Interface for a yes-or-no check run against a live connection, a database type and string
 * arguments.
 */
package com.wellerix.enterprise.dbutil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * SPI for arbitrary conditions over database, connection handle, and a series of string arguments.
 */
public interface DbCondition {
  boolean checkCondition(DbType dbType, Connection connection, List<String> args) throws SQLException;
}
