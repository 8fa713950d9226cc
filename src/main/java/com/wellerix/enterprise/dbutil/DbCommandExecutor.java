/*
 * Checks whether a database described in a properties file can be reached and used for DDL, and
 * turns the outcome into a process exit code. main reads the file into a DbConnectionContext
 * through parseDbProperties. testDbConnection then loads the driver class, opens a connection, and
 * creates and drops a temporary table and then a temporary sequence. Each dialect's SQL comes from
 * visitor classes dispatched through the DbType's handler. Every failure is raised as
 * DbConnectionTestException carrying an exit code, which main logs and passes to System.exit, and
 * the parse methods refine a connect failure into a more specific code than DB_CONNECTION_FAILED.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to test database connection using jdbc.
 * <p>
 * The code requires the following argument:
 * 1) db.properties file with the following properties:
 * type=[MySQL|PostgreSQL|Oracle|HSQL]
 * user=<Db username>
 * password=<Db password>
 * name=<Database name>
 * host=hostname:port
 * <p>
 * It also requires a property prefix (name of the component) which if not given
 * defaults to "com.wellerix.db."
 * <p>
 * It performs the following steps:<br>
 * 1) Check if the jdbc library is loadable<br>
 * 2) Check if the given database is accessible<br>
 * 3) Check if the given db user can create tables/sequences<br>
 * <p>
 * Note: This program might exit with one of the following exit codes
 * {@link DbCommandExecutor#SUCCESS}
 * {@link DbCommandExecutor#SCRIPT_ERROR}
 * {@link DbCommandExecutor#OTHER_ERROR}
 * {@link DbCommandExecutor#JDBC_DRIVER_NOT_FOUND}
 * {@link DbCommandExecutor#DB_CONNECTION_FAILED}
 * {@link DbCommandExecutor#DB_UNKNOWN_HOST}
 * {@link DbCommandExecutor#DB_CONNECTION_REFUSED}
 * {@link DbCommandExecutor#DB_DATABASE_DOESNT_EXIST}
 * {@link DbCommandExecutor#DB_CREDENTIAL_INVALID}
 * {@link DbCommandExecutor#DB_CREDENTIAL_CANT_RUN_DDL}
 */
public class DbCommandExecutor {
  /**
   * Exit codes handed to System.exit by main; each failure path picks one and carries it in
   * DbConnectionTestException.exitCode.
   */
  public static final int SUCCESS = 0;
  public static final int SCRIPT_ERROR = 1;
  public static final int OTHER_ERROR = 2;
  public static final int JDBC_DRIVER_NOT_FOUND = 3;
  public static final int DB_CONNECTION_FAILED = 4;
  public static final int DB_UNKNOWN_HOST = 5;
  public static final int DB_CONNECTION_REFUSED = 6;
  public static final int DB_DATABASE_DOESNT_EXIST = 7;
  public static final int DB_CREDENTIAL_INVALID = 8;
  public static final int DB_CREDENTIAL_CANT_RUN_DDL = 9;

  /**
   * SQL state values that parseSqlState compares with SQLException.getSQLState() to choose an exit
   * code; each name gives the outcome the code assigns to that state.
   */
  private static final String INVALID_CREDENTIAL1 = "28000";
  private static final String INVALID_CREDENTIAL2 = "72000";
  private static final String AUTHENTICATION_FAILED = "28P01";
  private static final String DATABASE_DOESNT_EXIST = "3D000";
  private static final String SID_NOT_FOUND = "66000";
  private static final String UNKNOWN_HOST = "08006";

  /**
   * Default key prefix; with it the database type is read from key com.wellerix.db.type, and the
   * other suffixes below are read the same way.
   */
  public static final String PROP_PREFIX = "com.wellerix.db.";
  public static final String DB_TYPE = "type";
  public static final String HOST = "host";

  public static final String DB_NAME = "name";
  public static final String USER = "user";
  public static final String PASSWORD = "password";

  private static final Logger LOG =
      LoggerFactory.getLogger(DbCommandExecutor.class);

  /**
   * Settings for the single connection test; it is final, so one executor always tests one
   * database.
   */
  private final DbConnectionContext dbContext;

  /**
   * Test constructor to simplify the supply of connection information from
   * an external test.
   * @param dbContext
   */
  @VisibleForTesting
  public DbCommandExecutor(DbConnectionContext dbContext) {
    this.dbContext = dbContext;
  }

