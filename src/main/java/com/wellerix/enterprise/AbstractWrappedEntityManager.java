/*
 * Wraps one JPA EntityManager and its transaction for a single unit of work. The caller calls
 * begin or beginForRollbackAndReadonly, runs queries through the wrapper, then commits or rolls
 * back, and finally calls close. The em and entityTransaction fields are the shared state. Both
 * begin methods require both fields to be null, while close clears em but leaves entityTransaction
 * set, so each instance can be begun only once. The static helpers put Hibernate query-cache hints
 * on any Query.
 */
package com.wellerix.enterprise;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some boilerplate code wrapping an {@link javax.persistence.EntityManager}. An
 * instance of this class shall be opened and closed around a transaction that
 * contains one or more operations on a single DB connection.
 */
public class AbstractWrappedEntityManager {
  private static Logger LOG =
      LoggerFactory.getLogger(AbstractWrappedEntityManager.class);
  // All created EntityManagers shall follow the transactional model.
  // All read-only queries shall be rolled-back, and not committed.
  protected final EntityManagerFactory emf;
  /**
   * Created by a begin method and set back to null by close, even when closing throws.
   */
  protected EntityManager em;
  /**
   * Set by a begin method and never cleared again, which is why a second begin on the same
   * instance fails its state check.
   */
  protected EntityTransaction entityTransaction;

  public AbstractWrappedEntityManager(EntityManagerFactory emf) {
    Preconditions.checkNotNull(emf);
    this.emf = emf;
  }

  public void commit() {
    LOG.debug("Committing " + this);
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // A read-only transaction from beginForRollbackAndReadonly is marked rollback-only, so
    // committing it fails here with IllegalStateException instead of reaching the provider.
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot commit in rollback only mode.");
    entityTransaction.commit();
  }

  /**
   * Returns whether the entity transaction will be rolled back.
   */
  public boolean getRollbackOnly() {
    return entityTransaction.getRollbackOnly();
  }

  /**
   * Rolls back this entity transaction.
   */
  public void rollback() {
    Preconditions.checkNotNull(entityTransaction);
    // An inactive transaction is skipped, so calling this after commit or after an earlier
    // rollback does nothing.
    if (entityTransaction.isActive()) {
      LOG.debug("Rolling back " + this);
      entityTransaction.rollback();
    }
  }

  /**
   * Shall be closed in a finally block.
   */
  public void close() {
    LOG.debug("Closing " + this);
    try {
      // Check if we need to rollback before closing the EM.
      if (entityTransaction != null && entityTransaction.isActive()) {
        if (!entityTransaction.getRollbackOnly()) {
          LOG.warn("Rolling back transaction that wasn't marked for rollback-only.",
              new Exception("Non-thrown exception for stack trace."));
        }
        entityTransaction.rollback();
      }
    } finally {
      // The nested finally blocks close em even when the rollback throws, and clear em even when
      // closing fails.
      try {
        Preconditions.checkNotNull(em,
            "EntityManager expected. Perhaps manager wasn't opened? Was the previous one not closed?");
        em.close();
      } finally {
        em = null;
      }
    }
  }

  public void begin() {
    LOG.debug("Beginning " + this);
    Preconditions.checkState(em == null, "EntityManager already open.");
    // Together these checks mean an instance serves exactly one transaction: after close, em is
    // null again but entityTransaction is not.
    Preconditions.checkState(entityTransaction == null,
        "EntityManager was already opened or used.");
    em = emf.createEntityManager();
    entityTransaction = em.getTransaction();
    entityTransaction.begin();
  }

  // Begin a transaction that (1) is committing, but (2) will be rolled-back at
  // commit time.
  public void beginForRollbackAndReadonly() {
    LOG.debug("Beginning readonly " + this);
    Preconditions.checkState(em == null, "EntityManager already open.");
    Preconditions.checkState(entityTransaction == null,
        "EntityManager was already opened or used.");
    // 1. Create EM, and make sure we only flush at commit time. In a read-only
    // setup, we don't ever want a flush except at time of commit.
    em = emf.createEntityManager();
    em.setFlushMode(FlushModeType.COMMIT);

    // 2. Mark transaction as rolled-back, but committing... more or less.
    entityTransaction = em.getTransaction();
    entityTransaction.begin();
    entityTransaction.setRollbackOnly();
  }

  public boolean isOpen() {
    // The null check lets this be called before begin and after close without failing.
    return em != null && em.isOpen();
  }

  // TODO: findAll() does a find on all fields and all associated entities;
  // this is not so good because we may only want certain fields from the top
  // level entity.
  public <T> List<T> findAllEntities(Class<T> type) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // The JPQL names the entity by its fully qualified class name, for example SELECT s FROM
    // com.example.Host s, and loads every row of that type.
    TypedQuery<T> entityQuery =
        em.createQuery("SELECT s FROM " + type.getName() + " s", type);
    return entityQuery.getResultList();
  }

  // TODO: findAll() does a find on all fields and all associated entities;
  // this is not so good because we may only want certain fields from the top
  // level entity.
  public <T> List<T> findAllEntities(Class<T> type, int offset, int maxSize) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    TypedQuery<T> entityQuery =
        em.createQuery("SELECT s FROM " + type.getName() + " s", type);
    // offset is the zero-based index of the first row and maxSize the most rows returned. Offset
    // 40 with maxSize 20 returns rows 40 to 59 of the unordered result.
    return entityQuery.setFirstResult(offset).setMaxResults(maxSize)
        .getResultList();
  }

  /**
   * Forwards to the underlying EntityManager.
   */
  public Query createNativeQuery(String sqlString) {
    return em.createNativeQuery(sqlString);
  }

  /**
   * A convenience method to let a query be 2nd-level cached.
   * 
   * @param query
   *          the query to set the hint on
   */
  public static void setQueryCacheable(final Query query) {
    // The key is a Hibernate-specific hint read when the query runs; it has no effect on the query
    // text.
    query.setHint("org.hibernate.cacheable", true);
  }

  /**
   * Set the region to use for caching the query. If not set and cacheable is
   * set, will use the default QueryCache region as specified in the Hibernate
   * configuration.
   * 
   * @param query
   *          The query to set the hint on
   * @param regionName
   *          The name of the region to cache the query
   */
  public static void setQueryCacheRegion(final Query query,
      final String regionName) {
    query.setHint("org.hibernate.cacheRegion", regionName);
  }
}
