/*
 * Checks that DbConnectionContext survives being written to Properties and read back: the
 * host-and-port form keeps its port and yields its JDBC URL, the JDBC-URL form keeps its URL, and
 * the stored pw property differs from the plain password while the read-back context returns the
 * plain one.
 */
package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Properties;

import org.junit.Test;

public class DbConnectionContextTest {

  @Test
  public void propertiesKeepConnectionWithEncryptedPassword() throws Exception {
    DbConnectionContext context = new DbConnectionContext(DbType.POSTGRESQL, "db1", 5433L, "cm",
        "scm", "s3cret", "PATH", System.getenv("PATH"));

    Properties props = context.toProperties();
    assertNotEquals("s3cret", props.getProperty("pw"));
    DbConnectionContext read = new DbConnectionContext(props);

    assertEquals("jdbc:postgresql://db1:5433/cm", read.getJdbcUrl());
    assertEquals("db1:5433", read.getHost());
    assertEquals("scm", read.getUser());
    assertEquals("s3cret", read.getPassword());
  }

  @Test
  public void plainPasswordAndDefaultPortRoundTrip() throws Exception {
    DbConnectionContext plain = new DbConnectionContext(DbType.MYSQL, "jdbc:mysql://db2/cm",
        "scm", "pw", null, null);
    DbConnectionContext read = new DbConnectionContext(plain.toPropertiesJdbc());
    assertEquals("jdbc:mysql://db2/cm", read.getJdbcUrl());
    assertEquals("pw", read.getPassword());

    // With a null port the written port property is expected to be 5432, PostgreSQL's default.
    assertEquals("5432", new DbConnectionContext(DbType.POSTGRESQL, "db1", null, "cm", "scm",
        "pw", null, null).toProperties().getProperty("port"));
  }
}
