/*
 * A JPA entity row keyed by a database-generated id, holding k, v and tenant plus the time of its
 * last update. equals and hashCode ignore id, v and updateTime, so a new unsaved row equals a
 * stored one with the same k and tenant.
 */
package com.quadatro.quickee.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One config value of a tenant. Two rows are equal when their key and tenant are.
 */
@Entity
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY lets the database assign the id on insert, so the id is null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String k;
    // Long enough for the hex of a PGP key ring
    @Column(length = 16384)
    private String v;
    private String tenant;
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Configuration)) {
            return false;
        }
        Configuration that = (Configuration) other;
        // Objects.equals makes a null tenant match only another null tenant, and instanceof also
        // accepts subclass instances.
        return Objects.equals(k, that.k) && Objects.equals(tenant, that.tenant);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals. Changing k or tenant on a row already held in
        // a hash set or map strands it under its old hash.
        return Objects.hash(k, tenant);
    }
}
