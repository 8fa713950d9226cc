/*
 * Maps schema version numbers to the table that stores the version. A Builder fills the map, which
 * then becomes immutable. getUpdateSchemaVersionQuery finds the table whose range contains a
 * version and formats the update statement for it.
 */
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

/**
 * SchemaVersionInfo contains the version data for a target schema.
 * It maps the version range to the corresponding table and provides utility
 * methods for the version table and queries.
 */
public class SchemaVersionInfo {

  private final RangeMap<Integer, String> schemaVersionTables;

  public static class Builder {
    /**
     * A put over an existing range overwrites the overlapped part, so a later add wins where
     * ranges overlap.
     */
    private RangeMap<Integer, String> schemaTables = TreeRangeMap.create();

    public SchemaVersionInfo build() {
      return new SchemaVersionInfo(ImmutableRangeMap.copyOf(schemaTables));
    }

    /**
     * Adds a range to the version table
     * @param range a range of versions
     * @param tableName the table containing versions in the range
     */
    public Builder add(Range<Integer> range, String tableName) {
      schemaTables.put(range, tableName);
      return this;
    }

    public Builder add(String tableName) {
      // make a range from 1..infinity
      schemaTables.put(Range.greaterThan(0), tableName);
      return this;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  private SchemaVersionInfo(RangeMap<Integer, String> schemaVersionTables) {
    this.schemaVersionTables = schemaVersionTables;
  }

  /**
   * @return the set of tables in the version table
   */
  public Iterable<String> getTables() {
    // Values follow ascending range order; a table added for several ranges appears once per
    // range.
    return schemaVersionTables.asMapOfRanges().values();
  }

  /**
   * Generates the query to update the version.
   * @param version the version to set
   * @return the SQL string
   */
  public String getUpdateSchemaVersionQuery(Integer version) {
    // Example: version 3 in a range mapped to "V" gives "update V set VERSION=3;". For an
    // uncovered version, get returns null and "null" is formatted as the table name.
    String tableName = schemaVersionTables.get(version);
    return String.format("update %s set VERSION=%s;", tableName, version);
  }
}
