/*
 * Exercises the ORM side on HSQL, PostgreSQL and MariaDB: factories built with and without
 * jdbcdslog tracing, the AbstractWrappedEntityManager unit-of-work lifecycle, DatabaseManager's
 * table mapping and MySQL engine check, and the truncate, constraint and drop statements of each
 * DbSqlStatement. persist, run and count each open their own entity manager and close it, so every
 * step sees only committed data.
 */
package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.wellerix.enterprise.dbutil.DbSqlStatement.DbStatement;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.junit.Test;

/** The ORM side as the larger program joins it, on HSQL, PostgreSQL and MariaDB. */
public class OrmTest {

  /** The larger program's kind of unit of work: the wrapper with a persist of its own. */
  static class UnitOfWork extends AbstractWrappedEntityManager {
    /**
     * The wrapper's em is reached through a subclass because the test needs a persist of its own
     * inside the wrapped transaction.
     */
    UnitOfWork(EntityManagerFactory emf) {
      super(emf);
    }

    void persist(Object entity) {
      em.persist(entity);
    }
  }

  /**
   * All entities are persisted in one begin–commit, so they land together or not at all.
   */
  static void persist(EntityManagerFactory emf, Object... entities) {
    UnitOfWork unit = new UnitOfWork(emf);
    unit.begin();
    for (Object entity : entities) {
      unit.persist(entity);
    }
    unit.commit();
    unit.close();
  }

