/*
 * Interceptor for @WhitelistedClientsOnly that finds the HTTP request behind the intercepted call
 * and lets the call proceed only if IdentityManager accepts that request for the current app ID
 * from TenantIdHolder, otherwise throwing AuthException.
 */
package com.quadatro.quickee.security.endpointsecurity;

import com.quadatro.quickee.configuration.TenantIdHolder;
import com.quadatro.quickee.exception.identity.AuthException;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.annotation.Priority;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WhitelistedClientsOnly
@Interceptor
@Dependent
@Priority(Interceptor.Priority.APPLICATION + 1000)
public class WhitelistedClientChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger L = LoggerFactory.getLogger(WhitelistedClientChecker.class);

    @Inject
    private TenantIdHolder tidHolder;
    @Inject
    private IdentityManager identityManager;

    @AroundInvoke
    public Object auth(InvocationContext ic) throws Exception {
        HttpServletRequest request = null;
        // Takes the first declared field, in getDeclaredFields order, whose type is exactly
        // WebServiceContext or HttpServletRequest; for a JAX-WS context the servlet request is
        // read from its message context, and a field declared with any other type, even a subtype,
        // is skipped. Only the method's declaring class is scanned.
        for (Field f : ic.getMethod().getDeclaringClass().getDeclaredFields()) {
            if (f.getType() == WebServiceContext.class) {
                f.setAccessible(true);
                WebServiceContext wsContext = (WebServiceContext) f.get(ic.getTarget());
                request = (HttpServletRequest) wsContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
                break;
            } else if (f.getType() == HttpServletRequest.class) {
                f.setAccessible(true);
                request = (HttpServletRequest) f.get(ic.getTarget());
                break;
            }
        }
        if (identityManager.auth(request, tidHolder.getAppId())) {
            return ic.proceed();
        }
        throw new AuthException("Unauthorized web service access.");
    }

}
