/*
 * Supplies the connection settings for the local test servers, with defaults that system
 * properties can override, and admin helpers for connections and statements. It also builds JPA
 * entity manager factories from prefixed ORMProperties text. Db is a throwaway database with its
 * own user, which the other tests use in try-with-resources blocks so that close drops both again.
 */
package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.ORMProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Test settings for this machine's PostgreSQL and MariaDB (system properties test.pg.* and
 * test.mysql.*), and throwaway databases made through DbProvisioner.createDb.
 */
class TestDatabases {
  static final DbType[] SERVER_TYPES = {DbType.POSTGRESQL, DbType.MYSQL};

  static String setting(DbType type, String name, String pgDefault, String mysqlDefault) {
    return System.getProperty("test." + (type.isMySQL() ? "mysql." : "pg.") + name,
        type.isMySQL() ? mysqlDefault : pgDefault);
  }

  static String host(DbType type) {
    return setting(type, "host", "127.0.0.1:5432", "127.0.0.1:3306");
  }

  static String admin(DbType type) {
    return setting(type, "admin", "postgres", "root");
  }

  static String adminPassword(DbType type) {
    return setting(type, "password", "", "");
  }

  static String uniqueName() {
    // Gives "t" plus 16 hex digits, 17 characters starting with a letter, with no hyphens.
    return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
  }

  static Connection adminConnection(DbType type) throws SQLException {
    DatabaseHandler handler = type.getDbHandler();
    // Connects as the admin user to the type's admin database, not to a test database.
    return DriverManager.getConnection(
        handler.getJdbcUrl(host(type), handler.getAdminDatabaseName(null)), admin(type),
        adminPassword(type));
  }

  static void adminExecute(DbType type, String... sqls) throws SQLException {
    // Runs the statements in order on one statement object and stops at the first that throws.
    try (Connection con = adminConnection(type); Statement stmt = con.createStatement()) {
      for (String sql : sqls) {
        stmt.execute(sql);
      }
    }
  }

  /**
   * Builds a factory for the test unit the way the library sets one up: ORMProperties read with a
   * prefix, its passthrough properties, then the handler's Hibernate settings.
   */
  static EntityManagerFactory factory(DbType type, String name, String user, String password,
      boolean trace) throws IOException {
    // Every key carries the prefix "p" that is passed to ORMProperties below. hbm2ddl.auto=create
    // makes Hibernate build the schema when the factory starts.
    String text = String.join("\n", "p.db.type=" + type.getDbPropertiesValue(),
        "p.db.host=" + host(type), "p.db.name=" + name, "p.db.user=" + user,
        "p.db.password=" + password, "p.db.trace=" + trace,
        "p.orm.hibernate.hbm2ddl.auto=create");
    ORMProperties props = new ORMProperties("p",
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    // The handler's Hibernate settings are added into the same map as the passthrough properties
    // before the factory is created.
    Map<String, String> configs = props.getPassthroughProperties();
    props.getType().getDbHandler().setupHibernateConfig(configs, props);
    return Persistence.createEntityManagerFactory("test", configs);
  }

  static EntityManagerFactory hsqlFactory() throws IOException {
    // HSQL runs with an empty name, the user "SA" and an empty password.
    return factory(DbType.HSQL, "", "SA", "", false);
  }

  /** A database with its own user, dropped again by close. */
  static class Db implements AutoCloseable {
    /**
     * The password contains a single quote, which any SQL that embeds it must escape.
     */
    static final String PASSWORD = "pw'1";
    final DbType type;
    final String name;
    final String user;
    final String password = PASSWORD;

    /** Creates a new database and user through DbProvisioner.createDb. */
    Db(DbType type) throws Exception {
      // Creates the database and its user with allowed host "%", the one close drops for MySQL.
      this(type, uniqueName());
      DbProvisioner.createDb(admin(type), adminPassword(type), name, user, password, "%",
          host(type), type);
    }

    /** Names a database and user that a test creates itself. */
    Db(DbType type, String name) {
      this.type = type;
      this.name = name;
      // The user name is always the database name plus "u".
      this.user = name + "u";
    }

    DbConnectionContext context() {
      return new DbConnectionContext(type, jdbcUrl(), name, user, password, null, null);
    }

    String jdbcUrl() {
      return type.getDbHandler().getJdbcUrl(host(type), name);
    }

    EntityManagerFactory factory(boolean trace) throws IOException {
      return TestDatabases.factory(type, name, user, password, trace);
    }

    Connection connect() throws SQLException {
      return DriverManager.getConnection(jdbcUrl(), user, password);
    }

    @Override
    public void close() throws SQLException {
      if (type.isMySQL()) {
        // Drops the database before the user, on MySQL at host '%'. On PostgreSQL, "with (force)"
        // drops the database even while sessions are still connected to it.
        adminExecute(type, "drop database " + name, "drop user '" + user + "'@'%'");
      } else {
        adminExecute(type, "drop database " + name + " with (force)", "drop role " + user);
      }
    }
  }
}
