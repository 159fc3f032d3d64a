/*
 * Base for classes that call HTTP services: after injection, setup builds a RESTEasy JAX-RS client
 * whose connection pool size comes from the http.connection.pool.size setting, and subclasses use
 * restClient together with the injected dr.
 */
package com.quadatro.quickee.rest;

import com.quadatro.quickee.configuration.Config;
import com.quadatro.quickee.response.DefaultResponses;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

public class AbstractHttpClient {

    @Inject
    @Config("http.connection.pool.size")
    protected Integer connectionPoolSize = 10;

    @Inject
    protected DefaultResponses dr;

    protected transient Client restClient;

    @PostConstruct
    public void setup() {

        // Runs after injection, so the pool is sized from the injected setting rather than the
        // field initializer.
        restClient = new ResteasyClientBuilder().connectionPoolSize(connectionPoolSize).build();
    }

    public DefaultResponses getDr() {
        return dr;
    }

    public void setDr(DefaultResponses dr) {
        this.dr = dr;
    }
}
