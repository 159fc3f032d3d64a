/*
 * Backs the Cache contract with one Infinispan cache, named after the deployment module and taken
 * from a cache manager found by JNDI. Every entry is stored under a single string
 * "namespace|tenant|key". A tenant that DataHelper.hasBlank flags is replaced by DEFAULT_TENANT.
 * Null values are stored as the NullValue marker and turned back into null on read. The bulk
 * clears scan those string keys and remove the ones that match by prefix or by tenant segment. The
 * module cache is started after injection and stopped when the servlet context is destroyed.
 */
package com.quadatro.quickee.cache.inifinispan;

import com.quadatro.quickee.cache.AbstractCache;
import com.quadatro.quickee.cache.CacheException;
import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.core.DateTimeUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Named;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.infinispan.manager.EmbeddedCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Default
@Named("infinispanCache")
@ApplicationScoped
@WebListener
public class InfinispanCache extends AbstractCache implements ServletContextListener, Serializable {
    
    private static final Logger L = LoggerFactory.getLogger(InfinispanCache.class);
    
    @Resource(lookup = "java:jboss/infinispan/container/quickee")
    private EmbeddedCacheManager container;
    
    @Resource(lookup = "java:module/ModuleName")
    private String module;
    
    @PostConstruct
    private void startup() {
        L.info("Initializing infinispan cache for module {}", module);
        // The true argument tells the manager to create the cache if it is absent; every method
        // here passes it, so any of them can run first.
        container.getCache(module, true).start();
    }
    
    @Override
    public Object get(final String key, final String tenant, final String namespace) throws CacheException {
        Object value = container.getCache(module, true).get(key(key, tenant, namespace));
        // A cached null and a missing key both read as null here; isPresent tells them apart,
        // because the marker makes containsKey true.
        return value == NullValue.NULL ? null : value;
    }
    
    @Override
    public void put(final String key, final Object value, final String tenant, final String namespace,
            final Date expiry) throws CacheException {
        // There are three cases: an expiry equal to NO_EXPIRE is stored with no lifespan, a past
        // expiry is not stored, and otherwise the distance to the expiry becomes the lifespan in
        // milliseconds. For example, an expiry 90 seconds ahead gives a lifespan of 90000.
        if (DateTimeUtil.absoluteDistance(expiry, AbstractCache.NO_EXPIRE) == 0l) {
            container.getCache(module, true)
                    .put(key(key, tenant, namespace), value == null ? NullValue.NULL : value);
        } else if (DateTimeUtil.isPast(expiry)) {
            L.warn("Expiry {} is past. Not caching.", expiry);
        } else {
            long lifespan = DateTimeUtil.absoluteDistanceFromNow(expiry);
            L.info("LIFESPAN: {}", lifespan);
            container.getCache(module, true)
                    .put(key(key, tenant, namespace), value == null ? NullValue.NULL : value, lifespan,
                            TimeUnit.MILLISECONDS);
        }
    }
    
    @Override
    public void remove(final String key, final String tenant, final String namespace) {
        // Uses evict, while the bulk clears in removeKeys use remove.
        container.getCache(module, true).evict(key(key, tenant, namespace));
    }
    
    @Override
    public void clearAll() {
        // Clears every cache the manager has by name, not just this module's cache. clearAsync
        // returns without waiting for the clear to finish.
        for (String name : container.getCacheNames()) {
            container.getCache(name).clearAsync();
        }
    }
    
    @Override
    public void clearAllInstancesOfNamespace(final String namespace) {
        // The trailing '|' keeps namespace "CONFIG" from also matching keys in a namespace such as
        // "CONFIGX".
        removeKeys(key -> key.startsWith(namespace + "|"));
    }
    
    @Override
    public void clearNamespace(final String tenant, final String namespace) {
        // The prefix is built the same way as in key(), so a blank tenant matches the
        // DEFAULT_TENANT entries.
        removeKeys(key -> key.startsWith(namespace + "|" + tenant(tenant) + "|"));
    }
    
    @Override
    public void clearTenant(String tenant) {
        // The limit of 3 keeps a key that contains '|' whole in the last part, and index 1 is the
        // tenant. For example, "CONFIG|acme|a|b" yields tenant "acme".
        removeKeys(key -> key.split("\\|", 3)[1].equals(tenant(tenant)));
    }
    
    /**
     * Removes the entries whose namespace|tenant|key text passes the test.
     */
    private void removeKeys(final Predicate<String> test) {
        org.infinispan.Cache<Object, Object> cache = container.getCache(module, true);
        // Matching keys are collected into a list first, so entries are removed only after the
        // key-set stream has finished.
        cache.keySet().stream().map(String::valueOf).filter(test).collect(Collectors.toList()).forEach(cache::remove);
    }
    
    @Override
    public boolean isPresent(final String key, final String tenant, final String namespace) {
        return container.getCache(module, true).containsKey(key(key, tenant, namespace));
    }
    
    private String key(final String key, final String tenant, final String namespace) {
        // For example, key "db.url", tenant "acme" and namespace "CONFIG" become
        // "CONFIG|acme|db.url".
        return namespace + "|" + tenant(tenant) + "|" + key;
    }
    
    private String tenant(final String tenant) {
        return DataHelper.hasBlank(tenant) ? "DEFAULT_TENANT" : tenant;
    }
    
    @Override
    public void contextInitialized(final ServletContextEvent sce) {
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        container.getCache(module, true).stop();
    }
    
}
