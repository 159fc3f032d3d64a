/*
 * Maps SecurityException to an HTTP 200 response with INTERNAL_SYSTEM_ERROR and a generic message,
 * logging the full exception, so the cause of the denial appears only in the log.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class SecurityExceptionMapper implements ExceptionMapper<SecurityException> {

    private static final Logger L = LoggerFactory.getLogger(SecurityExceptionMapper.class);

    @Override
    public Response toResponse(SecurityException e) {

        L.error("Permission denied when accessing resource.", e);

        return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, "Internal system error.")).build();
    }
}
