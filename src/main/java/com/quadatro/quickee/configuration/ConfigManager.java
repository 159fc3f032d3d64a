/*
 * Mirrors the rows of the Configuration table into the shared cache under the CONFIG namespace and
 * serves them by key and tenant. refresh reloads every row into the cache, once on creation and
 * again after each import. importConfig parses key=value text, either replaces or updates one
 * tenant's rows, and then refreshes. The @Config producers take the key from the injection point
 * and look it up for the current tenant, falling back to DEFAULT_TENANT. They then convert the
 * string to the requested type. Lookups read only the cache, never the database.
 */
package com.quadatro.quickee.configuration;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.core.DateTimeUtil;
import com.quadatro.quickee.model.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance, so the configs load once and importConfig's synchronized holds: a pooled instance
 * created during an import loaded the cache afresh without the import's uncommitted rows.
 */
@Singleton
@Lock(LockType.READ)
public class ConfigManager {
    
    private final Logger L = LoggerFactory.getLogger(getClass());
    /**
     * Namespace for every config entry, shared by refresh, get and isConfigPresent.
     */
    private final String CONFIG_NAMESPACE = "CONFIG";
    /**
     * Wrapper types that get converts through their static valueOf(String).
     */
    private final Set<Class> boxedPrimitives;
    
    public ConfigManager() {
        boxedPrimitives = new HashSet<>();
        Collections.addAll(
                boxedPrimitives,
                Byte.class,
                Short.class,
                Integer.class,
                Long.class,
                Float.class,
                Double.class,
                Boolean.class,
                Character.class
        );
    }
    
    @Inject
    private Cache cache;
    
    @PersistenceContext
    private EntityManager em;
    
    @PostConstruct
    public void loadConfigs() {
        L.info("Loading configs...");
        refresh();
    }
    
    /**
     * Clears the CONFIG namespace for all tenants before putting the rows back, so rows deleted in
     * the database also leave the cache. Because the clear comes after the query, a failed query
     * leaves the old entries in place. Errors are logged, not thrown.
     */
    public void refresh() {
        try {
            TypedQuery<Configuration> query = em.createQuery("SELECT c FROM Configuration c", Configuration.class);
            List<Configuration> configs = query.getResultList();
            cache.clearAllInstancesOfNamespace(CONFIG_NAMESPACE);
            for (Configuration config : configs) {
                // A row's tenant goes straight to the cache, which turns a blank tenant into
                // DEFAULT_TENANT.
                cache.put(config.getK(), config.getV(), config.getTenant(), CONFIG_NAMESPACE);
            }
        } catch (NoResultException nre) {
            L.warn("NO CONFIGURATION FOUND IN DATABASE!");
        } catch (Exception exc) {
            L.error("UNABLE TO READ CONFIGURATION FROM DATABASE!", exc);
        }
    }
    
