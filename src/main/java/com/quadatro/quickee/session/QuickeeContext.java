/*
 * Holds nothing but the two servlet objects, each null until its setter is called. Authenticator
 * reads the request and treats null as no session.
 */
package com.quadatro.quickee.session;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet request and response of the current request, handed in by ContextFilter.
 */
@RequestScoped
public class QuickeeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * transient keeps the servlet objects out of serialization, so a deserialized instance has
     * both fields null.
     */
    private transient HttpServletRequest httpRequest;
    private transient HttpServletResponse httpResponse;

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
    }
}
