package com.quadatro.quickee.it;

import com.quadatro.quickee.security.ContextHelper;
import com.quadatro.quickee.security.Role;
import com.quadatro.quickee.security.Stakeholders;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

/**
 * A caller's EJB whose own interceptor puts the user's role into the context data.
 */
@Stateless
@Stakeholders({Role.ADMIN})
@Interceptors(AdminService.RoleInterceptor.class)
public class AdminService {

    /** The role of the calling user, as the caller's login would know it. */
    public static volatile Role currentRole;

    public static class RoleInterceptor {
        @AroundInvoke
        public Object putRole(InvocationContext ic) throws Exception {
            ic.getContextData().put(ContextHelper.USER_ROLE, currentRole);
            return ic.proceed();
        }
    }

    @Resource
    private SessionContext context;

    public String adminOnly() {
        return "admin work";
    }

    @Stakeholders({Role.AGENT})
    public String agentOnly() {
        return "agent work";
    }
}
