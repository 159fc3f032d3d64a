/*
 * Hands the container's servlet request to the injected QuickeeContext when a JAX-RS request
 * arrives, and the servlet response when the response filter runs. The request is obtained through
 * CDI @Inject and the response through JAX-RS @Context. Code that runs between the two phases can
 * read the request from the context, but the response is set only after the resource method has
 * returned.
 */
package com.quadatro.quickee.rest.filter;

import com.quadatro.quickee.session.QuickeeContext;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Filter to capture and make servlet request and response objects available through the
 * {@link QuickeeContext} class.
 */
@Provider
public class ContextFilter implements ContainerRequestFilter, ContainerResponseFilter {
	@Inject
	private QuickeeContext context;
	@Inject
	private HttpServletRequest servletRequest;
	@Context
	private HttpServletResponse servletResponse;
	
	@Override
	public void filter(ContainerRequestContext requestContext) {
		context.setHttpRequest(servletRequest);
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// This runs in the response phase, so the context gets the response only after the
		// resource has finished.
		context.setHttpResponse(servletResponse);
	}
}
