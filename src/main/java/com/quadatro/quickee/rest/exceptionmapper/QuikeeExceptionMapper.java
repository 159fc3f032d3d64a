/*
 * Maps QuickeeException subtypes to an HTTP 200 response: four account and credential exceptions
 * each get their own code, and any other subtype gets INTERNAL_SYSTEM_ERROR with the exception's
 * own message. Every case is logged as a warning with the message but no stack trace.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.exception.QuickeeException;
import com.quadatro.quickee.exception.identity.AccountAlreadyExistsException;
import com.quadatro.quickee.exception.identity.AccountDoesNotExistException;
import com.quadatro.quickee.exception.identity.AccountInactiveException;
import com.quadatro.quickee.exception.identity.InvalidCredentialException;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import java.util.Optional;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class QuikeeExceptionMapper implements ExceptionMapper<QuickeeException> {

    /**
     * The logger is named after the ExceptionMapper interface, not this class, so its entries
     * appear under that logger name.
     */
    private static final Logger L = LoggerFactory.getLogger(ExceptionMapper.class);

    @Override
    public Response toResponse(QuickeeException e) {

        L.warn("HXL exception. " + e.getMessage());

        if (e instanceof AccountInactiveException) {

            return Response.ok(new BaseResponse(ResponseCodes.ACCOUNT_DISABLED, "Account inactive.")).build();
        } else if (e instanceof AccountDoesNotExistException) {

            // AccountDoesNotExistException answers INVALID_ACCOUNT, code 200.
            return Response.ok(new BaseResponse(ResponseCodes.INVALID_ACCOUNT, "Invalid account.")).build();
        } else if (e instanceof AccountAlreadyExistsException) {

            return Response.ok(new BaseResponse(ResponseCodes.ACCOUNT_ALREADY_EXISTS, "Account already exists.")).build();
        } else if (e instanceof InvalidCredentialException) {

            // Sends the exception's message when it has one, otherwise "Invalid credentials.".
            return Response.ok(new BaseResponse(ResponseCodes.INVALID_CREDENTIALS, Optional.ofNullable(e.getMessage()).orElse("Invalid credentials."))).build();
        } else {

            // The raw message is sent to the client as is and may be null.
            return Response.ok(new BaseResponse(ResponseCodes.INTERNAL_SYSTEM_ERROR, e.getMessage())).build();
        }
    }
}
