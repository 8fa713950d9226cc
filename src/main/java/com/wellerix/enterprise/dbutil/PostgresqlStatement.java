/*
 * Builds PostgreSQL statement lists for schema management on top of DbSqlStatement. A drop first
 * disables user triggers on every table, then drops the tables with CASCADE, then the sequences. A
 * truncate empties all truncatable tables in one statement. Cleanup first ends other sessions idle
 * in a transaction and then runs the drop list.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;

public class PostgresqlStatement extends DbSqlStatement {

  public PostgresqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  /**
   * Create SQLs supported by PostgreSQL.
   */
  @Override
  public Collection<String> getCreateCommands() {
    return getCreateCommands(DbType.POSTGRESQL);
  }

  @Override
  protected String getSchema() {
    return null;
  }

  /**
   * Generates the list of SQL statements used to drop all tables and sequences.
   *
   * @return List of the drop commands.
   */
  @Override
  public Collection<DbStatement> getDropCommands() {
    //Disable triggers, then drop all tables and sequences
    List<String> commands = Lists.newLinkedList();

    // The same table list feeds both the trigger statements and the drops, so each dropped table
    // has its triggers disabled first.
    Iterable<String> tables = getTables();

    Iterables.addAll(commands, toggleTriggers(tables, false));

    for (String table : tables) {
      // IF EXISTS keeps the drop from failing when an earlier CASCADE has already removed the
      // table.
      commands.add("DROP TABLE IF EXISTS " + table + " CASCADE");
    }

    for (String sequence : getSequences()) {
      commands.add("DROP SEQUENCE " + sequence);
    }

    return convertToDbStatement(commands);
  }

  /**
   * Postgres specific truncate command.
   * @return List of the truncate commands.
   */
  @Override
  public Collection<DbStatement> getTruncateCommands() {
    List<String> commands = Lists.newLinkedList();
    Iterable<String> tables = getTablesToTruncate();
    if (!Iterables.isEmpty(tables)) {
      // A single TRUNCATE naming every table, such as "TRUNCATE A, B", handles tables linked by
      // foreign keys together. When there are no tables, no command is emitted and the list is
      // empty.
      commands.add("TRUNCATE " + Joiner.on(", ").join(tables));
    }
    return convertToDbStatement(commands);
  }

  /**
   * Returns a list of statements to disable / enable all triggers on the tables
   * given.
   *
   * @param tables  The list of tables to operate on.
   * @param state   True to enable triggers, false to disable.
   * @return List of statements.
   */
  private Iterable<String> toggleTriggers(Iterable<String> tables, boolean state) {
    String triggerState = state ? "ENABLE" : "DISABLE";
    List<String> commands = Lists.newLinkedList();
    for (String table : tables) {
      // TRIGGER USER touches only user-defined triggers, not the internal constraint triggers.
      commands.add("ALTER TABLE " + table + " " + triggerState + " TRIGGER USER");
    }
    return commands;
  }

  /**
   * Terminates idle transactions and then drops everything for cleanup.
   *
   * @return Cleanup commands structured as a list of DbStatement.
   */
  @Override
  public Iterable<DbStatement> getCleanupCommands() {
    // Other backends idle in a transaction are ended first, since their open transactions could
    // hold locks that block the drops. The current backend is excluded.
    String closeConnectionSql =
        "SELECT pg_terminate_backend(procpid) FROM pg_stat_activity " +
        "WHERE procpid <> pg_backend_pid() and current_query = '<IDLE> in transaction'";
    List<DbStatement> cleanupCmds = Lists.newLinkedList();
    cleanupCmds.add(new DbStatement(closeConnectionSql, SqlStatementType.SELECT));
    Iterables.addAll(cleanupCmds, getDropCommands());
    return cleanupCmds;
  }
}
