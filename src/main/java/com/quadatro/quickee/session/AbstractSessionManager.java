/*
 * Creates, looks up and ends login sessions kept in the injected Cache under "DEFAULT_TENANT".
 * Each session id maps to a (userId, role) pair in the SESSION namespace. Each user id, as a
 * string, maps to a list of that user's session ids in INVERSE_SESSION, so cache and
 * invalidateSession must update both. Every lookup through getUser re-puts the session, renewing
 * its lifespan.
 */
package com.quadatro.quickee.session;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.core.ImmutablePair;
import com.quadatro.quickee.core.Pair;
import com.quadatro.quickee.crypto.Crypto;
import com.quadatro.quickee.security.Role;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractSessionManager {

    private static final Random SECURE_RANDOM_GEN = new SecureRandom();
    private static final String SALT = "SESSION_SALT_PLACEHOLDER";
    protected static final String SESSION_NAMESPACE = "SESSION";
    protected static final String INVERSE_SESSION_NAMESPACE = "INVERSE_SESSION";
    /**
     * The lifespan passed on the writes in cache and touchSession. It starts at 0 and no code here
     * changes it.
     */
    private Long SESSION_LIFESPAN = 0L;

    @Inject
    protected Cache cache;

    public String generateNewSession(Long userId, Role role) {
        String sessionId = generate(userId, role);
        ImmutablePair<Long, Role> user = Pair.newImmutablePairOf(userId, role);
        cache(sessionId, user);
        return sessionId;
    }

    /**
     * The id is Crypto.digestPassword over a random long joined with SALT, the user id and the
     * role, e.g. random + SALT + "42" + SALT + role. The random part means two sessions for the
     * same user still differ.
     */
    private String generate(Long userId, Role role) {
        String seed = SECURE_RANDOM_GEN.nextLong() + SALT + userId + SALT + role;
        return Crypto.digestPassword(seed);
    }

    protected void cache(String sessionId, Pair<Long, Role> user) {
        cache.put(sessionId, user, "DEFAULT_TENANT", SESSION_NAMESPACE, SESSION_LIFESPAN.longValue());
        // Raw cast: the inverse entry is taken to hold a List of session id strings, and a missing
        // entry starts a new list.
        List<String> userSessions = (List) cache.get(user.getKey().toString(), "DEFAULT_TENANT", INVERSE_SESSION_NAMESPACE);
        if (userSessions == null) {
            userSessions = new ArrayList<>();
        }
        userSessions.add(sessionId);
        cache.put(user.getKey().toString(), userSessions, "DEFAULT_TENANT", INVERSE_SESSION_NAMESPACE, SESSION_LIFESPAN.longValue());
    }

    /**
     * Removes the forward entry first, then drops the id from the user's list. For example, user
     * 42 with [a, b] invalidating a leaves [b] under "42", while an emptied list is removed
     * outright.
     */
    public void invalidateSession(String sessionId) {
        Pair<Long, Role> user = (Pair) cache.get(sessionId, "DEFAULT_TENANT", SESSION_NAMESPACE);
        cache.remove(sessionId, "DEFAULT_TENANT", SESSION_NAMESPACE);

        if (user == null || user.getKey() == null) {
            return;
        }

        List<String> userSessions = (List) cache.get(user.getKey().toString(), "DEFAULT_TENANT", INVERSE_SESSION_NAMESPACE);
        if (userSessions == null) {
            return;
        }

        for (int i = 0; i < userSessions.size(); i++) {
            if (userSessions.get(i).equals(sessionId)) {
                userSessions.remove(i);
            }
        }

        if (userSessions.isEmpty()) {
            cache.remove(user.getKey().toString(), "DEFAULT_TENANT", INVERSE_SESSION_NAMESPACE);
        } else {
            cache.put(user.getKey().toString(), userSessions, "DEFAULT_TENANT", INVERSE_SESSION_NAMESPACE);
        }
    }

    /**
     * Goes through getUser, so checking login also renews the session.
     */
    public boolean isLoggedIn(String sessionId) {
        return getUser(sessionId) != null;
    }

    public Pair<Long, Role> getUser(HttpServletRequest request) {
        return getUser((String) request.getAttribute("sessionId"));
    }

    public Pair<Long, Role> getUser(String sessionId) {
        return touchSession(sessionId);
    }

    // Looks up the session and renews its lifespan in the cache.
    private Pair<Long, Role> touchSession(String sessionId) {
        Pair<Long, Role> session = cache.get(sessionId, "DEFAULT_TENANT", SESSION_NAMESPACE, Pair.class);
        if (session != null) {
            cache.put(sessionId, session, "DEFAULT_TENANT", SESSION_NAMESPACE, SESSION_LIFESPAN.longValue());
        }
        return session;
    }

}
