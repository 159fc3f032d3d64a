/*
 * Checks that the current servlet request carries a session id attribute, then asks the session
 * manager for the user behind it. It stores the user id, role, session id and a QuickeePrincipal
 * in the EJB context data before proceeding. Either failure throws AuthException, and the method
 * never runs.
 */
package com.quadatro.quickee.security;

import com.quadatro.quickee.core.Pair;
import com.quadatro.quickee.exception.identity.AuthException;
import com.quadatro.quickee.session.AbstractSessionManager;
import com.quadatro.quickee.session.QuickeeContext;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Priority;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the user of the request's session through the caller's AbstractSessionManager subclass
 * and puts who it is into the EJB context data, where StakeholdersChecker reads the role. Runs
 * before the other interceptors.
 */
@Auth
@Interceptor
@Dependent
@Priority(Interceptor.Priority.APPLICATION + 900)
public class Authenticator implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private QuickeeContext context;
    @Inject
    private Instance<AbstractSessionManager> sessionManager;

    @AroundInvoke
    public Object auth(InvocationContext ic) throws Exception {
        HttpServletRequest request = context.getHttpRequest();
        // The session id attribute must already be on the request; this interceptor only reads it.
        if (request == null || request.getAttribute(ContextHelper.SESSION_ID) == null) {
            throw new AuthException("No session.");
        }
        // Instance.get() resolves the AbstractSessionManager subclass on each call, and CDI throws
        // if no bean or more than one bean matches.
        Pair<Long, Role> user = sessionManager.get().getUser(request);
        if (user == null) {
            throw new AuthException("Unknown session.");
        }
        Map<String, Object> ctx = ContextHelper.getEjbContext(ic).getContextData();
        ctx.put(ContextHelper.USER_ID, user.getKey());
        ctx.put(ContextHelper.USER_ROLE, user.getValue());
        // The session id is copied from the request attribute, not from the session manager.
        ctx.put(ContextHelper.SESSION_ID, request.getAttribute(ContextHelper.SESSION_ID));
        ctx.put(ContextHelper.PRINCIPAL, new QuickeePrincipal(user.getKey()));
        return ic.proceed();
    }

}
