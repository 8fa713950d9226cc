package com.wellerix.enterprise.dbutil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.jdbc.Work;

/**
 * Base for per-database schema helpers: finds objects, lists versioned DDL scripts and builds
 * drop, truncate and cleanup statements.
 */
public abstract class DbSqlStatement {
  private final EntityManagerFactory emf;
  private final String schemaPath;

  protected static enum SqlStatementType {
    SELECT, UPDATE, INSERT, DDL
  }

  public static class DbStatement {
    private final String sql;
    private final SqlStatementType type;

    public DbStatement(String sql) {
      this(sql, SqlStatementType.DDL);
    }

    public DbStatement(String sql, SqlStatementType type) {
      this.sql = sql;
      this.type = type;
    }

    public String getSql() {
      return sql;
    }

    public void execute(EntityManager em) {
      if (type == SqlStatementType.SELECT) {
        // SELECTs go through getResultList because executeUpdate rejects queries that return rows.
        em.createNativeQuery(sql).getResultList();
      } else {
        em.createNativeQuery(sql).executeUpdate();
      }
    }
  }

  protected DbSqlStatement(EntityManagerFactory emf, String schemaPath) {
    this.emf = emf;
    this.schemaPath = schemaPath;
  }

  protected EntityManagerFactory getEmf() {
    return emf;
  }

  protected Set<String> getTables() {
    return getDbObjects("TABLE");
  }

  protected Set<String> getSequences() {
    return getDbObjects("SEQUENCE");
  }

  private Set<String> getDbObjects(final String objType) {
    final Set<String> dbObjects = Sets.newHashSet();
    // The cast assumes a Hibernate-backed EntityManager; the manager is closed in finally even if
    // the metadata read fails.
    SessionImplementor hem = (SessionImplementor) emf.createEntityManager();
    try {
      hem.getSession().doWork(new Work() {

        @Override
        public void execute(Connection connection) throws SQLException {
          DatabaseMetaData dbMetadata = connection.getMetaData();

          // Objects are restricted to the schema named in the connection URL, so other schemas are
          // not listed.
          ResultSet results = dbMetadata.getTables(null, getSchema(), null, new String[] {objType});
          // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
          final int TABLE_NAME_COLUMN_INDEX = 3;
          try {
            while (results.next()) {
              dbObjects.add(results.getString(TABLE_NAME_COLUMN_INDEX));
            }
          } finally {
            results.close();
          }
        }

      });

    } finally {
      hem.close();
    }
    return ImmutableSet.copyOf(dbObjects);
  }

  protected Collection<String> getCreateCommands(DbType dbType) {
    // Version 0 is passed, so only a script whose prefix is 0 is left out.
    return getCreateCommands(dbType, new File(schemaPath, dbType.getDbPropertiesValue()), 0);
  }

