/*
 * Catch-all JAX-RS mapper for any Exception with no nearer mapper: it logs, unwraps one
 * EJBException level to its cause, and turns the result into an HTTP 200 BaseResponse by testing
 * types in a fixed order. The first matching check wins, so a subtype must be tested before its
 * supertype, and anything unmatched gets INTERNAL_SYSTEM_ERROR. Exceptions thrown directly as
 * SecurityException, PersistenceException, ValidationException, IOException or QuickeeException go
 * to their own mappers as nearer JAX-RS matches, so the matching branches here mostly serve causes
 * unwrapped from an EJBException.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.exception.identity.AuthException;
import com.quadatro.quickee.exception.identity.UnauthorizedUserException;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import javax.ejb.EJBException;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class DefaultExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger L = LoggerFactory.getLogger(DefaultExceptionMapper.class);

    @Override
    public Response toResponse(Exception e) {

        // Skips the error log when the exception or its direct cause is an AuthException; process
        // logs those at info level.
        if (!(e instanceof AuthException) && !(e.getCause() != null && e.getCause() instanceof AuthException)) {

            L.error("SUPER EXCEPTION LOGGER!", e);
        }

        if (e instanceof EJBException) {

            // Only one level is unwrapped; a null cause passes every check and ends at the final
            // fallback with INTERNAL_SYSTEM_ERROR.
            return process(e.getCause());
        } else {

            return process(e);
        }
    }

    private Response process(Throwable e) {

        if (e instanceof SecurityException) {

            L.error("Permission denied when accessing resource.", e);

            return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Permissions error.")).build();
        }

        if (e instanceof ClassNotFoundException) {

            L.error("Class not available in classpath.", e);

            return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Classpath error.")).build();
        }

        if (e instanceof ClassCastException) {

            L.error("Illegal class cast.", e);

            return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Casting error.")).build();
        }

        // AuthException answers USER_NOT_LOGGED_IN with its message appended to "Unauthenticated.
        // ".
        if (e instanceof AuthException) {

            L.info("Unauthenticated request denied. {}", e.getMessage());

            return Response.ok(new BaseResponse(ResponseCodes.USER_NOT_LOGGED_IN, "Unauthenticated. " + e.getMessage())).build();
        }

        if (e instanceof UnauthorizedUserException) {

            L.info("Unauthorized request denied.");

            return Response.ok(new BaseResponse(ResponseCodes.USER_UNAUTHORIZED, e.getMessage())).build();
        }

        // NoResultException, EntityNotFoundException and EntityExistsException extend
        // PersistenceException, so they are tested first to keep their own codes.
        if (e instanceof NoResultException ||
                e instanceof EntityNotFoundException) {

            return Response.ok(new BaseResponse(ResponseCodes.NO_RECORD, "No record.")).build();
        } else if (e instanceof EntityExistsException) {

            return Response.ok(new BaseResponse(ResponseCodes.RECORD_ALREADY_EXISTS, "Record already exists.")).build();
        } else if (e instanceof PersistenceException) {

            L.warn("Bad input. " + e.getMessage());

            return Response.ok(new BaseResponse(ResponseCodes.DATABASE_ERROR, "Datastore error.")).build();
        }

        // An IOException unwrapped from an EJBException has no branch here and gets the final
        // fallback.
        if (e instanceof IllegalArgumentException) {

            L.warn("Illegal argument. " + e.getMessage());

            return Response.ok(new BaseResponse(ResponseCodes.BAD_INPUT_PARAM, "Bad input parameter. " + e.getMessage())).build();
        }

        if (e instanceof ConstraintViolationException) {

            StringBuilder messageBuilder = new StringBuilder();

            ConstraintViolationException exception = (ConstraintViolationException) e;
            for (ConstraintViolation<?> violation : exception.getConstraintViolations()) {

                messageBuilder.append(violation.getMessage()).append(" \n");
            }

            // Each message is followed by " \n" and the last two characters are cut, so messages
            // "a" and "b" give "a \nb".
            String message = messageBuilder.substring(0, messageBuilder.length() - 2);

            L.warn("Constraint violation. " + message);

            return Response.ok(new BaseResponse(ResponseCodes.BAD_INPUT_PARAM, "Bad input parameter. " + message)).build();
        }

        // Reached when the unwrapped cause is itself an EJBException, since only the outer one is
        // unwrapped.
        if (e instanceof EJBException) {

            L.error("Exception occured while invoking EJB.", e);

            return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Bean invokation error.")).build();
        }

        L.error("Super exception.", e);

        return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Internal system error.")).build();
    }
}