  /**
   * Takes one or two arguments: the config path and an optional key prefix. Every path ends in
   * System.exit, so the exit code is the only result.
   */
  public static void main(String[] args) {
    String dbConfig = null;
    String propPrefix = PROP_PREFIX;
    if (args.length < 1 || args.length > 2) {
      LOG.error("Invalid number of arguments passed.");
      System.exit(OTHER_ERROR);
    }

    dbConfig = args[0];
    if (args.length == 2) {
      propPrefix = args[1];
    }

    DbCommandExecutor cmdExecutor = null;
    try {
      // Only paths ending in db.properties are accepted: /etc/x/db.properties passes, while
      // /etc/x/db.props exits with OTHER_ERROR before cmdExecutor is used.
      if (dbConfig.endsWith("db.properties")) {
        DbConnectionContext dbContext = parseDbProperties(dbConfig, propPrefix);
        cmdExecutor = new DbCommandExecutor(dbContext);
      } else {
        // We shouldn't be reaching here, since we only support db.properties
        // file.
        LOG.error("Invalid db configuration file passed {}", dbConfig);
        System.exit(OTHER_ERROR);
      }
      cmdExecutor.testDbConnection();
    } catch (IOException e) {
      LOG.error("Error when opening db config file.", e);
      System.exit(OTHER_ERROR);
    } catch (DbConnectionTestException e) {
      // Java requires this subclass catch to come before the RuntimeException clause; catching it
      // here keeps its specific exit code instead of OTHER_ERROR.
      e.logError(LOG);
      System.exit(e.exitCode);
    }
    // Catching unchecked exception here as a last resort.
    catch (RuntimeException e) {
      LOG.error("Unknown error occurred.", e);
      System.exit(OTHER_ERROR);
    }
    // Reached only when testDbConnection returned normally.
    System.exit(SUCCESS); // nothing failed. Must be success
  }

  /**
   * Reads the file as UTF-8 and looks up each setting under propPrefix plus a fixed suffix. A
   * missing key yields null, which String.format writes into the URL as the text null. An
   * unrecognised type becomes a DbConnectionTestException with OTHER_ERROR.
   */
  private static DbConnectionContext parseDbProperties(String dbConfig,
      String propPrefix) throws IOException {
    Reader propertyReader =
        new InputStreamReader(new FileInputStream(dbConfig), "UTF-8");
    Properties properties;
    try {
      properties = getProperties(propertyReader);
    } finally {
      propertyReader.close();
    }

    String dbTypeStr = properties.getProperty(propPrefix + DB_TYPE);
    DbType dbType;
    try {
      dbType = DbType.getDbTypeFromPropertyValue(dbTypeStr);
    } catch (IllegalArgumentException e) {
      throw new DbConnectionTestException("Invalid db type value: " + dbTypeStr,
          OTHER_ERROR, e);
    }

    String user = properties.getProperty(propPrefix + USER);
    String password = properties.getProperty(propPrefix + PASSWORD);
    String dbName = properties.getProperty(propPrefix + DB_NAME);
    String host = properties.getProperty(propPrefix + HOST);
    String jdbcUrl = null;
    if (dbType.isMySQL()) {
      jdbcUrl = String.format("jdbc:mysql://%s/%s", host,
          dbName);
    } else if (dbType.isPostgreSQL()) {
      jdbcUrl = String.format("jdbc:postgresql://%s/%s", host,
          dbName);
    } else if (dbType.isOracle()) {
      jdbcUrl = String.format("jdbc:oracle:thin:@//%s/%s", host,
          dbName);
    } else {
      // The control won't be reach here unless someone adds another database
      // type.
      throw new DbConnectionTestException("Invalid Database type: " + dbType,
          OTHER_ERROR);
    }
    // The host is not stored on its own; DbConnectionContext.getHost later recovers it by cutting
    // this URL at its slashes.
    return new DbConnectionContext(dbType, jdbcUrl, dbName, user, password, null, null);
  }

  /**
   * Loads key=value pairs from any reader, so tests can supply properties without a file.
   */
  @VisibleForTesting
  public static Properties getProperties(Reader propertyReader)
      throws IOException {
    Properties properties = new Properties();
    properties.load(propertyReader);
    return properties;
  }

