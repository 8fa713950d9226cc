/*
 * Runs the two command-line programs, DbProvisioner and DbCommandExecutor, in a separate JVM with
 * this JVM's class path, and checks their exit codes, their combined output and what they leave on
 * the PostgreSQL and MariaDB servers named by TestDatabases. The run method stores each child's
 * output in a field, and assertExit reads that field, so it must be called after the run it
 * checks. The provisioner tests create or drop databases and users, then check the result through
 * admin queries or a new connection. The executor tests give the connection settings in a
 * temporary properties file.
 */
package com.wellerix.enterprise.dbutil;

import static com.wellerix.enterprise.dbutil.TestDatabases.SERVER_TYPES;
import static com.wellerix.enterprise.dbutil.TestDatabases.admin;
import static com.wellerix.enterprise.dbutil.TestDatabases.adminPassword;
import static com.wellerix.enterprise.dbutil.TestDatabases.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the two programs' main methods in a child JVM, as their users do. */
public class ProgramsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private String output;

  /**
   * Builds the command from java.home and java.class.path, so the child runs the same Java and
   * classes as the test.
   */
  private int run(Class<?> program, String... args) throws Exception {
    List<String> command = Lists.newArrayList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), program.getName());
    command.addAll(Lists.newArrayList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reads all of the output before waitFor, so the child never blocks on a full pipe. With
    // stderr merged in, the output holds both streams.
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor();
  }

  private void assertExit(int expected, int exitCode) {
    // Passes the child's output as the failure message, so a wrong exit code shows what the
    // program printed.
    assertEquals(output, expected, exitCode);
  }

  private int provision(String mode, TestDatabases.Db db) throws Exception {
    // "%" is the allowed-host value, the same one that Db passes to createDb and that Db.close
    // drops for MySQL users.
    return run(DbProvisioner.class, mode, "-t", db.type.getDbPropertiesValue(), "-h",
        host(db.type), "-u", admin(db.type), "-p", adminPassword(db.type), "-d", db.name, "-U",
        db.user, "-P", db.password, "-H", "%");
  }

  private static boolean exists(DbType type, String pgSql, String mySql, String name)
      throws Exception {
    // Connects to the type's admin database as the admin user. It returns true when the query
    // finds at least one row for the name.
    return !SqlRunner.runSingleQuery(host(type), type,
        type.getDbHandler().getAdminDatabaseName(null), admin(type), adminPassword(type),
        type.isMySQL() ? mySql : pgSql, String.class, name).isEmpty();
  }

  private static boolean userExists(DbType type, String user) throws Exception {
    return exists(type, "select usename from pg_user where usename = ?",
        "select User from mysql.user where User = ?", user);
  }

  private static boolean databaseExists(DbType type, String db) throws Exception {
    return exists(type, "select datname from pg_database where datname = ?",
        "select SCHEMA_NAME from information_schema.SCHEMATA where SCHEMA_NAME = ?", db);
  }

  private String dbProperties(String fileName, String prefix, String type, String host,
      String db, String user, String password) throws Exception {
    Properties props = new Properties();
    props.setProperty(prefix + "type", type);
    props.setProperty(prefix + "host", host);
    props.setProperty(prefix + "name", db);
    props.setProperty(prefix + "user", user);
    props.setProperty(prefix + "password", password);
    File file = new File(folder.getRoot(), fileName);
    try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
      props.store(writer, null);
    }
    return file.getPath();
  }

  private int execute(String type, String host, String db, String user, String password,
      String... prefix) throws Exception {
    // With no prefix, the file keys use DbCommandExecutor.PROP_PREFIX and only the file path is
    // passed. With prefix "x.", the keys become x.type, x.host and so on, and the arguments are
    // [path, "x."].
    List<String> args = Lists.newArrayList(dbProperties("db.properties",
        prefix.length == 0 ? DbCommandExecutor.PROP_PREFIX : prefix[0], type, host, db, user,
        password));
    args.addAll(Lists.newArrayList(prefix));
    return run(DbCommandExecutor.class, args.toArray(new String[0]));
  }

  @Test
  public void provisionerCreatesDatabaseAndUser() throws Exception {
    for (DbType type : SERVER_TYPES) {
      // This constructor creates nothing, so the database and user exist only if the provisioner
      // made them. The finally block drops them even when an assertion fails.
      TestDatabases.Db db = new TestDatabases.Db(type, TestDatabases.uniqueName());
      assertExit(0, provision("--create", db));
      try (Connection con = db.connect()) {
        assertEquals(db.name, con.getCatalog());
      } finally {
        db.close();
      }
    }
  }

  @Test
  public void provisionerRemovesDatabaseAndUser() throws Exception {
    for (DbType type : SERVER_TYPES) {
      // This constructor already creates the database through createDb. It is not closed here,
      // because --remove has to drop it.
      TestDatabases.Db db = new TestDatabases.Db(type);
      assertTrue(databaseExists(type, db.name));
      assertExit(0, provision("--remove", db));
      assertFalse(databaseExists(type, db.name));
      assertFalse(userExists(type, db.user));
    }
  }

  @Test
  public void provisionerRefusesBadNameAndMissingOption() throws Exception {
    TestDatabases.Db db = new TestDatabases.Db(DbType.POSTGRESQL, "bad-name");
    // The hyphen makes the provisioner refuse the name with exit 1 and echo it. The user
    // "bad-nameu" must not have been created.
    assertExit(1, provision("--create", db));
    assertTrue(output, output.contains("DB Name: bad-name"));
    assertFalse(userExists(DbType.POSTGRESQL, db.user));

    // Without host, user or database options, the program exits 1 and prints its usage text.
    assertExit(1, run(DbProvisioner.class, "--create", "-t", "postgresql"));
    assertTrue(output, output.contains("usage: DbProvisoner"));
  }

  @Test
  public void executorCreatesAndDropsTemporaryObjects() throws Exception {
    for (DbType type : SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type)) {
        String typeValue = type.getDisplayName();
        assertExit(0, execute(typeValue, host(type), db.name, db.user, db.password));
        // Runs again with the "x." key prefix, which is also passed to the program as an argument.
        assertExit(0, execute(typeValue, host(type), db.name, db.user, db.password, "x."));
        // MySQL counts every table in the current database. PostgreSQL counts relations whose
        // names start with "tmp". Both runs must leave zero behind.
        String leftOver = type.isMySQL()
            ? "select count(*) from information_schema.TABLES where TABLE_SCHEMA = database()"
            : "select count(*) from pg_class where relname like 'tmp%'";
        assertEquals(Integer.valueOf(0), SqlRunner.runSingleQuery(host(type), type, db.name,
            db.user, db.password, leftOver, Integer.class).get(0));
      }
    }
  }

  @Test
  public void executorExitCodesTellTheFailure() throws Exception {
    for (DbType type : SERVER_TYPES) {
      String t = type.getDbPropertiesValue();
      String adminDb = type.isMySQL() ? "mysql" : "postgres";
      // Keeps the server's host but uses port 1, where the test expects no server to listen.
      String noServer = DbUtil.getHostFromHostPort(host(type)) + ":1";
      String pw = adminPassword(type);
      // Expected codes: 7 for an unknown database, 6 when no server answers, 5 when the host name
      // does not resolve, and 8 when the user name does not exist.
      assertExit(7, execute(t, host(type), "nosuchdb", admin(type), pw));
      assertExit(6, execute(t, noServer, adminDb, admin(type), pw));
      assertExit(5, execute(t, "no-such-host.invalid", adminDb, admin(type), pw));
      assertExit(8, execute(t, host(type), adminDb, TestDatabases.uniqueName(), pw));
    }
    // An unknown database type exits 2.
    assertExit(2, execute("sybase", host(DbType.MYSQL), "mysql", "root", ""));
    // An empty properties file also exits 2.
    assertExit(2, run(DbCommandExecutor.class, folder.newFile("db.props").getPath()));
    String noOracle = DbUtil.getHostFromHostPort(host(DbType.POSTGRESQL)) + ":1";
    // An Oracle connection to a port with no server gives the same 6 as the other types.
    assertExit(6, execute("oracle", noOracle, "orcl", "scott", "tiger"));
  }
}
