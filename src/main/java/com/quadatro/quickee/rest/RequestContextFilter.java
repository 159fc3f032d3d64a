/*
 * Implements a JAX-RS container request filter whose filter method leaves each request unchanged.
 */
package com.quadatro.quickee.rest;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class RequestContextFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {}

}
