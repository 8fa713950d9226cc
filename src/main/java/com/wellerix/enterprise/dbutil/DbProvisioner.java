/*
 * Creates or removes a database together with its user, either from the command line through main
 * or from code through createDb. main first fills the fields from parsed options, while createDb
 * fills them through the constructor. doMain then checks the database and user names against a
 * pattern and builds the SQL through a visitor that the type's handler dispatches. The statements
 * are run in order over one connection opened as the administrator. createDb always creates, while
 * main creates or removes according to the required --create or --remove choice.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbProvisioner {
  private static final Logger LOG = LoggerFactory.getLogger(DbProvisioner.class);

  /**
   * Used with matches(), so the whole name must consist of letters, digits and underscores; an
   * empty name fails because of the '+'.
   */
  @VisibleForTesting
  static final String OBJ_NAME_REGEX = "[a-zA-Z0-9_]+";

  /**
   * getSqlList reads only create, so any run where create is false builds removal SQL.
   */
  private boolean create;
  private boolean remove;
  private String adminUser;
  private String adminPassword;
  private String dbName;
  private String user;
  private String password;
  private String host;
  private String dbHost;
  /**
   * Kept as the property-value string and turned back into a DbType in doMain.
   */
  private String dbType;

  /**
   * Used by main; parseArguments fills the fields afterwards.
   */
  private DbProvisioner() {}

  private DbProvisioner(boolean create, boolean remove, String adminUser, String adminPassword,
      String dbName, String user, String password, String host, String dbHost,
      DbType dbType) {
    this.create = create;
    this.remove = remove;
    this.adminUser = adminUser;
    this.adminPassword = adminPassword;
    this.dbName = dbName;
    this.user = user;
    this.password = password;
    this.host = host;
    this.dbHost = dbHost;
    this.dbType = dbType.getDbPropertiesValue();
  }

  /**
   * Unlike main, this entry lets every exception reach the caller instead of exiting the process.
   */
  public static void createDb(String adminUser,
                              String adminPassword,
                              String dbName,
                              String user,
                              String password,
                              String host,
                              String dbHost,
                              DbType dbType) throws Exception {
    doMain(new DbProvisioner(true, false, adminUser, adminPassword, dbName, user, password, host,
        dbHost, dbType));
  }

  private static void doMain(DbProvisioner dbProvisioner) throws Exception {
    DbType type = DbType.getDbTypeFromPropertyValue(dbProvisioner.dbType);
    //
    // DDL can't take bind parameters, so database and user names are
    // checked against a whitelist pattern before building the SQL.
    //
    Pattern p = Pattern.compile(OBJ_NAME_REGEX);
    // Only the database and user names are checked here. The service host and the password reach
    // SQL through escapeSqlLiteral or quoteOraclePassword instead.
    if (!p.matcher(dbProvisioner.dbName).matches()
        || !p.matcher(dbProvisioner.user).matches()) {
      throw new IllegalArgumentException("Invalid user name or database " +
          "name. DB Name: " + dbProvisioner.dbName + " User Name: " + dbProvisioner.user +
          ". Database name and user name can only have alphanumeric "
          + "characters and _");
    }
    // Building the list before any connection is opened means a rejected Oracle password fails
    // before touching the server.
    Iterable<String> sqlList = dbProvisioner.getSqlList(type);
    dbProvisioner.executeSql(type, sqlList);
  }

  /**
   * Every failure exits with status 1. A ParseException also prints the usage text, and a normal
   * run just returns.
   */
  public static void main(String[] args) {
    DbProvisioner dbProvisioner = new DbProvisioner();
    try {
      dbProvisioner.parseArguments(args);
      doMain(dbProvisioner);
    } catch (IllegalArgumentException e) {
      LOG.error("Error creating database of type: {}", dbProvisioner.dbType);
      LOG.error("Stack Trace:", e);
      System.exit(1);
    } catch (ParseException e) {
      // Raised for a missing required option, or when both --create and --remove are given, since
      // they share one option group.
      LOG.info(e.getMessage());
      dbProvisioner.usage(dbProvisioner.getOptions());
      System.exit(1);
    } catch (Exception e) {
      LOG.error("Stack Trace:", e);
      System.exit(1);
    }
  }

  @SuppressWarnings("static-access")
  private void parseArguments(String[] args) throws ParseException {
    Options options = getOptions();

    CommandLineParser parser = new GnuParser();
    CommandLine cmd = parser.parse(options, args);

    if (cmd.hasOption("create")) {
      create = true;
      // The new user's password is only read when creating and defaults to the empty string when
      // -P is absent.
      password = cmd.hasOption("P") ? cmd.getOptionValue("P") : "";
    }
    if (cmd.hasOption("remove")) {
      remove = true;
    }

    dbHost = cmd.getOptionValue("h");
    adminUser = cmd.getOptionValue("u");
    // An absent -p gives an empty admin password rather than null.
    adminPassword = cmd.hasOption("p") ? cmd.getOptionValue("p") : "";
    host = cmd.getOptionValue("H");
    user = cmd.getOptionValue("U");
    dbName = cmd.getOptionValue("d");
    dbType = cmd.getOptionValue("t");
  }

  @SuppressWarnings("static-access")
  private Options getOptions() {
    Options options = new Options();

    OptionBuilder.withArgName("db_type");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Database type: oracle|mysql|postgresql.");
    OptionBuilder.withLongOpt("dbtype");
    Option dbType = OptionBuilder.create("t");

    OptionBuilder.withArgName("db_host");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("FQDN of host where database resides.");
    OptionBuilder.withLongOpt("dbhost");
    Option dbHost = OptionBuilder.create("h");

    OptionBuilder.withArgName("db_admin_name");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Database administrator user name.");
    OptionBuilder.withLongOpt("adminname");
    Option adminUser = OptionBuilder.create("u");

    OptionBuilder.withArgName("db_admin_password");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Database administrator's password.");
    OptionBuilder.withLongOpt("adminpass");
    Option adminPassword = OptionBuilder.create("p");

    OptionBuilder.withArgName("db_name");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Name of the database to create.");
    OptionBuilder.withLongOpt("name");
    Option dbName = OptionBuilder.create("d");

    OptionBuilder.withArgName("user");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("Name of the user to create and grant permission to database.");
    OptionBuilder.withLongOpt("user");
    Option user = OptionBuilder.create("U");

    OptionBuilder.withArgName("host");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("FQDN of host where service is installed.");
    OptionBuilder.withLongOpt("hostfqdn");
    Option host = OptionBuilder.create("H");

    OptionBuilder.withArgName("password");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password for the newly created user.");
    OptionBuilder.withLongOpt("password");
    Option password = OptionBuilder.create("P");

    OptionGroup group = new OptionGroup();
    OptionBuilder.withLongOpt("create");
    OptionBuilder.withDescription("Create database and user.");
    group.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("remove");
    OptionBuilder.withDescription("Remove database and user.");
    group.addOption(OptionBuilder.create());
    // Makes exactly one of --create and --remove mandatory. Both are built with long names only,
    // through create() with no short name.
    group.setRequired(true);

    options.addOptionGroup(group);
    options.addOption(dbType);
    options.addOption(dbHost);
    options.addOption(adminUser);
    options.addOption(adminPassword);
    options.addOption(dbName);
    options.addOption(user);
    options.addOption(password);
    options.addOption(host);
    return options;
  }

  private void usage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("DbProvisoner", options);
  }

  /**
   * The handler's dispatch calls the visitor method that matches the database type. HSQL therefore
   * throws UnsupportedOperationException for both create and remove.
   */
  private Iterable<String> getSqlList(DbType type) {
    DbVisitor<Iterable<String>> visitor = create ?
        new CreateDatabaseSql(host, dbName, user, password) :
        new RemoveDatabaseSql(host, dbName, user);
    return type.getDbHandler().dispatch(visitor);
  }

  // Doubles single quotes so the value can be embedded in a quoted SQL string literal.
  private static String escapeSqlLiteral(String value) {
    // For example, it's becomes it''s, which reads back as it's inside '...'.
    return value == null ? null : value.replace("'", "''");
  }

  // Wraps an Oracle password in double quotes; Oracle passwords cannot contain double quotes.
  private static String quoteOraclePassword(String value) {
    // A null password is rejected with the same message as one containing a double quote.
    if (value == null || value.indexOf('"') >= 0) {
      throw new IllegalArgumentException("Oracle passwords cannot contain double quotes.");
    }
    return "\"" + value + "\"";
  }

  private void executeSql(DbType type, Iterable<String> sqlList) throws Exception {
    try {
      // Loading the driver class first lets a missing driver be logged with a readable message
      // before the exception is rethrown.
      Class.forName(type.getJdbcDriver());
    } catch (ClassNotFoundException e) {
      LOG.error(
          "Unable to find the {} JDBC driver. " +
          "Please make sure that you have installed it as per instruction in the installation guide.",
          type.getDisplayName());
      throw e;
    }
    Connection con = null;
    Statement stmt = null;
    // The connection goes to the admin database that the handler names for dbName, not to dbName
    // itself, and uses dbHost rather than the service host.
    String adminDb = type.getDbHandler().getAdminDatabaseName(dbName);
    String jdbcUrl = type.getDbHandler().getJdbcUrl(dbHost, adminDb);
    try {
     con = DriverManager.getConnection(jdbcUrl, adminUser, adminPassword);
     stmt = con.createStatement();
     // Statements run in list order on one Statement, and each visitor orders its list so that
     // later statements depend on earlier ones. If one fails, this code does not undo those
     // already run.
     for (String sql : sqlList) {
       stmt.execute(sql);
     }
    } catch (Exception e) {
      LOG.error(String.format(
          "Exception when creating/dropping database with user '%s' and jdbc url '%s'",
          adminUser, jdbcUrl), e);
      // Rethrown after logging, so createDb callers and main still see the failure.
      throw e;
    } finally {
      // The statement is closed before its connection; closeQuietly ignores nulls, so a failed
      // connect is handled too.
      DbUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(con);
    }
  }

  /**
   * Builds the drop statements for each database type. The names passed in have passed the pattern
   * check in doMain.
   */
  private class RemoveDatabaseSql implements DbVisitor<Iterable<String>> {
    private final String dbName, userName, userHost;

    public RemoveDatabaseSql(String userHost, String dbName, String userName) {
      this.userHost = userHost;
      this.dbName = dbName;
      this.userName = userName;
    }

    @Override
    public Iterable<String> handleOracle() {
      List<String> removeDb = Lists.newLinkedList();
      // Oracle has no separate database here: only the user is dropped, and cascade also drops the
      // objects it owns.
      removeDb.add("drop user " + userName + " cascade");
      return removeDb;
    }

    @Override
    public Iterable<String> handleMySql() {
      List<String> removeDb = Lists.newLinkedList();
      removeDb.add("drop database " + dbName);
      // The MySQL account is matched as 'user'@'host', where host is the service host from -H, the
      // same pair the create grant uses.
      removeDb.add(String.format("drop user '%s'@'%s'", userName, userHost));
      return removeDb;
    }

    @Override
    public Iterable<String> handlePostgresql() {
      List<String> removeDb = Lists.newLinkedList();
      removeDb.add("drop database " + dbName);
      // The database is dropped before the role, because the PostgreSQL create path makes this
      // role the database's owner.
      removeDb.add("drop role " + userName);
      return removeDb;
    }

    @Override
    public Iterable<String> handleHsql() {
      LOG.error("Database/User drop isn't supported for HSQL.");
      throw new UnsupportedOperationException("Database/User not supported for HSQL");
    }
  }

  /**
   * Builds the create-and-grant statements for each database type, embedding the password and
   * service host only in escaped or quoted form.
   */
  private class CreateDatabaseSql implements DbVisitor<Iterable<String>> {
    private final String userHost, dbName, userName, password;

    public CreateDatabaseSql(String userHost, String dbName, String userName, String password) {
      this.userHost = userHost;
      this.dbName = dbName;
      this.userName = userName;
      this.password = password;
    }

    @Override
    public Iterable<String> handleOracle() {
      // The Oracle user gets the double-quoted password and is then granted all system privileges;
      // no database statement is issued.
      String createRoleSql = String.format("create user %s identified by %s", userName,
          quoteOraclePassword(password));
      String grantSql = "grant all privileges to " + userName;

      List<String> createDb = Lists.newLinkedList();
      createDb.add(createRoleSql);
      createDb.add(grantSql);
      return createDb;
    }

    @Override
    public Iterable<String> handleMySql() {
      List<String> createDb = Lists.newLinkedList();
      //
      // Set the default character set for the database.
      //
      createDb.add("create database " + dbName + " default character set utf8");
      // The MySQL grant names the account as user@host with a password. Host and password have
      // single quotes doubled, so a password a'b is written as 'a''b'.
      String sql = String.format("grant all on %s.* to '%s'@'%s' identified by '%s';",
          dbName, userName, escapeSqlLiteral(userHost), escapeSqlLiteral(password));
      createDb.add(sql);
      return createDb;
    }

    @Override
    public Iterable<String> handlePostgresql() {
      List<String> createDb = Lists.newLinkedList();
      // The role is created with login first, so it exists when the next statement names it as
      // owner of the new UTF8 database.
      String createRoleSql = String.format("create role %s login password '%s';", userName,
          escapeSqlLiteral(password));
      createDb.add(createRoleSql);
      createDb.add("create database " + dbName + " owner " + userName + " encoding 'UTF8'");
      return createDb;
    }

    @Override
    public Iterable<String> handleHsql() {
      // Throwing here stops doMain before any connection is opened.
      LOG.error("User creation isn't supported for HSQL.");
      throw new UnsupportedOperationException("User creation not supported for HSQL");
    }
  }
}
