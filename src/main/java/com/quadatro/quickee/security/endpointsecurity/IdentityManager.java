/*
 * Decides whether a caller identified by an app ID may reach an endpoint, using RequesterIdentity
 * records cached per app ID under a fixed tenant and namespace. The first instance to initialize
 * loads every record into the cache; a lookup that misses the cache falls back to a single-record
 * database query and caches the hit. auth checks the request origin against the allowed IP set,
 * then the endpoint against the allowed prefixes. A ConfigUpdateEvent clears the whole namespace,
 * after which records are refilled one app ID at a time on demand.
 */
package com.quadatro.quickee.security.endpointsecurity;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.configuration.ConfigUpdateEvent;
import com.quadatro.quickee.core.Joiner;
import com.quadatro.quickee.model.RequesterIdentity;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used by the WhitelistedClientChecker to allow or deny
 * incoming requests.
 *
 */
@Stateless
public class IdentityManager {

    private static final Logger L = LoggerFactory.getLogger(IdentityManager.class);
    private static final String REQUESTER_IDENTITY_NAMESPACE = "REQUESTER_IDENTITY";
    /**
     * Static, so the full load runs once per class loader rather than once per pooled bean; it
     * stays false after a failed load so the next new instance retries.
     */
    private static Boolean initialized = false;

    @PersistenceContext
    private EntityManager em;
    @Inject
    private Cache cache;

    @PostConstruct
    private void init() {
        synchronized (initialized) {
            if (!initialized) {
                try {
                    Query query = em.createNamedQuery("RequesterIdentity.findAll");
                    List<RequesterIdentity> resultList = query.getResultList();
                    for (RequesterIdentity ri : resultList) {
                        cache.put(ri.getAppId(), ri, "DEFAULT_TENANT", REQUESTER_IDENTITY_NAMESPACE);
                    }
                    initialized = true;
                } catch (Exception exc) {
                    L.error("Unable to load requester identity permissions!", exc);
                }
            }
        }
    }

    /**
     * Endpoint is servlet path plus path info, e.g. "/ws" and "/orders" give "/ws/orders", and a
     * null path info leaves just "/ws"; the origin is the remote address.
     */
    public RequestContext buildRequestContext(HttpServletRequest request,
            String appId) {
        String path = request.getPathInfo();
        return new RequestContext(appId, request.getRemoteAddr(),
                request.getServletPath() + (path == null ? "" : path));
    }

    public boolean auth(RequestContext requestContext) {
        RequesterIdentity ri = cache.get(requestContext.getAppId(),
                "DEFAULT_TENANT", REQUESTER_IDENTITY_NAMESPACE,
                RequesterIdentity.class);
        if (ri == null) {
            // Check DB...
            ri = readFromDb(requestContext.getAppId());
        }
        if (ri != null) {
            // 1. UserContext can come from proper origin.
            Set<String> allowedIPs = ri.getAllowedIpAddresses();
            if (!allowedIPs.contains(requestContext.getOrigin())
                    && !allowedIPs.contains("999.999.999.999")) {
                String ipAddresses = Joiner.on(",").join(allowedIPs);
                L.error("RequesterIdentity found, but request did not come "
                        + "from a valid origin. Origin = "
                        + requestContext.getOrigin()
                        + ", Allowed IpAddresses = [" + ipAddresses + "]");
                return false;
            }
            // 2. UserContext can access the requested resource/endpoint.
            for (String endpoint : ri.getAllowedEndpoints()) {
                if (matchesEndpoint(requestContext.getEndpoint(), endpoint)) {
                    return true;
                }
            }
            String endpoints = Joiner.on(",").join(ri.getAllowedEndpoints());
            L.error("RequesterIdentity found, Request origin valid, but requested "
                    + "does not have permissions to access the specified "
                    + "endpoint. Endpoint = " + requestContext.getEndpoint()
                    + ", Allowed endpoints = [" + endpoints + "]");
            return false;
        }
        L.error("RequesterIdentity not found! AppId = "
                + requestContext.getAppId());
        return false;
    }

    public boolean auth(HttpServletRequest request, String appId) {
        return auth(buildRequestContext(request, appId));
    }

    /**
     * Prefix match on path boundaries: allowed "/api/users" matches "/api/users" and
     * "/api/users/5" (the character at index 10 is '/'), but not "/api/usersX"; an allowed value
     * ending in "/" matches anything under it.
     */
    private static boolean matchesEndpoint(String requested, String allowed) {
        if (requested == null || allowed == null || !requested.startsWith(allowed)) {
            return false;
        }
        return requested.length() == allowed.length()
                || allowed.endsWith("/")
                || requested.charAt(allowed.length()) == '/';
    }

    /**
     * Returns null both when no row exists and on any other query failure, including several rows
     * sharing the app ID, so auth treats all of these as an unknown app ID.
     */
    private RequesterIdentity readFromDb(String appId) {
        RequesterIdentity result = null;
        try {
            Query query = em.createNamedQuery("RequesterIdentity.findByAppId");
            query.setParameter("appId", appId);
            RequesterIdentity ri = (RequesterIdentity) query.getSingleResult();
            cache(ri);
            result = ri;
        } catch (NoResultException nre) {
            L.warn("No requester identity found for appId " + appId + " in DB.");
        } catch (Exception exc) {
            L.warn("Unable to load access permission rules for specified appId. AppId = "
                    + appId, exc);
        }
        return result;
    }

    private void cache(RequesterIdentity ri) {
        if (ri != null) {
            cache.put(ri.getAppId(), ri, "DEFAULT_TENANT", REQUESTER_IDENTITY_NAMESPACE);
        }
    }

    /**
     * Drops one app ID so the next auth call for it reloads from the database.
     */
    public void removeFromCache(String appId) {
        cache.remove(appId, "DEFAULT_TENANT", REQUESTER_IDENTITY_NAMESPACE);
    }

    /**
     * Every cached identity is dropped, so each app ID's next auth call goes to the database.
     */
    public void purgeIdentityCache(@Observes ConfigUpdateEvent event) {
        cache.clearNamespace("DEFAULT_TENANT", REQUESTER_IDENTITY_NAMESPACE);
    }

}