  @VisibleForTesting
  public void testDbConnection() {
    // Both values are needed: the type selects the driver and the SQL dialect, and the URL selects
    // the target.
    if (dbContext.getDbType() == null || dbContext.getJdbcUrl() == null) {
      throw new DbConnectionTestException("Jdbc driver or url is null.",
          OTHER_ERROR);
    }

    loadJDBCDriver();
    Connection con = null;
    try {
      con = DriverManager.getConnection(dbContext.getJdbcUrl(),
          dbContext.getUser(), dbContext.getPassword());
      LOG.info("Successfully connected to database.");
      // DDL failures are already wrapped as DB_CREDENTIAL_CANT_RUN_DDL inside these calls, so they
      // pass through the handlers below. For HSQL the table visitors throw
      // UnsupportedOperationException, which main reports as OTHER_ERROR.
      testIfUserCanRunDdl(con);
    } catch (PSQLException e) {
      throw new DbConnectionTestException("Error when connecting to database.",
          parsePostgreSQLException(e), e);
    } catch (SQLException e) {
      throw new DbConnectionTestException("Error when connecting to database.",
          parseSQLException(e), e);
    } finally {
      DbUtils.closeQuietly(con);
    }
  }

  /**
   * Loading the class by name lets the driver register with DriverManager before getConnection. A
   * missing class maps to JDBC_DRIVER_NOT_FOUND.
   */
  private void loadJDBCDriver() {
    try {
      Class.forName(dbContext.getDbType().getJdbcDriver());
    } catch (ClassNotFoundException e) {
      LOG.info("Unable to find JDBC driver for database type: {}",
          dbContext.getDbType().getDisplayName());
      throw new DbConnectionTestException(
          "JDBC Driver " + dbContext.getDbType().getJdbcDriver()
              + " not found.",
          JDBC_DRIVER_NOT_FOUND);
    }
  }

  /**
   * The table check runs first, so a user who cannot create tables is reported without a sequence
   * ever being attempted.
   */
  public void testIfUserCanRunDdl(Connection con) {
    // Check if user has permission to create/drop table and sequence.
    testIfUserCanCreateTable(con);
    testIfUserCanCreateSequence(con);
  }

  public void testIfUserCanCreateSequence(Connection con) {
    // The name is TMP_ plus the first 25 of the 32 hex digits of a random UUID with its dashes
    // removed, 29 characters in all, so repeated runs use distinct names.
    String sequenceName = String.format("TMP_%s", UUID.randomUUID().toString()
        .replace("-", "").substring(0, 25));
    CreateSequenceSql createSql = new CreateSequenceSql(sequenceName);
    DropSequenceSql dropSql = new DropSequenceSql(sequenceName);
    try {
      runDdlStatementPair(con, createSql, dropSql);
    } catch (SQLException e) {
      throw new DbConnectionTestException("Unable to create/drop a sequence.",
          DB_CREDENTIAL_CANT_RUN_DDL, e);
    }
  }

  /**
   * Builds its name the same way as the sequence check; each call draws a new UUID, so the table
   * and the sequence never share a name.
   */
  public void testIfUserCanCreateTable(Connection con) {
    String tableName = String.format("TMP_%s", UUID.randomUUID().toString()
        .replace("-", "").substring(0, 25));
    CreateTableSql createSql = new CreateTableSql(tableName);
    DropTableSql dropSql = new DropTableSql(tableName);
    try {
      runDdlStatementPair(con, createSql, dropSql);
    } catch (SQLException e) {
      throw new DbConnectionTestException("Unable to create/drop a table.",
          DB_CREDENTIAL_CANT_RUN_DDL, e);
    }
  }

  /**
   * Each visitor is dispatched through the type's handler, which returns that dialect's SQL. An
   * empty create statement means there is nothing to test, as for MySQL sequences. The drop
   * statement must then be empty too, or checkState throws IllegalStateException.
   */
  private void runDdlStatementPair(Connection con,
      DbVisitor<String> createVisitor, DbVisitor<String> dropVisitor)
      throws SQLException {
    DatabaseHandler dbHandler = dbContext.getDbType().getDbHandler();
    String createSql = dbHandler.dispatch(createVisitor);
    String dropSql = dbHandler.dispatch(dropVisitor);
    if (Strings.isNullOrEmpty(createSql)) {
      Preconditions.checkState(Strings.isNullOrEmpty(dropSql));
      return;
    }
    Statement createStmt = null;
    Statement dropStmt = null;
    try {
      createStmt = con.createStatement();
      // The drop runs only after the create succeeds; if the create fails, the SQLException
      // propagates before any drop is attempted.
      createStmt.executeUpdate(createSql);

      dropStmt = con.createStatement();
      dropStmt.executeUpdate(dropSql);
    } finally {
      // Both statements are closed whatever the outcome; closeQuietly accepts the null left by a
      // statement that was never created.
      DbUtils.closeQuietly(createStmt);
      DbUtils.closeQuietly(dropStmt);
    }
  }

