/*
 * Maps IOException to an HTTP 200 response: FileNotFoundException becomes RESOURCE_NOT_FOUND and
 * is logged as a warning, and any other IOException becomes ERROR_READING_RESOURCE and is logged
 * as an error.
 */
package com.quadatro.quickee.rest.exceptionmapper;

import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class IOExceptionMapper implements ExceptionMapper<IOException> {

    private static final Logger L = LoggerFactory.getLogger(IOExceptionMapper.class);

    @Override
    public Response toResponse(IOException e) {

        // FileNotFoundException extends IOException, so this test is what gives missing files
        // their own code.
        if (e instanceof FileNotFoundException) {

            L.warn("Resource not found.", e);

            return Response.ok(new BaseResponse(ResponseCodes.RESOURCE_NOT_FOUND, "Resource not found.")).build();
        } else {

            // The body carries only a fixed message; the exception details appear only in the log.
            L.error("Error reading resource.", e);

            return Response.ok(new BaseResponse(ResponseCodes.ERROR_READING_RESOURCE, "Error reading resource.")).build();
        }
    }

}
