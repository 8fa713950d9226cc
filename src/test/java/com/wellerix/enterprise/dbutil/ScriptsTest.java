/*
 * Drives the schema-script tools against real servers: listing versioned DDL files in a directory,
 * running DDL files that mix SQL, Java upgrade classes and linked files, upgrading with version
 * tracking, running a single SQL file, and running a single query with parameters. Files are
 * written into a temporary folder, and the results are read back through the query helper, which
 * returns the first column as Integer. Each database test makes a fresh Db per server type and
 * drops it when the block ends.
 */
package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DDL files, Java upgrade steps, linked DDL, schema versions and single queries. */
public class ScriptsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A Java upgrade step named in a DDL file; it writes a row through its connection. */
  public static class ItemUpgrade implements DbUpgrade {
    /**
     * Named by class in first.ddl. The runner runs it between the SQL lines, and it adds the row
     * with ID 2.
     */
    private void insert(Connection conn) {
      try {
        conn.createStatement().executeUpdate("insert into ITEMS values (2, 'java')");
      } catch (SQLException e) {
        // Wraps SQLException in an unchecked exception, so a failed insert fails the script run.
        throw new RuntimeException(e);
      }
    }

    @Override
    public void upgradeOracle(Connection conn) {
      insert(conn);
    }

    @Override
    public void upgradeMySQL(Connection conn) {
      insert(conn);
    }

    @Override
    public void upgradePostgreSQL(Connection conn) {
      insert(conn);
    }
  }

  private String write(String name, String... lines) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), Lists.newArrayList(lines), StandardCharsets.UTF_8);
    return file.getAbsolutePath();
  }

  private static String schemaFile(int version, DbType type) {
    // Pads the version to five digits: version 3 gives "00003_schema." plus the type's properties
    // value plus ".ddl".
    return String.format("%05d_schema.%s.ddl", version, type.getDbPropertiesValue());
  }

  private static List<String> names(Iterable<String> paths) {
    List<String> names = Lists.newArrayList();
    for (String path : paths) {
      names.add(new File(path).getName());
    }
    return names;
  }

  private static List<Integer> query(TestDatabases.Db db, String sql, Object... params)
      throws Exception {
    return SqlRunner.runSingleQuery(TestDatabases.host(db.type), db.type, db.name, db.user,
        db.password, sql, Integer.class, params);
  }

  @Test
  public void createCommandsListNewerFilesOfTheTypeInOrder() throws Exception {
    // Uses minimum version 1, so 00001 is left out. The mysql file and readme.txt are left out
    // too. Sorted as text, "000010" would come before "00002", so the expected order shows the
    // versions are compared as numbers.
    for (String name : new String[] {"00001", "00002", "00009", "000010"}) {
      write(name + "_schema.postgresql.ddl");
    }
    write("00003_schema.mysql.ddl");
    write("readme.txt");
    assertEquals(Lists.newArrayList("00002_schema.postgresql.ddl", "00009_schema.postgresql.ddl",
        "000010_schema.postgresql.ddl"),
        names(DbSqlStatement.getCreateCommands(DbType.POSTGRESQL, folder.getRoot(), 1)));

    // A four-digit prefix makes the whole listing throw IllegalArgumentException, not just skip
    // that file.
    write("0004_schema.postgresql.ddl");
    try {
      DbSqlStatement.getCreateCommands(DbType.POSTGRESQL, folder.getRoot(), 1);
      fail("a four-digit file name was accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void scriptRunnerRunsSqlJavaAndLinkedFiles() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type)) {
        // The linked file inserts into ITEMS and TAGS, so first.ddl must create TAGS before its
        // link line.
        write("linked.ddl", "create table LINKED (ID int);",
            "insert into ITEMS values (3, 'link');", "insert into TAGS values (3);");
        // Link line format: "@link", a file, a condition class and its argument. LINKED is the
        // table whose absence the condition is given.
        String link = "@link linked.ddl " + TableNotExistsCondition.class.getName() + " LINKED";
        String first = write("first.ddl", "-- items", "create table ITEMS (ID int, NAME "
            + "varchar(20));", "insert into ITEMS values (1, 'sql');",
            ItemUpgrade.class.getName(), "create table TAGS (ID int);", link);
        // second.ddl repeats the link after LINKED exists. The expected ITEMS rows 1, 2, 3, with 3
        // only once, show that the second link did not run.
        String second = write("second.ddl", link);
        String empty = write("empty.ddl", "-- nothing to run");
        SqlScriptRunnerFactory.getSqlScriptRunner(db.context(),
            Lists.newArrayList(first, second, empty)).run();
        assertEquals(Lists.newArrayList(1, 2, 3), query(db, "select ID from ITEMS order by ID"));

        // The first insert succeeds and the second fails. The count check below expects row 4 to
        // be gone as well.
        String failing = write("failing.ddl", "insert into ITEMS values (4, 'lost');",
            "insert into NO_SUCH_TABLE values (1);");
        try {
          SqlScriptRunnerFactory.getSqlScriptRunner(db.context(),
              Lists.newArrayList(failing)).run();
          fail("a failing statement passed");
        } catch (RuntimeException expected) {
        }
        assertEquals(Lists.newArrayList(0), query(db, "select count(*) from ITEMS where ID = ?",
            4));
      }
    }
  }

  @Test
  public void autoUpgradeRunsNewFilesAndRecordsVersions() throws Exception {
    SchemaVersionInfo versions = SchemaVersionInfo.builder().add("SCHEMA_VERSION").build();
    for (DbType type : TestDatabases.SERVER_TYPES) {
      // Recreates the folder so each server type starts with an empty directory.
      folder.delete();
      folder.create();
      try (TestDatabases.Db db = new TestDatabases.Db(type)) {
        // File 1 creates the version table with VERSION 0. After files 1 to 3 run, it must read 3.
        write(schemaFile(1, type), "create table SCHEMA_VERSION (VERSION int);",
            "insert into SCHEMA_VERSION values (0);", "create table STEPS (ID int);");
        write(schemaFile(2, type), "insert into STEPS values (2);");
        write(schemaFile(3, type), "insert into STEPS values (3);");
        SqlScriptRunnerFactory.getRunnerWithAutoUpgrade(db.context(),
            DbSqlStatement.getCreateCommands(type, folder.getRoot(), 0), versions).run();
        assertEquals(Lists.newArrayList(3), query(db, "select VERSION from SCHEMA_VERSION"));

        write(schemaFile(4, type), "insert into STEPS values (4);");
        // With minimum version 3, only file 00004 is listed.
        Collection<String> newer = DbSqlStatement.getCreateCommands(type, folder.getRoot(), 3);
        SqlScriptRunnerFactory.getRunnerWithAutoUpgrade(db.context(), newer, versions).run();
        assertEquals(Lists.newArrayList(4), query(db, "select VERSION from SCHEMA_VERSION"));
        // STEPS rows 2, 3, 4 show that files 2 and 3 ran once and file 4 ran only in the second
        // pass.
        assertEquals(Lists.newArrayList(2, 3, 4), query(db, "select ID from STEPS order by ID"));
      }
    }
  }

  @Test
  public void sqlFileRunnerRunsOneFile() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type)) {
        new SqlFileRunner(db.context(), write("one.sql", "create table ONE (ID int);",
            "insert into ONE values (7);")).run();
        assertEquals(Lists.newArrayList(7), query(db, "select ID from ONE"));
      }
    }
  }

  @Test
  public void singleQueryBindsParametersAndConvertsTheColumn() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type); Connection con = db.connect()) {
        con.createStatement().execute("create table NAMES (NAME varchar(9))");
        // Names "b", "b" and "c" match the IN list, so the count is 3.
        con.createStatement().execute("insert into NAMES values ('a'), ('b'), ('b'), ('c')");
        assertEquals(Lists.newArrayList(3), query(db,
            "select count(*) from NAMES where NAME in (?, ?)", "b", "c"));
      }
    }
  }
}
