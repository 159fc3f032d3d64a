/*
 * Interceptor for @Stakeholders that lets a call proceed only when the role stored in the bean's
 * EJB context data is one of the listed roles, otherwise logging and throwing
 * UnauthorizedUserException. A method-level annotation replaces, rather than adds to, the
 * class-level one.
 */
package com.quadatro.quickee.security;

import com.quadatro.quickee.exception.identity.UnauthorizedUserException;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Priority;
import javax.enterprise.context.Dependent;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stakeholders
@Interceptor
@Dependent
@Priority(Interceptor.Priority.APPLICATION + 1000)
public class StakeholdersChecker implements Serializable {

    private static final Logger L = LoggerFactory.getLogger(StakeholdersChecker.class);

    @AroundInvoke
    public Object verify(InvocationContext ic) throws Exception {
        Stakeholders annotation = ic.getMethod().getAnnotation(Stakeholders.class);
        if (annotation == null) {
            annotation = ic.getMethod().getDeclaringClass().getAnnotation(Stakeholders.class);
        }
        Role[] roles = annotation.value();
        Map<String, Object> ctx = ContextHelper.getEjbContext(ic).getContextData();
        for (Role role : roles) {
            // Compared with ==, so the context data must hold the Role constant itself; a role
            // name stored as a String never matches.
            if (ctx.get(ContextHelper.USER_ROLE) == role) {
                return ic.proceed();
            }
        }
        L.warn(String.format("Unauthorized %s %d attempted to invoke %s.%s",
                ctx.get(ContextHelper.USER_ROLE),
                ctx.get(ContextHelper.USER_ID),
                ic.getMethod().getDeclaringClass().getSimpleName(),
                ic.getMethod().getName()));
        // An empty role list always ends here.
        throw new UnauthorizedUserException("Unauthorized.");
    }

}
