/*
 * Interceptor for @MitigateReplay that rejects a call whose request ID has been seen before: it
 * pulls the ID out of a String parameter, records it with the optional app ID as a UniqueRequest
 * row, and forces the insert before the business method runs. Parameter positions come from the
 * method's annotation, falling back to the class's.
 */
package com.quadatro.quickee.security;

import com.quadatro.quickee.logging.Log;
import com.quadatro.quickee.model.UniqueRequest;

import java.io.Serializable;

import javax.annotation.Priority;
import javax.enterprise.context.Dependent;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MitigateReplay
@Interceptor
@Dependent
@Priority(Interceptor.Priority.APPLICATION + 1000)
public class ReplayMitigator implements Serializable {

    private static final Logger L = LoggerFactory.getLogger(ReplayMitigator.class);

    @PersistenceContext
    private EntityManager em;

    @Log
    @AroundInvoke
    public Object verify(InvocationContext ic) throws Exception {
        L.debug("REPLAY MITIGATOR CALLED");
        MitigateReplay mitigateReplayAnnotation
                = ic.getMethod().getAnnotation(MitigateReplay.class);
        if (mitigateReplayAnnotation == null) {
            mitigateReplayAnnotation = ic.getMethod().getDeclaringClass().getAnnotation(MitigateReplay.class);
        }
        int appIdPosition = mitigateReplayAnnotation.appIdParamPosition();
        int requestIdPosition = mitigateReplayAnnotation.requestIdHolderParamPosition();
        // Both positions must fall below the parameter count; the default app ID position of -1
        // always passes and leaves appId null, so with defaults a one-argument method reads its
        // request ID from argument 0.
        if (ic.getParameters().length > appIdPosition && ic.getParameters().length > requestIdPosition) {
            try {
                String appId = null;
                if (appIdPosition >= 0) {
                    appId = ic.getParameters()[appIdPosition].toString();
                }
                String data = (String) ic.getParameters()[requestIdPosition];
                int start = data.indexOf("<requestId>");
                int end = data.indexOf("</requestId>");
                if (start < 0 || end < 0) {
                    throw new IllegalArgumentException("RequestId not found in data.");
                }
                // Only the first tag pair is used, e.g. "<r><requestId>42</requestId></r>" gives
                // start 3, content from 14 to end 16, and requestId "42".
                String requestId = data.substring(start + "<requestId>".length(), end);
                // A duplicate request ID fails on flush, rejecting the replayed request.
                UniqueRequest uniqueRequest = new UniqueRequest(appId, requestId);
                em.persist(uniqueRequest);
                em.flush();
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("Only string targets are supported for @MitigateReplay for now.", ex);
            } catch (PersistenceException ex) {
                // Any persistence failure from persist or flush, duplicate or not, is reported
                // with this message.
                throw new IllegalArgumentException("Request ID already used.", ex);
            }
            // Outside the try, so the method's own exceptions reach the caller as they are.
            return ic.proceed();
        }
        // Reached when either position is at or beyond the number of parameters.
        throw new IllegalArgumentException("Invalid argument in @MitigateReplay at "
                + ic.getMethod().getDeclaringClass().getSimpleName() + "."
                + ic.getMethod().getName());
    }

}