    /**
     * The class-level READ lock lets calls run at the same time, so synchronized is what makes
     * imports run one after another. Parse problems are logged per line, and database errors are
     * logged, not rethrown.
     */
    public synchronized void importConfig(final String config, final String tenant, final boolean clearExisting) {
        int count = 0;
        // A line needs some text on both sides of '='; other lines are logged and skipped.
        Pattern linePattern = Pattern.compile(".+=.+");
        Scanner scanner = new Scanner(config);
        Map<String, String> rawMap = new LinkedHashMap<>();
        String lineData;
        while (scanner.hasNext()) {
            count++;
            lineData = scanner.nextLine().trim();
            // Skipped lines still raise count, so the logged line number matches the line's
            // position in the text.
            if (lineData.isEmpty() || lineData.startsWith("#")) {
                continue;
            }
            Matcher matcher = linePattern.matcher(lineData);
            if (!matcher.matches()) {
                L.error("Config file not properly formatted! Error encountered on line " + count);
                L.error("Erroneous line: " + lineData);
                continue;
            }
            // The value is all after the first '=', so it may hold '=' itself.
            final String[] kvPair = lineData.split("=", 2);
            // Keys and values are trimmed. A repeated key keeps its first position but takes the
            // last value, so "a = 1" followed by "a=2" gives a → 2.
            rawMap.put(kvPair[0].trim(), kvPair[1].trim());
        }
        try {
            Map<String, Configuration> configurations = new LinkedHashMap<>();
            for (String key : rawMap.keySet()) {
                Configuration configuration = new Configuration();
                configuration.setK(key);
                configuration.setV(rawMap.get(key));
                configuration.setTenant(tenant);
                configuration.setUpdateTime(DateTimeUtil.currentDate());
                configurations.put(key, configuration);
            }
            
            // This deletes every row of the tenant, including keys the import does not mention,
            // and then inserts all parsed entries.
            if (clearExisting) {
                Query deleteQuery = em.createQuery("DELETE FROM Configuration c WHERE c.tenant = :tenant");
                deleteQuery.setParameter("tenant", tenant);
                int deletedRecordsCount = deleteQuery.executeUpdate();
                L.info("Cleared " + deletedRecordsCount + " configurations!");

                L.info("Persisting " + configurations.size() + " fresh configurations!");
                for (Configuration configuration : configurations.values()) {
                    em.persist(configuration);
                }
                
            } else {
                // Existing rows of the tenant get new values only for keys in the import; their
                // other rows are left as they are.
                TypedQuery<Configuration> query = em.createQuery("SELECT c FROM Configuration c WHERE c.tenant = :tenant", Configuration.class);
                query.setParameter("tenant", tenant);
                List<Configuration> results = query.getResultList();
                
                L.info("Updating " + results.size() + " configurations!");
                for (Configuration configuration : results) {
                    if (!configurations.containsKey(configuration.getK())) {
                        continue;
                    }
                    configuration.setV(configurations.get(configuration.getK()).getV());
                    configuration.setUpdateTime(DateTimeUtil.currentDate());
                    em.merge(configuration);
                }
                
                List<Configuration> filterate = new ArrayList<>(configurations.values());
                // removeAll relies on Configuration.equals to decide which parsed entries match
                // rows already loaded; the entries left over are persisted as new.
                filterate.removeAll(results);
                if (!filterate.isEmpty()) {
                    L.info("Persisting " + filterate.size() + " new configurations!");
                    for (Configuration configuration : filterate) {
                        em.persist(configuration);
                    }
                }
            }
            
            int total = configurations.size();
            // Under JPA's AUTO flush mode, the query in refresh sees this method's pending writes
            // through the same EntityManager.
            refresh();
            // total counts the parsed keys, not the rows that were inserted or changed.
            L.info(total + " configuration" + (total <= 1 ? "" : "s") + " imported successfully!");
        } catch (Exception exc) {
            L.error("An error occured while importing config!", exc);
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="Value Production">
    @Produces
    @Config
    public byte getByte(InjectionPoint ip, TenantIdHolder tid) {
        // A missing key reaches valueOf as null, and so do the other numeric producers, which then
        // throw instead of returning a value.
        return Byte.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public short getShort(InjectionPoint ip, TenantIdHolder tid) {
        return Short.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public int getInt(InjectionPoint ip, TenantIdHolder tid) {
        return Integer.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public long getLong(InjectionPoint ip, TenantIdHolder tid) {
        return Long.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public double getDouble(InjectionPoint ip, TenantIdHolder tid) {
        return Double.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public char getChar(InjectionPoint ip, TenantIdHolder tid) {
        String value = getString(ip, tid);
        return value.isEmpty() ? null : value.charAt(0);
    }
    
    @Produces
    @Config
    public boolean getBoolean(InjectionPoint ip, TenantIdHolder tid) {
        // Boolean.valueOf gives false for a missing key and for any text other than "true" in any
        // letter case.
        return Boolean.valueOf(getString(ip, tid));
    }
    
    @Produces
    @Config
    public File getFile(InjectionPoint ip, TenantIdHolder tid) {
        return new File(getString(ip, tid));
    }
    
    @Produces
    @Config
    public String getString(InjectionPoint ip, TenantIdHolder tid) {
        L.debug("Performing CDI config injection for: {}.{}", ip.getMember().getDeclaringClass(), ip.getMember().getName());
        // The key comes from the @Config value at the injection point, so each injection can ask
        // for a different key.
        String configkey = ip.getAnnotated().getAnnotation(Config.class).value();
        if (DataHelper.hasBlank(configkey)) {
            throw new RuntimeException("Configuration key not specified.");
        }
        // The tenant comes from the injected TenantIdHolder, so the same key can resolve to
        // different values per tenant.
        return get(String.class, configkey, tid.getTenantId());
    }
    
    public <T> T get(final Class<T> type, final String key) {
        return get(type, key, null);
    }
    
    public <T> T get(final Class<T> type, final String key, final String tenant) {
        if (key == null) {
            return null;
        }
        // The tenant's own entry wins; otherwise the DEFAULT_TENANT entry is used. For example, if
        // tenant "acme" has no "mail.host", the default tenant's value is returned.
        String value = cache.get(key, tenant, CONFIG_NAMESPACE, String.class);
        if (value == null) {
            L.debug("Config <{}> not in namespace <{}> found for tenant <{}>. Rolling back to the default tenant.", key, CONFIG_NAMESPACE, tenant);
            value = cache.get(key, "DEFAULT_TENANT", CONFIG_NAMESPACE, String.class);
        } else {
            L.debug("Injecting config: {} = {} for tenant {}", key, value, tenant);
        }
        
        // For Character, the first char is used, and a missing value or an empty string gives null.
        if (type == Character.class) {
            return value == null || value.isEmpty() ? null : (T) (Character) value.charAt(0);
        } else if (type.isEnum() || boxedPrimitives.contains(type)) {
            try {
                return (T) type.getMethod("valueOf", String.class).invoke(null, value);
            } catch (Exception ex) {
                L.error("Unable to inject enum/primitive type!", ex);
                return null;
            }
        }
        
        // Any other type receives the raw string through an unchecked cast.
        return (T) value;
    }
    
    public boolean isConfigPresent(final String key, final String tenant) {
        if (key == null) {
            return false;
        }
        // Checks only the given tenant, with no DEFAULT_TENANT fallback, so it can return false
        // for a key that get would still resolve.
        return cache.isPresent(key, tenant, CONFIG_NAMESPACE);
    }
    //</editor-fold>
}
