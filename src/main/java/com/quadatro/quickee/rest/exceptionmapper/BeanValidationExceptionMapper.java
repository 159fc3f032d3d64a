/*
 * Maps a Bean Validation ValidationException to an HTTP 200 response whose BaseResponse carries
 * BAD_INPUT_PARAM, after logging the exception with its stack trace.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import javax.validation.ValidationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class BeanValidationExceptionMapper implements ExceptionMapper<ValidationException> {

    private static final Logger L = LoggerFactory.getLogger(BeanValidationExceptionMapper.class);

    @Override
    public Response toResponse(ValidationException e) {

        L.error("Validation exception!", e);

        // The exception text is appended to a fixed prefix; a null message gives "Bad input
        // parameter. null". Failure shows only in the body's code.
        return Response.ok(new BaseResponse(ResponseCodes.BAD_INPUT_PARAM, "Bad input parameter. " + e.getMessage())).build();
    }

}
