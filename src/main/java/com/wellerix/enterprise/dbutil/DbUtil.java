package com.wellerix.enterprise.dbutil;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Primitives;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.commons.dbutils.DbUtils;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;

/**
 * Static helpers over JDBC connections, Hibernate mapping metadata and host:port strings.
 */
public class DbUtil {
  private DbUtil() {}

  /**
   * Runs the handler's table-exists query for the given type and says whether it found a row.
   */
  public static boolean tableExists(DbType dbType, Connection con, String table)
      throws SQLException {
    String query = dbType.getDbHandler().getTableExistQuery(table);
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery(query);
      return rs.next();
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(stmt);
    }
  }

  /**
   * Returns the table name of each entity class mapped by the factory.
   */
  public static Map<Class<?>, String> getClassToTableMap(EntityManagerFactory emf) {
    Map<Class<?>, String> map = Maps.newHashMap();
    for (EntityPersister persister : getEntityPersisters(emf)) {
      map.put(persister.getMappedClass(), ((Joinable) persister).getTableName());
    }
    return map;
  }

  /**
   * Returns the table name of each entity name mapped by the factory.
   */
  public static Map<String, String> getEntityToTableMap(EntityManagerFactory emf) {
    Map<String, String> map = Maps.newHashMap();
    for (EntityPersister persister : getEntityPersisters(emf)) {
      map.put(persister.getEntityName(), ((Joinable) persister).getTableName());
    }
    return map;
  }

  /**
   * Returns a mutable set of the tables that hold the factory's mapped collections; a one-to-many
   * collection kept in its element entity's table adds none.
   */
  public static Set<String> getCollectionTables(EntityManagerFactory emf) {
    Set<String> tables = Sets.newHashSet();
    for (CollectionPersister persister : emf.unwrap(SessionFactoryImplementor.class)
        .getMetamodel().collectionPersisters().values()) {
      if (!persister.isOneToMany()) {
        tables.add(((Joinable) persister).getTableName());
      }
    }
    return tables;
  }

  private static Iterable<EntityPersister> getEntityPersisters(EntityManagerFactory emf) {
    return emf.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersisters()
        .values();
  }

  /**
   * Says whether the MySQL server behind the factory supports the InnoDB engine.
   */
  public static boolean isInnoDbEnabled(EntityManagerFactory emf) {
    for (Object support : runNativeQuery(emf,
        "SELECT SUPPORT FROM information_schema.ENGINES WHERE ENGINE = ?", "InnoDB")) {
      if ("YES".equalsIgnoreCase(support.toString())
          || "DEFAULT".equalsIgnoreCase(support.toString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps each MySQL engine name to the base tables of the connected database that use it.
   */
  public static Multimap<String, String> getMySQLTableEngineTypes(EntityManagerFactory emf) {
    Multimap<String, String> types = HashMultimap.create();
    for (Object row : runNativeQuery(emf, "SELECT ENGINE, TABLE_NAME FROM "
        + "information_schema.TABLES WHERE TABLE_SCHEMA = database() AND TABLE_TYPE = ?",
        "BASE TABLE")) {
      Object[] columns = (Object[]) row;
      types.put(String.valueOf(columns[0]), String.valueOf(columns[1]));
    }
    return types;
  }

  private static List<?> runNativeQuery(EntityManagerFactory emf, String sql, Object... params) {
    EntityManager em = emf.createEntityManager();
    try {
      Query query = em.createNativeQuery(sql);
      for (int i = 0; i < params.length; i++) {
        query.setParameter(i + 1, params[i]);
      }
      return query.getResultList();
    } finally {
      em.close();
    }
  }

  /**
   * Appends the type's default port to a host that carries none; a host with a port, or a type
   * without a default port, gives the host unchanged.
   */
  public static String getHostPort(String host, DbType dbType) {
    Long port = dbType.getDbHandler().getDefaultPort();
    if (host.contains(":") || port == null) {
      return host;
    }
    return host + ":" + port;
  }

  /**
   * Returns the host part of a host or host:port string.
   */
  public static String getHostFromHostPort(String hostPort) {
    int colon = hostPort.indexOf(':');
    return colon < 0 ? hostPort : hostPort.substring(0, colon);
  }

  /**
   * Returns the port of a host:port string, or the type's default port where none is written.
   */
  public static Long getPortFromHostPort(String hostPort, DbType dbType) {
    int colon = hostPort.indexOf(':');
    return colon < 0 ? dbType.getDbHandler().getDefaultPort()
        : Long.valueOf(hostPort.substring(colon + 1));
  }

  /**
   * Converts a column value to the given primitive or wrapper class, for example a COUNT that the
   * driver returns as a Long or BigDecimal to an Integer. Null stays null.
   */
  public static <T> T convertPrimitiveSqlResult(Object value, Class<T> klass) {
    if (value == null) {
      return null;
    }
    Class<T> wrapper = Primitives.wrap(klass);
    Object result = value;
    if (value instanceof Number) {
      Number number = (Number) value;
      if (wrapper == Integer.class) {
        result = number.intValue();
      } else if (wrapper == Long.class) {
        result = number.longValue();
      } else if (wrapper == Short.class) {
        result = number.shortValue();
      } else if (wrapper == Byte.class) {
        result = number.byteValue();
      } else if (wrapper == Double.class) {
        result = number.doubleValue();
      } else if (wrapper == Float.class) {
        result = number.floatValue();
      }
    }
    return wrapper.cast(result);
  }
}
