/*
 * Declares a key-value store in which each entry is addressed by a key plus an optional tenant and
 * namespace. Shorter overloads leave off the trailing parts of that address. Values can be read
 * raw or as a requested type, and written with no expiry or with one given as a Date or a long.
 * Entries can be removed one at a time, cleared in bulk by namespace or tenant, or checked for
 * presence.
 */
package com.quadatro.quickee.cache;

import java.util.Date;

import javax.persistence.NoResultException;

public interface Cache {
    
    Object get(String key, String tenant, String namespace) throws CacheException;
    Object get(String key, String tenant) throws CacheException;
    /**
     * Unlike the other reads, this overload also declares the persistence NoResultException.
     */
    Object get(String key) throws NoResultException, CacheException;
    
    <T> T get(String key, String tenant, String namespace, Class<T> type) throws CacheException;
    <T> T get(String key, String tenant, Class<T> type) throws CacheException;
    <T> T get(String key, Class<T> type) throws CacheException;
    
    void put(String key, Object value) throws CacheException;
    void put(String key, Object value, Date expiry) throws CacheException;
    void put(String key, Object value, String tenant) throws CacheException;
    void put(String key, Object value, String tenant, Date expiry) throws CacheException;
    void put(String key, Object value, long expiry) throws CacheException;
    void put(String key, Object value, String tenant, long expiry) throws CacheException;
    void put(String key, Object value, String tenant, String namespace) throws CacheException;
    void put(String key, Object value, String tenant, String namespace, Date expiry) throws CacheException;
    void put(String key, Object value, String tenant, String namespace, long expiry) throws CacheException;
    
    void remove(String key, String tenant, String namespace);
    void remove(String key, String tenant);
    void remove(String key);
    
    void clearAll();
    void clearAllInstancesOfNamespace(String namespace);
    void clearNamespace(String tenant, String namespace);
    void clearTenant(String tenant);
    
    boolean isPresent(String key, String tenant, String namespace);
    boolean isPresent(String key, String tenant);
    boolean isPresent(String key);
    
}
