/*
 * Deploys a caller's own filter, resources, bean, session manager and HTTP client into the war and
 * drives them over HTTP or by injection. The tests check whitelisting, replay refusal, session and
 * role checks, the exception-to-code mapping, the CSV and octet-stream writers, date parameters,
 * the request context, sessions and the pooled client. Most answers are read as JSON and matched
 * on a code fragment built by code(). Some tests change configuration through the Impex import
 * endpoint and then poll with await, since the new values take effect in the background.
 */
package com.quadatro.quickee.it;

import static com.quadatro.quickee.it.Deployments.await;
import static com.quadatro.quickee.it.Deployments.get;
import static com.quadatro.quickee.it.Deployments.send;
import static com.quadatro.quickee.it.Deployments.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.TenantIdHolder;
import com.quadatro.quickee.core.Pair;
import com.quadatro.quickee.exception.identity.AccountDoesNotExistException;
import com.quadatro.quickee.exception.identity.AuthException;
import com.quadatro.quickee.model.RequesterIdentity;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.rest.AbstractHttpClient;
import com.quadatro.quickee.security.MitigateReplay;
import com.quadatro.quickee.security.Role;
import com.quadatro.quickee.security.endpointsecurity.WhitelistedClientsOnly;
import com.quadatro.quickee.session.AbstractSessionManager;
import com.quadatro.quickee.session.QuickeeContext;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.EJBException;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.persistence.EntityExistsException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The parts that serve a caller's beans and resources, through a caller's classes in the war.
 */
@RunWith(Arquillian.class)
public class CallerIT {

    /** The caller's filter that tells the library which app is asking. */
    @Provider
    public static class AppIdFilter implements ContainerRequestFilter {
        @Inject
        TenantIdHolder tenantIdHolder;

        @Override
        public void filter(ContainerRequestContext requestContext) {
            // The X-App-Id header names the app; whitelisted() sends it so the check can find the
            // RequesterIdentity persisted under that id.
            tenantIdHolder.setAppId(requestContext.getHeaderString("X-App-Id"));
            // asUser sends its session id only as X-Session, so this property is what links a
            // request to a session; without the header the admin call gets 211.
            requestContext.setProperty("sessionId", requestContext.getHeaderString("X-Session"));
        }
    }

    /**
     * The check covers both methods: an app may reach only the endpoints, and only from the
     * addresses, stored in its RequesterIdentity.
     */
    @Path("w")
    @WhitelistedClientsOnly
    public static class WhitelistedResource {
        @Inject
        HttpServletRequest request;

        @GET
        @Path("open")
        public String open() {
            return "open";
        }

        @GET
        @Path("closed")
        public String closed() {
            return "closed";
        }
    }

    @Path("admin")
    public static class AdminResource {
        @Inject
        AdminService adminService;

        @GET
        @Path("{role}")
        public String work(@PathParam("role") String role) {
            // Any path value other than agent goes to adminOnly.
            return "agent".equals(role) ? adminService.agentOnly() : adminService.adminOnly();
        }
    }

    @Path("replay")
    public static class ReplayResource {
        /**
         * Marked on the method here and on the class below; the replay test runs the same checks
         * against both paths.
         */
        @POST
        @MitigateReplay
        public String submit(String body) {
            return "ran";
        }
    }

    @Path("replay-class")
    @MitigateReplay
    public static class ClassReplayResource {
        @POST
        public String submit(String body) {
            return "ran";
        }
    }

    /**
     * Root element so the octet-stream writer can marshal it; the output test expects the result
     * to end in a note element.
     */
    @XmlRootElement
    public static class Note {
        public String text;
    }

    /**
     * No getters: the CSV test expects the header name,count from these fields in order, and each
     * number written as ="3".
     */
    public static class Row {
        String name;
        int count;

