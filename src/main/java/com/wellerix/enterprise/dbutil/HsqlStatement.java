/*
 * Produces HSQL maintenance SQL. There are no create commands, and both drop and truncate reduce
 * to one statement that empties the PUBLIC schema and resets its identity counters.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManagerFactory;

/**
 * HsqlStatement allows for generation of SQL statements suitable for HSQL
 */
public class HsqlStatement extends DbSqlStatement {
  public HsqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  public Collection<String> getCreateCommands() {
    return Collections.emptyList();
  }

  /**
   * Delegates to getTruncateCommands, so dropping keeps the tables and only removes their rows.
   */
  @Override
  public Collection<DbStatement> getDropCommands() {
    return getTruncateCommands();
  }

  @Override
  public Collection<DbStatement> getTruncateCommands() {
    List<String> commands = Lists.newLinkedList();
    commands.add("TRUNCATE SCHEMA PUBLIC RESTART IDENTITY AND COMMIT NO CHECK");
    return convertToDbStatement(commands);
  }
}
