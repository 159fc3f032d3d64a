/*
 * A stateless bean for the role tests: each call must pass a session lookup and a role check, and
 * the admin call answers with the name of the principal found for the session.
 */
package com.quadatro.quickee.it;

import com.quadatro.quickee.security.Auth;
import com.quadatro.quickee.security.ContextHelper;
import com.quadatro.quickee.security.Role;
import com.quadatro.quickee.security.Stakeholders;

import java.security.Principal;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

/**
 * A caller's EJB: @Auth finds the user of the request's session, @Stakeholders checks the role.
 */
@Stateless
@Auth
@Stakeholders({Role.ADMIN})
public class AdminService {

    @Resource
    private SessionContext context;

    public String adminOnly() {
        return "admin work for " + ((Principal) context.getContextData().get(ContextHelper.PRINCIPAL)).getName();
    }

    // CallerIT expects an ADMIN session to get code 212 here, so this list replaces the class's
    // ADMIN for this method.
    @Stakeholders({Role.AGENT})
    public String agentOnly() {
        return "agent work";
    }
}
