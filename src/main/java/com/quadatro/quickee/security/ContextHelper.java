/*
 * Holds the key names used in an EJB context's data map and a reflective lookup of a bean's
 * EJBContext field; StakeholdersChecker reads the role and user id under these keys from the
 * context this lookup returns.
 */
package com.quadatro.quickee.security;

import java.lang.reflect.Field;

import javax.ejb.EJBContext;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class for extracting some stuff from a given ejb context.
 *
 */
public class ContextHelper {

    public static final String ACTION = "action";
    public static final String USER_ID = "userId";
    public static final String USER_ROLE = "userRole";
    public static final String REQUEST = "request";
    public static final String SESSION_ID = "sessionId";
    public static final String PRINCIPAL = "principal";

    private ContextHelper() {

    }

    private static final Logger L = LoggerFactory.getLogger(ContextHelper.class);

    /**
     * Scans only fields declared on the intercepted method's own class, not its superclasses, and
     * returns the first whose type is EJBContext or a subtype, read from the target; failures are
     * logged, the scan continues, and null means none was readable.
     */
    public static final EJBContext getEjbContext(InvocationContext ic) {
        for (Field f : ic.getMethod().getDeclaringClass().getDeclaredFields()) {
            if (EJBContext.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    return (EJBContext) f.get(ic.getTarget());
                } catch (IllegalArgumentException ex) {
                    L.error("Error accessing EJBContext field!", ex);
                } catch (IllegalAccessException ex) {
                    L.error("Error accessing EJBContext field. Permission denied!", ex);
                }
            }
        }
        return null;
    }

}
