/*
 * Walks every parameter of the intercepted method, sends each one marked @PgpDecrypt through the
 * injected PGP bean and replaces it in the array with its clear data. The new values reach the
 * target only after every marked parameter has decrypted. The first failure returns an error
 * response at once, and the method never runs.
 */
package com.quadatro.quickee.crypto.pgp;

import com.quadatro.quickee.crypto.pgp.PGP.DecryptionOutput;
import com.quadatro.quickee.crypto.pgp.PGP.DecryptionOutput.Status;
import com.quadatro.quickee.response.BaseResponse;
import com.quadatro.quickee.response.ResponseCodes;
import com.quadatro.quickee.response.ResponseStatus;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/**
 * Decrypts the parameters marked @PgpDecrypt before the method runs: a byte[] or a String
 * (ASCII-armoured) message becomes its clear data in the same type. A message that does not
 * decrypt stops the call with the annotation's BaseResponse type and REQUESTER_AUTH_ERROR. Runs
 * before the other interceptors.
 */
@PgpDecryptParams
@Interceptor
@Dependent
@Priority(Interceptor.Priority.APPLICATION + 900)
public class PgpParamsDecryptor implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private PGP pgp;

    @AroundInvoke
    public Object decrypt(InvocationContext ic) throws Exception {
        // A @PgpDecryptParams on the method wins over one on its class; the annotation is used
        // only to pick the error response type.
        PgpDecryptParams annotation = ic.getMethod().getAnnotation(PgpDecryptParams.class);
        if (annotation == null) {
            annotation = ic.getMethod().getDeclaringClass().getAnnotation(PgpDecryptParams.class);
        }
        Object[] parameters = ic.getParameters();
        Annotation[][] parameterAnnotations = ic.getMethod().getParameterAnnotations();
        for (int i = 0; i < parameters.length; i++) {
            for (Annotation parameterAnnotation : parameterAnnotations[i]) {
                if (parameterAnnotation instanceof PgpDecrypt) {
                    // Only a String counts as text; any other marked value is cast to byte[].
                    boolean text = parameters[i] instanceof String;
                    byte[] message = text ? ((String) parameters[i]).getBytes(StandardCharsets.UTF_8) : (byte[]) parameters[i];
                    DecryptionOutput output = pgp.decrypt(new ByteArrayInputStream(message));
                    // DECRYPTED passes even without a verified signature; every other status stops
                    // the call.
                    if (output.getStatus() != Status.DECRYPTED && output.getStatus() != Status.DECRYPTED_AND_VERIFIED) {
                        // The response type needs a no-argument constructor that reflection can
                        // call, and the status name becomes the description.
                        BaseResponse<?> response = annotation.value().getDeclaredConstructor().newInstance();
                        response.setStatus(new ResponseStatus(ResponseCodes.REQUESTER_AUTH_ERROR, output.getStatus().name()));
                        return response;
                    }
                    parameters[i] = text ? new String(output.getClearData(), StandardCharsets.UTF_8) : output.getClearData();
                }
            }
        }
        // setParameters is what hands the changed array to the target method.
        ic.setParameters(parameters);
        return ic.proceed();
    }

}
