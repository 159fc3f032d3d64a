package com.quadatro.quickee.rest.healthcheck;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Simple healthcheck endpoint sure to provide answers to all your emotional
 * upheavals.
 * <p>
 * Return a naive "Yes" regardless of any actual self-aware assessment. In other
 * words, it's the opposite of a person.
 */
@Path("healthcheck")
public class HealthCheckEndpoint {

    @GET
    @Path("")
    @Produces(MediaType.TEXT_PLAIN)
    public String isAlive() {
        // Always answers "Yes". It checks nothing beyond the app receiving and routing the
        // request.
        return "Yes";
    }
}
