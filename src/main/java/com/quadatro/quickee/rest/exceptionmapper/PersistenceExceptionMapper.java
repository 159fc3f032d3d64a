/*
 * Maps PersistenceException and its subtypes to an HTTP 200 response, logging each one with its
 * stack trace. Missing entities give NO_RECORD, duplicates give RECORD_ALREADY_EXISTS, and every
 * other persistence failure gives DATABASE_ERROR with a generic message, so database details stay
 * in the log.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class PersistenceExceptionMapper implements ExceptionMapper<PersistenceException> {

    private static final Logger L = LoggerFactory.getLogger(PersistenceExceptionMapper.class);

    @Override
    public Response toResponse(PersistenceException e) {

        L.error("Persistence exception.", e);

        // Subtypes are checked before the general case; NoResultException and
        // EntityNotFoundException share NO_RECORD.
        if (e instanceof NoResultException ||
                e instanceof EntityNotFoundException) {

            return Response.ok(new BaseResponse(ResponseCodes.NO_RECORD, "No record.")).build();
        } else if (e instanceof EntityExistsException) {

            return Response.ok(new BaseResponse(ResponseCodes.RECORD_ALREADY_EXISTS, "Record already exists.")).build();
        } else {

            return Response.ok(new BaseResponse(ResponseCodes.DATABASE_ERROR, "Datastore error.")).build();
        }
    }
}
