package com.quadatro.quickee.configuration;

import java.io.Serializable;

import javax.enterprise.context.RequestScoped;

/**
 * The tenant and app id of the current request, filled by the caller's code.
 */
@RequestScoped
public class TenantIdHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String appId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
