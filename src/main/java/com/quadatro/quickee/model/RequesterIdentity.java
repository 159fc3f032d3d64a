package com.quadatro.quickee.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * An app allowed to call whitelisted endpoints, with the addresses it may call from and the
 * endpoints it may reach. Both collections load eagerly, since the entity is cached and read
 * outside any persistence context.
 */
@Entity
@NamedQueries({
    @NamedQuery(name = "RequesterIdentity.findAll", query = "SELECT r FROM RequesterIdentity r"),
    @NamedQuery(name = "RequesterIdentity.findByAppId", query = "SELECT r FROM RequesterIdentity r WHERE r.appId = :appId")
})
public class RequesterIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String appId;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> allowedIpAddresses = new HashSet<>();
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> allowedEndpoints = new HashSet<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<String> getAllowedIpAddresses() {
        return allowedIpAddresses;
    }

    public void setAllowedIpAddresses(Set<String> allowedIpAddresses) {
        this.allowedIpAddresses = allowedIpAddresses;
    }

    public Set<String> getAllowedEndpoints() {
        return allowedEndpoints;
    }

    public void setAllowedEndpoints(Set<String> allowedEndpoints) {
        this.allowedEndpoints = allowedEndpoints;
    }
}