  /**
   * Executes the statements in order in one transaction; if one throws, the entity manager is
   * closed without a commit.
   */
  static void run(EntityManagerFactory emf, Iterable<DbStatement> statements) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      for (DbStatement statement : statements) {
        statement.execute(em);
      }
      em.getTransaction().commit();
    } finally {
      em.close();
    }
  }

  static int count(EntityManagerFactory emf, String sql) {
    EntityManager em = emf.createEntityManager();
    try {
      // The count comes back as some Number whose class depends on the driver, so it is narrowed
      // through Number.
      return ((Number) em.createNativeQuery(sql).getSingleResult()).intValue();
    } finally {
      em.close();
    }
  }

  static List<String> sqls(Iterable<DbStatement> statements) {
    List<String> sqls = Lists.newArrayList();
    for (DbStatement statement : statements) {
      sqls.add(statement.getSql());
    }
    return sqls;
  }

  private static void checkFactory(EntityManagerFactory emf, boolean trace) {
    try {
      String url = emf.getProperties().get("hibernate.connection.url").toString();
      // With tracing on, the factory's URL is expected to carry the jdbcdslog prefix; the URL is
      // passed as the assertion message.
      assertEquals(url, trace, url.startsWith("jdbc:jdbcdslog:"));
      persist(emf, new TestHost("a", ImmutableSet.of("x")));
      // One host with one tag must give one HOST_TAGS row, showing that the collection table is
      // mapped and writable.
      assertEquals(1, count(emf, "select count(*) from HOST_TAGS"));
    } finally {
      emf.close();
    }
  }

  @Test
  public void settingsGiveWorkingFactories() throws Exception {
    for (boolean trace : new boolean[] {false, true}) {
      // HSQL takes an empty host and the SA user, while each server type gets its own database,
      // closed after its check.
      checkFactory(TestDatabases.factory(DbType.HSQL, "", "SA", "", trace), trace);
      for (DbType type : TestDatabases.SERVER_TYPES) {
        try (TestDatabases.Db db = new TestDatabases.Db(type)) {
          checkFactory(db.factory(trace), trace);
        }
      }
    }
  }

  @Test
  public void wrappedEntityManagerRunsOneUnitOfWork() throws Exception {
    EntityManagerFactory emf = TestDatabases.hsqlFactory();
    try {
      persist(emf, new TestHost("a", null), new TestHost("b", null), new TestHost("c", null));

      UnitOfWork readOnly = new UnitOfWork(emf);
      readOnly.beginForRollbackAndReadonly();
      assertEquals(3, readOnly.findAllEntities(TestHost.class).size());
      // With three rows, offset 2 with at most 5 results leaves one row, and offset 0 with at most
      // 2 leaves two.
      assertEquals(1, readOnly.findAllEntities(TestHost.class, 2, 5).size());
      assertEquals(2, readOnly.findAllEntities(TestHost.class, 0, 2).size());
      // A unit begun for rollback must refuse commit with IllegalStateException, so the persist
      // never lands.
      readOnly.persist(new TestHost("read-only", null));
      try {
        readOnly.commit();
        fail("a read-only unit committed");
      } catch (IllegalStateException expected) {
      }
      readOnly.close();
      try {
        // A closed unit cannot begin again.
        readOnly.begin();
        fail("a unit began twice");
      } catch (IllegalStateException expected) {
      }

      UnitOfWork rolledBack = new UnitOfWork(emf);
      rolledBack.begin();
      rolledBack.persist(new TestHost("rolled back", null));
      rolledBack.rollback();
      rolledBack.close();
      assertFalse(rolledBack.isOpen());

      UnitOfWork reader = new UnitOfWork(emf);
      reader.begin();
      Query query = reader.createNativeQuery("select count(*) from HOSTS");
      AbstractWrappedEntityManager.setQueryCacheable(query);
      AbstractWrappedEntityManager.setQueryCacheRegion(query, "hosts");
      assertTrue(query.unwrap(org.hibernate.query.Query.class).isCacheable());
      assertEquals("hosts", query.unwrap(org.hibernate.query.Query.class).getCacheRegion());
      // The count is 3 because neither the read-only persist nor the rolled-back one was kept.
      assertEquals(3, ((Number) query.getSingleResult()).intValue());
      reader.close();
    } finally {
      emf.close();
    }
  }

  @Test
  public void databaseManagerMapsTablesAndChecksEngines() throws Exception {
    try (TestDatabases.Db db = new TestDatabases.Db(DbType.MYSQL)) {
      EntityManagerFactory emf = db.factory(false);
      try {
        DatabaseManager.initialize(emf);
        assertEquals("HOSTS", DatabaseManager.classToTable(TestHost.class));
        // The engine check is expected to pass with only the mapped tables present and to fail
        // once a MyISAM table exists.
        assertTrue(DatabaseManager.checkMysqlTableEngineType(emf));
        run(emf, ImmutableSet.of(new DbStatement("CREATE TABLE OTHER (ID INT) ENGINE=MyISAM")));
        assertFalse(DatabaseManager.checkMysqlTableEngineType(emf));
      } finally {
        emf.close();
      }
    }
  }

  @Test
  public void statementsEmptyAndDropServerSchemas() throws Exception {
    for (DbType type : TestDatabases.SERVER_TYPES) {
      try (TestDatabases.Db db = new TestDatabases.Db(type)) {
        EntityManagerFactory emf = db.factory(false);
        try {
          DbSqlStatement statement = type.isMySQL() ? new MySqlStatement(emf, "schema")
              : new PostgresqlStatement(emf, "schema");
          persist(emf, new TestHost("a", ImmutableSet.of("x", "y")));
          // Truncation runs between disabling and re-enabling constraints, in one transaction,
          // which clears both the hosts and their tags.
          run(emf, Iterables.concat(statement.disableConstraints(),
              statement.getTruncateCommands(), statement.enableConstraints()));
          assertEquals(0, count(emf, "select count(*) from HOSTS"));
          assertEquals(0, count(emf, "select count(*) from HOST_TAGS"));

          if (type.isPostgreSQL()) {
            List<String> cleanup = sqls(statement.getCleanupCommands());
            // On PostgreSQL, cleanup is expected to end other sessions first and then run exactly
            // the drop commands.
            assertTrue(cleanup.get(0).startsWith("SELECT pg_terminate_backend(procpid)"));
            assertEquals(sqls(statement.getDropCommands()), cleanup.subList(1, cleanup.size()));
            // One sequence is expected before the drop and none after it.
            assertEquals(1, count(emf, "select count(*) from information_schema.sequences"));
          }
          run(emf, statement.getDropCommands());
          assertEquals(0, count(emf, "select count(*) from information_schema.tables where "
              + "table_schema = " + (type.isMySQL() ? "database()" : "'public'")));
          if (type.isPostgreSQL()) {
            assertEquals(0, count(emf, "select count(*) from information_schema.sequences"));
          }
        } finally {
          emf.close();
        }
      }
    }
  }

  @Test
  public void statementsOnHsqlAndOracleAsText() throws Exception {
    EntityManagerFactory emf = TestDatabases.hsqlFactory();
    try {
      persist(emf, new TestHost("a", ImmutableSet.of("x")));
      run(emf, new HsqlStatement(emf, "schema").getTruncateCommands());
      assertEquals(0, count(emf, "select count(*) from HOSTS"));
      assertEquals(0, count(emf, "select count(*) from HOST_TAGS"));

      OracleStatement oracle = new OracleStatement(emf, "schema");
      // The Oracle deletes are compared as a set because the order of the tables is not fixed.
      assertEquals(ImmutableSet.of("DELETE FROM HOSTS", "DELETE FROM HOST_TAGS"),
          ImmutableSet.copyOf(sqls(oracle.getTruncateCommands())));
      assertEquals(Lists.newArrayList("SET CONSTRAINTS ALL DEFERRED"),
          sqls(oracle.disableConstraints()));
      assertEquals(Lists.newArrayList("SET CONSTRAINTS ALL IMMEDIATE"),
          sqls(oracle.enableConstraints()));
    } finally {
      emf.close();
    }
  }
}