        Row(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    @Path("out")
    public static class OutputResource {
        @Inject
        QuickeeContext context;

        @GET
        @Path("fail/{kind}")
        public String fail(@PathParam("kind") String kind) throws Exception {
            // Each kind throws one exception type so exceptionMappersAnswerWithCodes can check the
            // code mapped to it. Any unlisted kind, such as ejb, throws an EJBException around an
            // AuthException and is expected to answer like the AuthException, with 211.
            switch (kind) {
                case "io": throw new IOException("disk");
                case "fnf": throw new FileNotFoundException("gone");
                case "persistence": throw new PersistenceException("db");
                case "noresult": throw new NoResultException("none");
                case "exists": throw new EntityExistsException("twice");
                case "security": throw new SecurityException("denied");
                case "validation": throw new ValidationException("invalid");
                case "quickee": throw new AccountDoesNotExistException("who");
                case "illegal": throw new IllegalArgumentException("bad");
                default: throw new EJBException(new AuthException("wrapped"));
            }
        }

        @GET
        @Path("csv")
        @Produces("text/csv")
        public BaseResponse<List<Row>> csv(@QueryParam("code") int code) {
            // With code 0 the writer prints the rows; with any other code the test expects only
            // "code - message", such as 903 followed by this message with its comma and non-ASCII
            // letters intact.
            BaseResponse<List<Row>> response = new BaseResponse<>(code, "Kaputt, Zoë");
            response.setEntity(Arrays.asList(new Row("Zoë Ångström", 3), new Row("Ann", 4)));
            return response;
        }

        @GET
        @Path("bin")
        @Produces(MediaType.APPLICATION_OCTET_STREAM)
        public BaseResponse<Note> bin(@QueryParam("text") String text) {
            BaseResponse<Note> response = new BaseResponse<>(0, "Grüße");
            // Without text the entity stays null and the output is just "0 - Grüße"; with text the
            // Note is marshalled as XML.
            if (text != null) {
                response.setEntity(new Note());
                response.getEntity().text = text;
            }
            return response;
        }

        @GET
        @Path("date")
        public String date(@QueryParam("d") Date date) {
            // The library turns the query value into a Date by the configured format; a value in
            // another format never reaches here and answers 903.
            return Long.toString(date.getTime());
        }

        @GET
        @Path("context")
        public String context() {
            // Answers the URI of the request the context holds, which the test expects to be the
            // current one.
            return context.getHttpRequest().getRequestURI();
        }
    }

    /**
     * Empty subclass that gives the test an injectable bean of the abstract manager.
     */
    public static class Sessions extends AbstractSessionManager {
    }

    public static class HealthClient extends AbstractHttpClient {
        Integer poolSize() {
            // Inherited field; after the import of http.connection.pool.size=4 it reads 4.
            return connectionPoolSize;
        }

        String health(URL url) {
            // Calls through the inherited client; the healthcheck answers Yes.
            return restClient.target(url.toString()).request().get(String.class);
        }
    }

    @Deployment
    public static WebArchive deployment() {
        // Every caller class must be listed here to reach the war; AdminService comes from its own
        // file.
        return Deployments.quickee(AppIdFilter.class, WhitelistedResource.class, ReplayResource.class,
                ClassReplayResource.class, Note.class, Row.class, OutputResource.class, Sessions.class,
                HealthClient.class, AdminService.class, AdminResource.class, Store.class);
    }

    @ArquillianResource
    private URL base;
    @Inject
    private Store store;
    @Inject
    private Sessions sessions;
    @Inject
    private DateAdapter dateAdapter;
    @Inject
    private Instance<HealthClient> healthClient;
    @Inject
    private ConfigManager configManager;
    @Inject
    private Cache cache;

    /**
     * Keeps the trailing comma so code(21) cannot match a body holding "code":211,.
     */
    private static String code(int code) {
        return "\"code\":" + code + ",";
    }

    /**
     * Asks for JSON so a refusal comes back as a body code() can match.
     */
    private String whitelisted(String endpoint, String appId) throws IOException {
        return get(new URL(base, "api/w/" + endpoint), "X-App-Id", appId, "Accept", "application/json");
    }

    /**
     * Persists an app that may call one endpoint from one address.
     */
    private void identity(String appId, String ip, String endpoint) {
        RequesterIdentity identity = new RequesterIdentity();
        identity.setAppId(appId);
        identity.getAllowedIpAddresses().add(ip);
        identity.getAllowedEndpoints().add(endpoint);
        store.persist(identity);
    }

    @Test
    public void whitelistedClientsOnlyChecksAppOriginAndEndpoint() throws Exception {
        // Random ids keep identities from earlier runs, which stay in the database, from mixing
        // in.
        String near = "near-" + UUID.randomUUID();
        String far = "far-" + UUID.randomUUID();
        identity(near, "127.0.0.1", "/api/w/open");
        identity(far, "192.0.2.1", "/api/w/open");

        // near passes only for its own endpoint. far is refused on the open endpoint because its
        // allowed address is not the one requests come from, and an unknown app is refused too.
        assertEquals("open", whitelisted("open", near));
        assertTrue(whitelisted("closed", near).contains(code(211)));
        assertTrue(whitelisted("open", far).contains(code(211)));
        assertTrue(whitelisted("open", "unknown").contains(code(211)));

        // Edits the stored endpoint directly in the collection table, so the whitelist the library
        // already loaded is now out of date.
        store.nativeUpdate("UPDATE RequesterIdentity_allowedEndpoints SET allowedEndpoints = '/api/w/closed'"
                + " WHERE RequesterIdentity_appId = ?1", near);
        // The old whitelist still serves until Trigger/RefreshConfig is called; after that the
        // test polls until closed is let through.
        assertEquals("open", whitelisted("open", near));
        get(new URL(base, "Trigger/RefreshConfig"));
        await(() -> {
            try {
                return "closed".equals(whitelisted("closed", near));
            } catch (IOException ex) {
                return false;
            }
        });
    }

    @Test
    public void mitigateReplayRefusesReusedRequestIds() throws Exception {
        // Both paths: the annotation on the method and on the class.
        for (String path : Arrays.asList("api/replay", "api/replay-class")) {
            // The request id is read from the requestId element of the body, so each path gets a
            // fresh one.
            String request = "<request><requestId>" + UUID.randomUUID() + "</requestId></request>";
            assertEquals("ran", send("POST", new URL(base, path), "text/plain", request));
            String again = send("POST", new URL(base, path), "text/plain", request);
            // A second POST with the same id, and a body with no id, both answer 102 instead of
            // ran.
            assertTrue(again, again.contains(code(102)) && again.contains("Request ID already used."));
            assertTrue(send("POST", new URL(base, path), "text/plain", "no id").contains(code(102)));
        }
    }

    private String asUser(String role, String sessionId) throws IOException {
        return get(new URL(base, "api/admin/" + role), "X-Session", sessionId, "Accept", "application/json");
    }

    @Test
    public void authFindsTheSessionUserAndStakeholdersLetOnlyListedRolesThrough() throws Exception {
        // The session of user 7 as ADMIN; the principal's name is the user id as text, hence admin
        // work for 7.
        String admin = sessions.generateNewSession(7L, Role.ADMIN);
        assertEquals("admin work for 7", asUser("admin", admin));
        // Trace: ADMIN on the AGENT-only method gives 212, and a USER session on the admin method
        // gives 212. No X-Session or an unknown id gives 211, and so does an invalidated session.
        assertTrue(asUser("agent", admin).contains(code(212)));
        assertTrue(asUser("admin", sessions.generateNewSession(8L, Role.USER)).contains(code(212)));
        assertTrue(get(new URL(base, "api/admin/admin"), "Accept", "application/json").contains(code(211)));
        assertTrue(asUser("admin", "unknown").contains(code(211)));
        sessions.invalidateSession(admin);
        assertTrue(asUser("admin", admin).contains(code(211)));
    }

    @Test
    public void exceptionMappersAnswerWithCodes() throws Exception {
        // Insertion order keeps the requests in the listed order; validation and illegal share
        // 102, and ejb falls to the default case.
        Map<String, Integer> codes = new LinkedHashMap<>();
        codes.put("io", 316);
        codes.put("fnf", 315);
        codes.put("persistence", 906);
        codes.put("noresult", 310);
        codes.put("exists", 313);
        codes.put("security", 903);
        codes.put("validation", 102);
        codes.put("quickee", 200);
        codes.put("illegal", 102);
        codes.put("ejb", 211);
        for (Map.Entry<String, Integer> entry : codes.entrySet()) {
            String body = get(new URL(base, "api/out/fail/" + entry.getKey()), "Accept", "application/json");
            assertTrue(entry.getKey() + ": " + body, body.contains(code(entry.getValue())));
        }
    }

    @Test
    public void csvAndOctetStreamOutputArriveWhole() throws Exception {
        // The header comes from the field names, lines are split by \n, there is no trailing
        // newline since read() trims, and the ints appear as ="3".
        assertEquals("name,count\nZoë Ångström,=\"3\"\nAnn,=\"4\"",
                get(new URL(base, "api/out/csv?code=0"), "Accept", "text/csv"));
        assertEquals("903 - Kaputt, Zoë", get(new URL(base, "api/out/csv?code=903"), "Accept", "text/csv"));
        assertEquals("0 - Grüße", get(new URL(base, "api/out/bin"), "Accept", "application/octet-stream"));
        // The query is the percent-encoded UTF-8 form of the text the next line expects back.
        String xml = get(new URL(base, "api/out/bin?text=Gr%C3%BC%C3%9Fe%20aus%20K%C3%B6ln"), "Accept", "application/octet-stream");
        assertTrue(xml, xml.endsWith("<text>Grüße aus Köln</text>\n</note>"));
    }

    @Test
    public void dateParametersUseTheConfiguredFormat() throws Exception {
        // The import changes the date format; the adapter picks it up in the background, hence the
        // poll.
        upload("PUT", new URL(base, "Impex/ImportConfig"), "quickee.date.format=yyyy-MM-dd");
        await(() -> "yyyy-MM-dd".equals(dateAdapter.getFormat()));
        // The leap day in the new format parses; the same day written with dots fails that format
        // and answers 903.
        String millis = Long.toString(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29").getTime());
        assertEquals(millis, get(new URL(base, "api/out/date?d=2024-02-29")));
        assertTrue(get(new URL(base, "api/out/date?d=29.02.2024"), "Accept", "application/json").contains(code(903)));
    }

    @Test
    public void contextFilterHandsTheRequestToQuickeeContext() throws Exception {
        // The resource can read the URI only if the context filter handed it the request.
        assertTrue(get(new URL(base, "api/out/context")).endsWith("/quickee/api/out/context"));
    }

    @Test
    public void sessionsAreCreatedFoundAndInvalidated() {
        String sessionId = sessions.generateNewSession(7L, Role.USER);
        // The pair's key is the user id and its value the role.
        Pair<Long, Role> user = sessions.getUser(sessionId);
        assertEquals(Long.valueOf(7L), user.getKey());
        assertEquals(Role.USER, user.getValue());
        assertTrue(sessions.isLoggedIn(sessionId));
        sessions.invalidateSession(sessionId);
        assertFalse(sessions.isLoggedIn(sessionId));
        assertFalse(sessions.isLoggedIn("no such session"));
        // Checks that invalidation still ends the session when the cache entry under user id 9 in
        // namespace INVERSE_SESSION of DEFAULT_TENANT is already gone.
        String evicted = sessions.generateNewSession(9L, Role.USER);
        cache.remove("9", "DEFAULT_TENANT", "INVERSE_SESSION");
        sessions.invalidateSession(evicted);
        assertFalse(sessions.isLoggedIn(evicted));
    }

    @Test
    public void httpClientSubclassGetsAPooledClient() throws Exception {
        // The pool size goes in first, and the client instance is obtained only after the value is
        // visible, so it is built with 4.
        upload("PUT", new URL(base, "Impex/ImportConfig"), "http.connection.pool.size=4");
        await(() -> "4".equals(configManager.get(String.class, "http.connection.pool.size")));
        HealthClient client = healthClient.get();
        assertEquals(Integer.valueOf(4), client.poolSize());
        assertEquals("Yes", client.health(new URL(base, "api/healthcheck")));
    }
}