  /**
   * Builds a one-column, one-row CREATE TABLE ... AS SELECT for each dialect; Oracle selects FROM
   * DUAL, while the others select a constant directly.
   */
  public static class CreateTableSql implements DbVisitor<String> {
    private final String tableName;

    public CreateTableSql(String tableName) {
      this.tableName = tableName;
    }

    @Override
    public String handleOracle() {
      return String.format("CREATE TABLE %s AS SELECT 1 AS TEST_COL FROM DUAL",
          tableName);
    }

    @Override
    public String handleMySql() {
      return String.format("CREATE TABLE %s AS SELECT 1 AS TEST_COL;",
          tableName);
    }

    @Override
    public String handlePostgresql() {
      return String.format("CREATE TABLE %s AS SELECT 1 AS TEST_COL;",
          tableName);
    }

    @Override
    public String handleHsql() {
      // The unchecked exception escapes runDdlStatementPair instead of a SQLException, so it is
      // not turned into DB_CREDENTIAL_CANT_RUN_DDL.
      throw new UnsupportedOperationException(
          "Create table isn't supported for HSQL");
    }
  }

  /**
   * Mirrors CreateTableSql; Oracle adds PURGE so the table is removed outright instead of being
   * kept in the recycle bin.
   */
  public static class DropTableSql implements DbVisitor<String> {
    private final String tableName;

    public DropTableSql(String tableName) {
      this.tableName = tableName;
    }

    @Override
    public String handleOracle() {
      return String.format("DROP TABLE %s PURGE", tableName);
    }

    @Override
    public String handleMySql() {
      return String.format("DROP TABLE %s", tableName);
    }

    @Override
    public String handlePostgresql() {
      return String.format("DROP TABLE %s", tableName);
    }

    @Override
    public String handleHsql() {
      throw new UnsupportedOperationException(
          "Drop table isn't supported for HSQL");
    }
  }

  /**
   * MySQL returns an empty string, which runDdlStatementPair treats as nothing to run, so MySQL
   * passes the sequence check without any statement. Unlike the table visitors, HSQL gets real SQL
   * here.
   */
  public static class CreateSequenceSql implements DbVisitor<String> {
    private final String sequenceName;

    public CreateSequenceSql(String sequenceName) {
      this.sequenceName = sequenceName;
    }

    @Override
    public String handleOracle() {
      return "create sequence " + sequenceName;
    }

    @Override
    public String handleMySql() {
      return "";
    }

    @Override
    public String handlePostgresql() {
      return "create sequence " + sequenceName;
    }

    @Override
    public String handleHsql() {
      return "create sequence " + sequenceName;
    }
  }

  /**
   * Wherever CreateSequenceSql returns an empty string this must too, because runDdlStatementPair
   * enforces that with checkState.
   */
  public static class DropSequenceSql implements DbVisitor<String> {
    private final String sequenceName;

    public DropSequenceSql(String sequenceName) {
      this.sequenceName = sequenceName;
    }

    @Override
    public String handleOracle() {
      return "drop sequence " + sequenceName;
    }

    @Override
    public String handleMySql() {
      return "";
    }

    @Override
    public String handlePostgresql() {
      return "drop sequence " + sequenceName;
    }

    @Override
    public String handleHsql() {
      return "drop sequence " + sequenceName;
    }
  }

  /**
   * The cause's type (unknown host, refused connection) takes priority; the SQL state is consulted
   * only when that gives the generic DB_CONNECTION_FAILED.
   */
  private int parsePostgreSQLException(PSQLException e) {
    String sqlState = e.getSQLState();
    Throwable cause = e.getCause();

    int ret = parseExceptionCause(cause);
    if (ret == DB_CONNECTION_FAILED) {
      ret = parseSqlState(sqlState);
    }
    return ret;
  }

  /**
   * parseSQLException casts the Oracle network exception to IOException and passes it here, so
   * only that exception's own cause is classified, two levels below the SQLException.
   */
  private int parseOracleException(IOException e) {
    return parseExceptionCause(e.getCause());
  }

