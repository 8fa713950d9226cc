/*
 * Generates Oracle maintenance statement lists for the schema named by the Hibernate connection
 * user. Drops remove tables and then sequences, truncation deletes rows table by table, and the
 * constraint methods defer checking or make it immediate again.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

/**
 * OracleStatement allows for generation of SQL statements suitable for Oracle
 */
public class OracleStatement extends DbSqlStatement {
  public OracleStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  protected String getSchema() {
    Map<String, Object> properties = getEmf().getProperties();
    Object user = properties.get("hibernate.connection.username");
    // The schema is the user's name in upper case. The property must be set, since a null value
    // makes toString throw NullPointerException here.
    return user.toString().toUpperCase();
  }

  @Override
  public Collection<String> getCreateCommands() {
    return getCreateCommands(DbType.ORACLE);
  }

  @Override
  public Collection<DbStatement> getDropCommands() {
    List<String> commands = Lists.newLinkedList();
    commands.add("SET CONSTRAINTS ALL DEFERRED");
    for (String table : getTables()) {
      // PURGE skips the recycle bin and CASCADE CONSTRAINTS removes foreign keys that point at the
      // table, so table order does not matter.
      commands.add("DROP TABLE " + table + " CASCADE CONSTRAINTS PURGE");
    }
    for (String sequence : getSequences()) {
      commands.add("DROP SEQUENCE " + sequence);
    }
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> getTruncateCommands() {
    List<String> commands = Lists.newLinkedList();
    for (String table : getTablesToTruncate()) {
      commands.add("DELETE FROM " + table);
    }
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> disableConstraints() {
    List<String> commands = Lists.newLinkedList();
    commands.add("SET CONSTRAINTS ALL DEFERRED");
    return convertToDbStatement(commands);
  }

  @Override
  public Collection<DbStatement> enableConstraints() {
    List<String> commands = Lists.newLinkedList();
    commands.add("SET CONSTRAINTS ALL IMMEDIATE");
    return convertToDbStatement(commands);
  }
}
