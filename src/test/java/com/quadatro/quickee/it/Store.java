/*
 * A stateless EJB whose methods run under the container's default REQUIRED attribute, so each call
 * made outside a transaction commits on its own.
 */
package com.quadatro.quickee.it;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * The caller's data access, each call a transaction of its own.
 */
@Stateless
public class Store {
    @PersistenceContext
    EntityManager em;

    public <T> T persist(T entity) {
        em.persist(entity);
        return entity;
    }

    public <T> T find(Class<T> type, Object id) {
        return em.find(type, id);
    }

    /**
     * Binds the one value to ?1; getSingleResult throws unless exactly one row comes back.
     */
    public Object nativeValue(String sql, Object parameter) {
        return em.createNativeQuery(sql).setParameter(1, parameter).getSingleResult();
    }

    public int nativeUpdate(String sql, Object parameter) {
        return em.createNativeQuery(sql).setParameter(1, parameter).executeUpdate();
    }
}
