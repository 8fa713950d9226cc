package com.wellerix.enterprise.dbutil;

/**
 * Per-database behaviour; a {@link DatabaseHandler} dispatches to the method of its own type.
 *
 * @param <T> the result of a visit
 */
public interface DbVisitor<T> {
  T handleOracle();

  T handleMySql();

  T handlePostgresql();

  T handleHsql();
}
