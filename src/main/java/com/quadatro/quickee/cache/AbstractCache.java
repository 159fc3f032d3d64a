/*
 * Every overload here only fills in defaults and calls one of the four full-argument methods (get,
 * put, remove and isPresent taking key, tenant and namespace), which a subclass must supply. The
 * class keeps no state of its own. Typed gets go through the untyped full get and then Class.cast.
 */
package com.quadatro.quickee.cache;

import java.util.Date;

import javax.persistence.NoResultException;

/**
 * Hands every overload of {@link Cache} on to the four full ones: no tenant means null, no
 * namespace means {@link #DEFAULT_NAMESPACE}, no expiry means {@link #NO_EXPIRE}, and a long
 * expiry is a point in time in epoch millis, so 0 is NO_EXPIRE.
 */
public abstract class AbstractCache implements Cache {

    /**
     * put(key, value, 0L) passes a new Date(0), which equals this one by equals() and getTime()
     * but is not the same object.
     */
    public static final Date NO_EXPIRE = new Date(0L);
    /**
     * A caller that passes the text "DEFAULT_NAMESPACE" as the namespace reaches the same entries
     * as the overloads that take no namespace.
     */
    protected static final String DEFAULT_NAMESPACE = "DEFAULT_NAMESPACE";

    @Override
    public Object get(String key, String tenant) throws CacheException {
        return get(key, tenant, DEFAULT_NAMESPACE);
    }

    @Override
    public Object get(String key) throws NoResultException, CacheException {
        return get(key, null, DEFAULT_NAMESPACE);
    }

    @Override
    public <T> T get(String key, String tenant, String namespace, Class<T> type) throws CacheException {
        // Class.cast passes null through, and it throws ClassCastException when the stored value
        // is not a T.
        return type.cast(get(key, tenant, namespace));
    }

    @Override
    public <T> T get(String key, String tenant, Class<T> type) throws CacheException {
        return get(key, tenant, DEFAULT_NAMESPACE, type);
    }

    @Override
    public <T> T get(String key, Class<T> type) throws CacheException {
        return get(key, null, DEFAULT_NAMESPACE, type);
    }

    @Override
    public void put(String key, Object value) throws CacheException {
        // A put with no expiry sends NO_EXPIRE, never null.
        put(key, value, null, DEFAULT_NAMESPACE, NO_EXPIRE);
    }

    @Override
    public void put(String key, Object value, Date expiry) throws CacheException {
        put(key, value, null, DEFAULT_NAMESPACE, expiry);
    }

    @Override
    public void put(String key, Object value, String tenant) throws CacheException {
        put(key, value, tenant, DEFAULT_NAMESPACE, NO_EXPIRE);
    }

    @Override
    public void put(String key, Object value, String tenant, Date expiry) throws CacheException {
        put(key, value, tenant, DEFAULT_NAMESPACE, expiry);
    }

    @Override
    public void put(String key, Object value, long expiry) throws CacheException {
        // expiry is an absolute instant, not a duration. For five minutes from now, pass
        // System.currentTimeMillis() + 300000; passing 300000 alone means five minutes after the
        // epoch.
        put(key, value, null, DEFAULT_NAMESPACE, new Date(expiry));
    }

    @Override
    public void put(String key, Object value, String tenant, long expiry) throws CacheException {
        put(key, value, tenant, DEFAULT_NAMESPACE, new Date(expiry));
    }

    @Override
    public void put(String key, Object value, String tenant, String namespace) throws CacheException {
        put(key, value, tenant, namespace, NO_EXPIRE);
    }

    @Override
    public void put(String key, Object value, String tenant, String namespace, long expiry) throws CacheException {
        put(key, value, tenant, namespace, new Date(expiry));
    }

    @Override
    public void remove(String key, String tenant) {
        remove(key, tenant, DEFAULT_NAMESPACE);
    }

    @Override
    public void remove(String key) {
        remove(key, null, DEFAULT_NAMESPACE);
    }

    @Override
    public boolean isPresent(String key, String tenant) {
        return isPresent(key, tenant, DEFAULT_NAMESPACE);
    }

    @Override
    public boolean isPresent(String key) {
        return isPresent(key, null, DEFAULT_NAMESPACE);
    }
}
