/*
 * Exercises the deployed war over HTTP through the Deployments upload and get helpers, and from
 * inside the container through injected beans. The tests cover the health check, per-tenant config
 * import with fallback to the default tenant, the refresh triggers, @Config injection and
 * response-code import. Each imported change is read back through await, because the upload's
 * answer alone does not show that the change has taken effect.
 */
package com.quadatro.quickee.it;

import static com.quadatro.quickee.it.Deployments.await;
import static com.quadatro.quickee.it.Deployments.get;
import static com.quadatro.quickee.it.Deployments.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.configuration.Config;
import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.response.ResponseCodes;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.net.URL;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Health, config and response codes through the deployed war, as a user reaches them over HTTP.
 */
@RunWith(Arquillian.class)
public class HostIT {

    /** A caller's bean that takes config values by injection. */
    public static class ConfigUser {
        /**
         * These fields are read when a ConfigUser is created; the int and boolean fields show that
         * stored text is converted to the field's type.
         */
        @Inject
        @Config("it.text")
        String text;
        @Inject
        @Config("it.number")
        int number;
        @Inject
        @Config("it.flag")
        boolean flag;
    }

    @Deployment
    public static WebArchive deployment() {
        // ConfigUser and Store are added to the war so the container can inject them into this
        // test.
        return Deployments.quickee(ConfigUser.class, Store.class);
    }

    @ArquillianResource
    private URL base;
    @Inject
    private ConfigManager configManager;
    @Inject
    private ResponseCodes responseCodes;
    @Inject
    private Cache cache;
    @Inject
    private DateAdapter dateAdapter;
    /**
     * With no scope annotation ConfigUser is dependent, so each get() builds a new one whose
     * fields reflect the config at that moment, after the import; a plain injected field would be
     * filled before the test body runs.
     */
    @Inject
    private Instance<ConfigUser> configUser;
    @Inject
    private Store store;

    /**
     * A null tenant reads the default tenant.
     */
    private String config(String key, String tenant) {
        return configManager.get(String.class, key, tenant);
    }

    @Test
    public void healthCheckAnswersYes() throws Exception {
        assertEquals("Yes", get(new URL(base, "api/healthcheck")));
    }

    @Test
    public void configImportReplacesUpdatesAndFallsBackToDefaultTenant() throws Exception {
        URL t1 = new URL(base, "Impex/ImportConfig?tenant=it1");
        assertEquals("Thanks!", upload("POST", t1, "a=1\nb=2"));
        await(() -> "1".equals(config("a", "it1")));
        upload("PUT", new URL(base, "Impex/ImportConfig"), "it.shared=everyone");
        await(() -> "everyone".equals(config("it.shared", "it1")));

        // Mixes a line without '=', an empty value and a value that itself holds '=', which must
        // survive whole; c, the last line, is awaited so the earlier lines have been applied.
        upload("PUT", t1, "a=3\nbroken\nempty=\nurl=http://x?y=z\nc=4");
        await(() -> "4".equals(config("c", "it1")));
        assertEquals("3", config("a", "it1"));
        assertEquals("2", config("b", "it1"));
        assertEquals("http://x?y=z", config("url", "it1"));
        assertNull(configManager.get(Character.class, "no.such.key", "it1"));

        // POST replaces the tenant's whole set, so a disappears and one Configuration row remains
        // for it1, while the PUT above only updated keys.
        upload("POST", t1, "d=5");
        await(() -> "5".equals(config("d", "it1")));
        assertNull(config("a", "it1"));
        assertEquals(1, ((Number) store.nativeValue("SELECT COUNT(*) FROM Configuration WHERE tenant = ?1", "it1")).intValue());
    }

    @Test
    public void refreshReloadsFromDatabaseAndReachesObservers() throws Exception {
        upload("PUT", new URL(base, "Impex/ImportConfig"), "quickee.date.format=dd.MM.yyyy");
        await(() -> "dd.MM.yyyy".equals(dateAdapter.getFormat()));
        // With CONFIG cleared, the value below can only come back through the refresh reloading
        // the database; the planted entry is expected to be removed by that refresh.
        cache.clearAllInstancesOfNamespace("CONFIG");
        cache.put("app", "identity", "DEFAULT_TENANT", "REQUESTER_IDENTITY");

        assertEquals("Thanks!", get(new URL(base, "Trigger/RefreshConfig")));
        await(() -> "dd.MM.yyyy".equals(config("quickee.date.format", null)));
        await(() -> !cache.isPresent("app", "DEFAULT_TENANT", "REQUESTER_IDENTITY"));
    }

    @Test
    public void configValuesAreInjected() throws Exception {
        upload("PUT", new URL(base, "Impex/ImportConfig"), "it.text=hello\nit.number=42\nit.flag=true");
        await(() -> "true".equals(config("it.flag", null)));
        ConfigUser user = configUser.get();
        assertEquals("hello", user.text);
        assertEquals(42, user.number);
        assertTrue(user.flag);
    }

    @Test
    public void responseCodesImportUpdateAndRefresh() throws Exception {
        URL codes = new URL(base, "Impex/ImportResponseCodes");
        assertEquals("Thanks!", upload("POST", codes, "0=Success\n903=Internal error"));
        await(() -> "Internal error".equals(responseCodes.message(903)));

        // The line bad is skipped, 903 is updated, 904 is added and 0 is kept.
        upload("PUT", codes, "903=Broken\nbad\n904=New");
        await(() -> "New".equals(responseCodes.message(904)));
        assertEquals("Broken", responseCodes.status(903).getDescription());
        assertEquals("Success", responseCodes.message(0));

        // After the cache is cleared, Broken can only be read again if the PUT was stored in the
        // database.
        cache.clearAllInstancesOfNamespace("RESPONSE_CODES_NAMESPACE");
        assertEquals("Thanks!", get(new URL(base, "Trigger/RefreshResponseCodes")));
        await(() -> "Broken".equals(responseCodes.message(903)));
        assertFalse(responseCodes.message(0, "DEFAULT_TENANT").isEmpty());
    }
}