  /**
   * Classifies in order: the cause (one level deeper for the Oracle network exception), then the
   * SQL state if the result is still generic, then a MySQL class check that overrides both. Class
   * names are compared as strings rather than with instanceof.
   */
  private int parseSQLException(SQLException e) {
    int ret = DB_CONNECTION_FAILED;
    Throwable cause = e.getCause();
    if (cause != null) {
      if (cause.getClass().getName().equals("oracle.net.ns.NetException")) {
        ret = parseOracleException((IOException) cause);
      } else {
        ret = parseExceptionCause(cause);
      }
    }
    if (ret == DB_CONNECTION_FAILED) {
      ret = parseSqlState(e.getSQLState());
    }
    // Example: a MySQLSyntaxErrorException whose cause is a ConnectException first gets
    // DB_CONNECTION_REFUSED and is then overwritten here with DB_DATABASE_DOESNT_EXIST.
    if (e.getClass().getName()
        .equals("com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException")) {
      LOG.info(
          "Able to connect to db server on host '{}' but not able to find or connect to database '{}'.",
          dbContext.getHost(), dbContext.getDatabase());
      ret = DB_DATABASE_DOESNT_EXIST;
    }
    return ret;
  }

  /**
   * A null or empty state, or any value not listed, leaves DB_CONNECTION_FAILED. Each match logs a
   * hint built from the host and database in dbContext.
   */
  private int parseSqlState(String sqlState) {
    int ret = DB_CONNECTION_FAILED;
    if (StringUtils.isEmpty(sqlState)) {
      return ret;
    }
    if (UNKNOWN_HOST.equals(sqlState)) {
      LOG.info("Host '{}' is not reachable.", dbContext.getHost());
      ret = DB_UNKNOWN_HOST;
    } else if (INVALID_CREDENTIAL1.equals(sqlState)
        || INVALID_CREDENTIAL2.equals(sqlState)) {
      LOG.info("Unable to login using supplied username/password.");
      ret = DB_CREDENTIAL_INVALID;
    } else if (DATABASE_DOESNT_EXIST.equals(sqlState)
        || SID_NOT_FOUND.equals(sqlState)) {
      LOG.info(
          "Able to connect to db server on host '{}' but not able to find database '{}'.",
          dbContext.getHost(), dbContext.getDatabase());
      ret = DB_DATABASE_DOESNT_EXIST;
    } else if (AUTHENTICATION_FAILED.equals(sqlState)) {
      LOG.info("Unable to login using supplied username/password.");
      ret = DB_CREDENTIAL_INVALID;
    }
    return ret;
  }

  /**
   * Checks only the immediate cause's type: UnknownHostException gives DB_UNKNOWN_HOST and
   * ConnectException gives DB_CONNECTION_REFUSED. Anything else, or null, gives
   * DB_CONNECTION_FAILED.
   */
  private int parseExceptionCause(Throwable cause) {
    int ret = DB_CONNECTION_FAILED;
    if (cause == null) {
      return ret;
    }
    if (cause instanceof UnknownHostException) {
      LOG.info("Host '{}' is not reachable.", dbContext.getHost());
      ret = DB_UNKNOWN_HOST;
    } else if (cause instanceof ConnectException) {
      LOG.info("No {} server running on host '{}'.",
          dbContext.getDbType().getDisplayName(), dbContext.getHost());
      ret = DB_CONNECTION_REFUSED;
    }
    return ret;
  }

  /**
   * Unchecked carrier of a message, an exit code and an optional cause. Any step can throw it, and
   * main unpacks it through logError and exitCode.
   */
  @VisibleForTesting
  public static class DbConnectionTestException extends RuntimeException {
    private static final long serialVersionUID = 7698991504188116605L;

    /**
     * Package-private so main can read it directly for System.exit.
     */
    final int exitCode;
    private final String msg;
    private final Throwable ex;

    public DbConnectionTestException(String msg, int exitCode) {
      this.exitCode = exitCode;
      this.msg = msg;
      this.ex = null;
    }

    public DbConnectionTestException(String msg, int exitCode, Throwable ex) {
      this.exitCode = exitCode;
      this.ex = ex;
      // A null msg falls back to the cause's message; if both msg and ex are null, this line
      // throws NullPointerException.
      this.msg = msg != null ? msg : ex.getMessage();
    }

    /**
     * Logs the message, with the stack trace when a cause exists, and then the exit code on a
     * second line.
     */
    public void logError(Logger log) {
      if (ex != null) {
        log.error(msg, ex);
      } else {
        log.error(msg);
      }
      log.error("Exiting with exit code {}", exitCode);
    }
  }
}
