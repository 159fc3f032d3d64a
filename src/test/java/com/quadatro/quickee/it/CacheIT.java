/*
 * Runs inside the deployed server against the injected cache. One test covers reads scoped by key,
 * tenant and namespace, expiry dates and null values. The other checks that each clear call
 * removes exactly the scope it names and leaves the rest.
 */
package com.quadatro.quickee.it;

import static com.quadatro.quickee.it.Deployments.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatro.quickee.cache.Cache;

import java.util.Date;

import javax.inject.Inject;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Infinispan cache of the deployed war, through the Cache type.
 */
@RunWith(Arquillian.class)
public class CacheIT {

    @Deployment
    public static WebArchive deployment() {
        return Deployments.quickee();
    }

    @Inject
    private Cache cache;

    @Test
    public void putGetRemoveAndExpiry() {
        cache.put("k", "v", "t", "ns");
        assertEquals("v", cache.get("k", "t", "ns", String.class));
        // The same key and namespace under another tenant finds nothing, so the tenant is part of
        // an entry's identity.
        assertNull(cache.get("k", "other", "ns"));
        cache.remove("k", "t", "ns");
        assertFalse(cache.isPresent("k", "t", "ns"));

        cache.put("future", 1, "t", new Date(System.currentTimeMillis() + 60_000));
        assertEquals(Integer.valueOf(1), cache.get("future", "t", Integer.class));
        // An expiry a minute in the past leaves the entry absent right after the put, while one a
        // minute ahead keeps it readable.
        cache.put("past", 1, "t", new Date(System.currentTimeMillis() - 60_000));
        assertFalse(cache.isPresent("past", "t"));
        // A null value still counts as present, so isPresent, not a null from get, tells a stored
        // null from a missing key.
        cache.put("plain", null);
        assertTrue(cache.isPresent("plain"));
        assertNull(cache.get("plain"));
    }

    @Test
    public void clearsRemoveWhatTheyNameOnly() throws Exception {
        cache.put("a", 1, "t", "ns1");
        cache.put("b", 2, "t", "ns2");
        cache.put("c", 3, "u", "ns1");
        cache.put("d", 4, "u", "ns3");

        // Trace: only a (t, ns1) goes. c shares ns1 but sits under tenant u, and b shares tenant t
        // but not the namespace.
        cache.clearNamespace("t", "ns1");
        assertFalse(cache.isPresent("a", "t", "ns1"));
        assertTrue(cache.isPresent("b", "t", "ns2"));
        assertTrue(cache.isPresent("c", "u", "ns1"));

        // This takes ns1 from every tenant, so c goes now.
        cache.clearAllInstancesOfNamespace("ns1");
        assertFalse(cache.isPresent("c", "u", "ns1"));
        assertTrue(cache.isPresent("b", "t", "ns2"));

        cache.clearTenant("t");
        assertFalse(cache.isPresent("b", "t", "ns2"));
        assertTrue(cache.isPresent("d", "u", "ns3"));

        // Polled rather than asserted at once, so the wipe may finish after clearAll returns.
        cache.clearAll();
        await(() -> !cache.isPresent("d", "u", "ns3"));
    }
}
