package com.quadatro.quickee.security.endpointsecurity;

/**
 * Who asks (app id), from where (origin address) and for what (endpoint path).
 */
public class RequestContext {

    private final String appId;
    private final String origin;
    private final String endpoint;

    public RequestContext(String appId, String origin, String endpoint) {
        this.appId = appId;
        this.origin = origin;
        this.endpoint = endpoint;
    }

    public String getAppId() {
        return appId;
    }

    public String getOrigin() {
        return origin;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
