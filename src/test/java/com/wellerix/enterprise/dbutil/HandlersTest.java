/*
 * Runs each DatabaseHandler's generated SQL against live databases to prove it works, and checks
 * Oracle's output as text. onEachDatabase drives a piece of work over every server type in
 * TestDatabases and then over an emptied in-memory HSQL database. execute binds positional
 * parameters, while firstColumn and number read results back in upper case. Tests cover inserts,
 * renames and create-like, duplicate-table error detection, metadata queries, paging, and the
 * refusal of unsafe names.
 */
package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.exception.SQLGrammarException;
import org.junit.Test;

/** Each handler's SQL on its own database: PostgreSQL, MariaDB and HSQL; Oracle's as text. */
public class HandlersTest {
  interface DbWork {
    void run(DatabaseHandler handler, Connection con) throws Exception;
  }

  /**
   * Each server database and its connection are opened for one run of the work and closed before
   * the next type, in reverse order of opening.
   */
  private static void onEachDatabase(DbWork work) throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type); Connection con = db.connect()) {
        work.run(type.getDbHandler(), con);
      }
    }
    try (Connection con = emptyHsqlConnection()) {
      work.run(DbType.HSQL.getDbHandler(), con);
    }
  }

  /** Connects to the in-memory HSQL database and empties it of other tests' tables. */
  private static Connection emptyHsqlConnection() throws Exception {
    // Starts with DROP SCHEMA PUBLIC CASCADE so that tables left by earlier tests in the shared
    // database do not clash with the tests' own create table statements.
    Connection con = DriverManager.getConnection(
        DbType.HSQL.getDbHandler().getJdbcUrl(null, null), "SA", "");
    execute(con, "DROP SCHEMA PUBLIC CASCADE");
    return con;
  }

  private static void execute(Connection con, String sql, Object... params) throws Exception {
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      stmt.execute();
    }
  }

  private static List<String> firstColumn(Connection con, String sql) throws Exception {
    List<String> values = Lists.newArrayList();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        // Values are upper-cased so names and numbers compare alike whatever case a database
        // returns them in, for example lower-case user names.
        values.add(rs.getString(1).toUpperCase());
      }
    }
    return values;
  }

  private static long number(Connection con, String sql) throws Exception {
    return Long.parseLong(firstColumn(con, sql).get(0));
  }

  @Test
  public void insertsBindTheirValues() throws Exception {
    onEachDatabase((handler, con) -> {
      execute(con, "create table HOURLY (SERIES_ID int, METRIC_ID int, START_TS bigint, "
          + "TS bigint, END_TS bigint, AVERAGE float, MINIMUM float, MAXIMUM float)");
      execute(con, "create table DP (SERIES_ID int, METRIC_ID int, TS bigint, VALUE float)");
      // The eight bound values fill the hourly row in column order, so MAXIMUM gets 8.0, which the
      // count below looks for.
      execute(con, handler.getHourlyPartitionInsertSql("HOURLY"), 1, 2, 3, 4, 5, 6.0, 7.0, 8.0);
      execute(con, handler.getDpPartitionInsertSql("DP"), 1, 2, 3, 4.0);
      List<String> columns = ImmutableList.of("SERIES_ID", "TS");
      execute(con, handler.getInsertSql("DP", columns), 2, 5);
      execute(con, handler.getInsertSql("BASE", "DP", columns), 3, 6);
      assertEquals(1, number(con, "select count(*) from HOURLY where MAXIMUM = 8"));
      // TS 3 comes from the partition insert, 5 from the two-column insert (SERIES_ID 2, TS 5) and
      // 6 from the insert given a base name (3, 6); on these databases that form still binds only
      // the two listed columns.
      assertEquals(ImmutableList.of("3", "5", "6"), firstColumn(con, "select TS from DP order by TS"));
    });
    // On Oracle the handler instead adds an ID column filled from a sequence: BASE gives
    // BASE_SEQUENCE, and the partition inserts use their own fixed sequences.
    DatabaseHandler oracle = DbType.ORACLE.getDbHandler();
    assertEquals("INSERT INTO DP(ID, SERIES_ID, TS) VALUES (BASE_SEQUENCE.NEXTVAL, ?, ?)",
        oracle.getInsertSql("BASE", "DP", ImmutableList.of("SERIES_ID", "TS")));
    assertEquals("INSERT INTO DP(ID, SERIES_ID, METRIC_ID, TS, VALUE) VALUES "
        + "(CMON_LL_DP_SEQUENCE.NEXTVAL, ?, ?, ?, ?)", oracle.getDpPartitionInsertSql("DP"));
    assertTrue(oracle.getHourlyPartitionInsertSql("HOURLY")
        .endsWith("(CMON_LL_DP_HR_SEQUENCE.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?)"));
  }

  /**
   * Expects the statement to fail with a PersistenceException whose cause is a
   * SQLGrammarException; an AssertionError is an Error, so it is not caught here and escapes when
   * no failure occurs.
   */
  private static SQLGrammarException grammarError(EntityManagerFactory emf, String sql) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      em.createNativeQuery(sql).executeUpdate();
      throw new AssertionError("no error from " + sql);
    } catch (PersistenceException e) {
      return (SQLGrammarException) e.getCause();
    } finally {
      em.close();
    }
  }

  @Test
  public void renameCreateLikeAndDuplicateTableErrors() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      DatabaseHandler handler = type.getDbHandler();
      try (TestDatabases.Db db = new TestDatabases.Db(type); Connection con = db.connect()) {
        execute(con, "create table ORIGINAL (ID int)");
        execute(con, handler.getRenameTable("ORIGINAL", "RENAMED"));
        execute(con, handler.getCreateTableLike("COPIED", "RENAMED"));
        execute(con, "insert into COPIED select * from RENAMED");

        EntityManagerFactory emf = db.factory(false);
        try {
          // HOSTS is expected to exist already in the factory's database, so creating it again
          // must count as a duplicate, whereas dropping a missing table must not.
          assertTrue(handler.isDuplicateTableError(grammarError(emf, "create table HOSTS (ID int)")));
          assertFalse(handler.isDuplicateTableError(grammarError(emf, "drop table NO_SUCH_TABLE")));
        } finally {
          emf.close();
        }
      }
    }
    // HSQL and Derby refuse create-like by throwing, so only the call is made and no connection is
    // needed.
    for (DbType type : new DbType[] {DbType.HSQL, DbType.DERBY}) {
      try {
        type.getDbHandler().getCreateTableLike("COPIED", "ORIGINAL");
        fail(type + " made a create-like statement");
      } catch (UnsupportedOperationException expected) {
      }
    }
  }

  @Test
  public void queriesReadTheDatabase() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      DatabaseHandler handler = type.getDbHandler();
      try (TestDatabases.Db db = new TestDatabases.Db(type); Connection con = db.connect();
          Connection admin = TestDatabases.adminConnection(type)) {
        execute(con, "create table ALPHA (ID int)");
        assertEquals(1, firstColumn(con, handler.getTableExistQuery("ALPHA")).size());
        assertEquals(0, firstColumn(con, handler.getTableExistQuery("MISSING")).size());
        // Only ALPHA was created, so the table count for this database and user must be exactly
        // one.
        assertEquals(1, number(con, handler.getCountTablesQuery(db.name, db.user)));
        assertTrue(number(con, handler.getSizeQuery()) > 0);
        // The user list is read over the admin connection, and the test user is upper-cased to
        // match firstColumn.
        assertTrue(firstColumn(admin, handler.getFetchUsersSql()).contains(db.user.toUpperCase()));
        assertEquals(ImmutableList.of("ALPHA"), firstColumn(con, handler.getCMTablesInfo()));
      }
    }
    DatabaseHandler hsql = DbType.HSQL.getDbHandler();
    try (Connection con = emptyHsqlConnection()) {
      execute(con, "create table AUDITS (AUDIT_TYPE varchar(20), AUDIT_ID int)");
      execute(con, "insert into AUDITS values ('ALPHA', 1)");
      // On HSQL the tables-info query is expected to read AUDIT_TYPE from AUDITS, so the inserted
      // 'ALPHA' row comes back rather than a table name.
      assertEquals(ImmutableList.of("ALPHA"), firstColumn(con, hsql.getCMTablesInfo()));
      assertTrue(number(con, hsql.getSizeQuery()) > 0);
      assertTrue(firstColumn(con, hsql.getFetchUsersSql()).contains("SA"));
    }
  }

  @Test
  public void offsetLimitClausePagesOrderedRows() throws Exception {
    onEachDatabase((handler, con) -> {
      execute(con, "create table NUMS (N int)");
      execute(con, "insert into NUMS values (1), (2), (3), (4), (5)");
      String sql = "select N from NUMS order by N";
      assertEquals(ImmutableList.of("1", "2"), firstColumn(con,
          handler.addOffsetLimitClause(sql, 0, 2)));
      assertEquals(ImmutableList.of("3", "4"), firstColumn(con,
          handler.addOffsetLimitClause(sql, 2, 2)));
      // A limit of zero means no limit, so offset 2 yields every remaining row: 3, 4 and 5.
      assertEquals(ImmutableList.of("3", "4", "5"), firstColumn(con,
          handler.addOffsetLimitClause(sql, 2, 0)));
    });
    // Oracle pages through ROWNUM: offset 2 plus limit 2 bounds the inner rows to ROWNUM <= 4, and
    // the outer filter keeps rows numbered above 2.
    String oracle = DbType.ORACLE.getDbHandler().addOffsetLimitClause("select N from NUMS", 2, 2);
    assertTrue(oracle, oracle.contains("(select N from NUMS) a   WHERE ROWNUM <= 4"));
    assertTrue(oracle, oracle.endsWith("WHERE CM_RNUM__ > 2"));
  }

  @Test
  public void namesOutsideTheAllowListAreRefused() {
    DatabaseHandler mysql = DbType.MYSQL.getDbHandler();
    DatabaseHandler postgresql = DbType.POSTGRESQL.getDbHandler();
    DatabaseHandler oracle = DbType.ORACLE.getDbHandler();
    // Quotes, semicolons, parentheses with comment marks, hyphens, spaces and @ in table, column,
    // database or user names make the handler throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> mysql.getTableExistQuery("A' OR '1'='1"));
    assertThrows(IllegalArgumentException.class, () -> postgresql.getCreateTableLike("A", "B;"));
    assertThrows(IllegalArgumentException.class,
        () -> oracle.getInsertSql("BASE", "P", ImmutableList.of("ID) --")));
    assertThrows(IllegalArgumentException.class, () -> mysql.getCountTablesQuery("bad-db", "u"));
    assertThrows(IllegalArgumentException.class,
        () -> postgresql.getCountTablesQuery("db", "bad user@host"));
  }
}
