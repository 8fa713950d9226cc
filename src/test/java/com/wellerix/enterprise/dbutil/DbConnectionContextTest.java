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
}
