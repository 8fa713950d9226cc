package com.wellerix.enterprise.dbutil;

/**
 * Runs one piece of schema work, such as a SQL script, a Java upgrade step or a linked DDL file.
 */
public interface SqlScriptRunner {
  void run();
}
