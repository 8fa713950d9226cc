package com.wellerix.enterprise.dbutil;

import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/** A test entity with a mapped collection, so that a collection table exists. */
@Entity
@Table(name = "HOSTS")
public class TestHost {
  @Id
  @GeneratedValue
  Long id;

  String name;

  @ElementCollection
  @CollectionTable(name = "HOST_TAGS")
  Set<String> tags;

  public TestHost() {}

  TestHost(String name, Set<String> tags) {
    this.name = name;
    this.tags = tags;
  }
}
