/*
 * Keeps a static map from entity classes to their table names and checks MySQL table engines.
 * initialize must be called with a Hibernate-backed factory before classToTable, because the map
 * field stays null until then. The map is an immutable copy of what DbUtil reports.
 * checkMysqlTableEngineType reports failure through error logs and a false return, not through
 * exceptions.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import javax.persistence.EntityManagerFactory;

import org.hibernate.jpa.HibernateEntityManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {
  protected static final Logger LOG = LoggerFactory
      .getLogger(DatabaseManager.class);
  /**
   * Public and non-final, and replaced as a whole on each initialize call.
   */
  public static ImmutableMap<Class<?>, String> classToTableName;

  public static String classToTable(Class<?> clazz) {
    return classToTableName.get(clazz);
  }

  public static void initialize(EntityManagerFactory emf) {
    // Throws IllegalStateException for a factory from any other provider, and also for null.
    Preconditions.checkState(emf instanceof HibernateEntityManagerFactory);
    classToTableName =
        ImmutableMap.copyOf(DbUtil.getClassToTableMap(emf));
  }

  protected static boolean checkMysqlTableEngineType(
      EntityManagerFactory emf) {
    if (!DbUtil.isInnoDbEnabled(emf)) {
      LOG.error("InnoDB engine isn't present or enabled. CM services require InnoDB MySQL db engine.");
      return false;
    }

    Multimap<String, String> types = DbUtil.getMySQLTableEngineTypes(emf);

    // The multimap keys are treated as engine names, and any key not exactly equal to InnoDB,
    // compared case-sensitively, counts as unsupported.
    Collection<String> nonInnoDbTables = Collections2.filter(types.keySet(),
        new Predicate<String>() {

      @Override
      public boolean apply(String input) {
        return !"InnoDB".equals(input);
      }
    });

    if (!nonInnoDbTables.isEmpty()) {
      LOG.error(
          "Tables have unsupported engine type {}. InnoDB is required. Table mapping: {}",
          nonInnoDbTables, types);
      return false;
    }

    LOG.info("MYSQL database engine and table mapping: {}", types);
    return true;
  }  
}
