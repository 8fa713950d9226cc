/*
 * Generates MySQL maintenance statement lists from the table lists of DbSqlStatement. Drops run
 * with foreign key checks off, and deletes clear self references first. disableConstraints and
 * enableConstraints are a pair that switch key maintenance and foreign key checks off and back on.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;

/**
 * MySqlStatement allows for generation of SQL statements suitable for MySQL
 */
public class MySqlStatement extends DbSqlStatement {
  public MySqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  public Collection<String> getCreateCommands() {
    return getCreateCommands(DbType.MYSQL);
  }

  @Override
  public Collection<DbStatement> getDropCommands() {
    List<String> commands = Lists.newLinkedList();
    // The same iterable is walked twice: keys are disabled on each table first, then every drop
    // runs between FOREIGN_KEY_CHECKS=0 and =1, so drop order does not matter.
    Iterable<String> tables = getTables();
    for (String table : tables) {
      commands.add("ALTER TABLE " + table + " DISABLE KEYS");
    }
    commands.add("SET FOREIGN_KEY_CHECKS=0");
    for (String table : tables) {
      commands.add("DROP TABLE IF EXISTS " + table + " CASCADE");
    }
    commands.add("SET FOREIGN_KEY_CHECKS=1");
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> getTruncateCommands() {
    List<String> commands = Lists.newLinkedList();
    Iterable<String> tables = getTablesToTruncate();
    for (String table : tables) {
      // Clear self-referencing columns before deleting the rows.
      if ("commands".equals(table.toLowerCase())) {
        commands.add("UPDATE " + table + " set PARENT_ID = NULL");
      } else if ("auth_roles".equals(table.toLowerCase())) {
        commands.add("UPDATE " + table + " set BASE_ROLE_ID = NULL");
      }
      commands.add("DELETE FROM " + table);
    }
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> disableConstraints() {
    List<String> commands = Lists.newLinkedList();
    Iterable<String> tables = getTablesToTruncate();
    for (String table : tables) {
      commands.add("ALTER TABLE " + table + " DISABLE KEYS");
    }
    commands.add("SET FOREIGN_KEY_CHECKS=0");
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> enableConstraints() {
    List<String> commands = Lists.newLinkedList();
    // Reverses disableConstraints: foreign key checks come back first, then keys are re-enabled
    // for each table from getTables.
    commands.add("SET FOREIGN_KEY_CHECKS=1");
    Iterable<String> tables = getTables();
    for (String table : tables) {
      commands.add("ALTER TABLE " + table + " ENABLE KEYS");
    }
    return convertToDbStatement(commands);
  }
}