  /**
   * Returns all CREATE scripts for a given DB of a certain type from a <code>schemaPath</code>,
   * beginning at the given <code>existingSchemaVersion</code>.
   * @param dbType used for extracting the relevant schema scripts along <code>schemaPath</code>.
   * Relevant scripts are those that start with a 5- or 6-digit number indicating the schema
   * version.
   * @param schemaPath where to start looking for scripts
   * @param existingSchemaVersion GREATER-THAN-CURRENT schema scripts are returned. For
   * example, if <code>0</code> is passed, all schema scripts are returned. If <code>2</code> is
   * passed, only scripts with prefix <code>00003</code> and above will be returned.
   * @return All relevant DDL scripts sorted in ascending order beginning with
   * <code>existingSchemaVersion+1</code>. For example, if the script version in the folder
   * ranges from 00000 to 00005 and <code>existingSchemaVersion</code> was passed
   * <code>2</code>, only scripts with prefix 00003 and onwards are returned.
   */
  public static Collection<String> getCreateCommands(final DbType dbType, final File schemaPath,
      int existingSchemaVersion) {
    Preconditions.checkArgument(schemaPath.isDirectory(),
        String.format("%s is not a directory", schemaPath.getPath()));
    // Get a list of all the files in the directory
    File[] files = schemaPath.listFiles(new FileFilter() {
      @Override
      public boolean accept(File path) {
        // Only files ending "_schema.<dbtype>.ddl" are considered, e.g. "00003_schema.mysql.ddl".
        return path.isFile() &&
            path.getName().endsWith("_schema." + dbType.getDbPropertiesValue() + ".ddl");
      }
    });
    // Filter out files at index <= existingSchemaVersion
    Collection<File> filteredFiles = filterFiles(Arrays.asList(files), existingSchemaVersion);
    // Sort the filtered files in order
    List<File> sortedFiles = Lists.newLinkedList(filteredFiles);
    // Sorting is numeric, so a 6-digit "000010" comes after the 5-digit "00009".
    Collections.sort(sortedFiles, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
          return getFileIndex(o1).compareTo(getFileIndex(o2));
        }
    });

    // The returned collection is a lazy view over the sorted list.
    return Collections2.transform(sortedFiles, new Function<File, String>() {
      @Override
      public String apply(File file) {
        return file.getAbsolutePath();
      }
    });
  }

  @VisibleForTesting
  static Collection<File> filterFiles(Collection<File> files, final int existingSchemaVersion) {
    // This is a lazy view; getFileIndex runs on each iteration and can throw then, not here.
    return Collections2.filter(files, new Predicate<File>() {
        @Override
        public boolean apply(File file) {
          return getFileIndex(file).intValue() > existingSchemaVersion;
        }
    });
  }

  public static Integer getFileIndex(File file) {
    // The version is the text before the first underscore and must be 5 or 6 characters; a
    // non-numeric prefix throws NumberFormatException.
    String fileIdx = file.getName().split("_")[0];
    int len = fileIdx.length();
    Preconditions.checkArgument(len==5 || len==6,
        "Invalid file name: " + file.getName() +
        ". DDL files should have their first 5(up to 5.9 version)/6(starting from 5.10 version) " +
        "characters (no more no less) as numeric digits.");
    return Integer.valueOf(fileIdx);
  }

  public abstract Collection<String> getCreateCommands();

  public abstract Collection<DbStatement> getDropCommands();

  public abstract Collection<DbStatement> getTruncateCommands();

  public Collection<DbStatement> disableConstraints() {
    return Lists.newArrayList();
  }

  public Collection<DbStatement> enableConstraints() {
    return Lists.newArrayList();
  }

  /**
   * Subclasses may wish to override this if there are more complex cleanup steps involved.
   */
  public Iterable<DbStatement> getCleanupCommands() {
    return getDropCommands();
  }

  protected Iterable<String> getTablesToTruncate() {
    Map<String, String> entityToTableMap = DbUtil.getEntityToTableMap(emf);
    Map<String, String> filteredMap = Maps.filterKeys(entityToTableMap, new Predicate<String>() {
      @Override
      public boolean apply(String entity) {
        // Partition info and config container tables are excluded from truncation.
        return !(entity.endsWith("DbPartitionInfo") || entity.endsWith("DbConfigContainer"));
      }
    });
    // The collection-table set is added to in place, so the set returned by DbUtil must be
    // mutable.
    Set<String> tables = DbUtil.getCollectionTables(emf);
    tables.addAll(filteredMap.values());
    return tables;
  }

  protected Collection<DbStatement> convertToDbStatement(Collection<String> sqlStatements) {
    return Collections2.transform(sqlStatements, new Function<String, DbStatement>() {
      @Override
      public DbStatement apply(String sql) {
        return new DbStatement(sql);
      }
    });
  }

  protected String getSchema() {
    String jdbcUrl = emf.getProperties().get("hibernate.connection.url").toString();
    int dbNameIndex = jdbcUrl.lastIndexOf('/') + 1;
    String dbName = jdbcUrl.substring(dbNameIndex);
    int queryIndex = dbName.indexOf('?');
    if (queryIndex != -1) {
      dbName = dbName.substring(0, queryIndex);
    }
    return dbName;
  }

  @VisibleForTesting
  public String getSchemaPath() {
    return this.schemaPath;
  }
}
