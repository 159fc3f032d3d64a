/*
 * A JPA entity pairing an Integer code with a message and a tenant, under a database-generated id.
 * equals and hashCode use only code and tenant, so two rows that differ only in message or id
 * count as one in a set.
 */
package com.quadatro.quickee.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * The message of a response code for a tenant. Two rows are equal when their code and tenant are.
 */
@Entity
@NamedQueries({
    // findByTenant binds :tenant with =, which is never true for NULL, so rows with a null tenant
    // come back only from findAll.
    @NamedQuery(name = "ResponseCode.findAll", query = "SELECT r FROM ResponseCode r"),
    @NamedQuery(name = "ResponseCode.findByTenant", query = "SELECT r FROM ResponseCode r WHERE r.tenant = :tenant")
})
public class ResponseCode implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Integer code;
    private String message;
    private String tenant;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResponseCode)) {
            return false;
        }
        ResponseCode that = (ResponseCode) other;
        // Objects.equals compares the Integer codes by value, so code 200 matches any other
        // Integer 200, not only the same boxed object.
        return Objects.equals(code, that.code) && Objects.equals(tenant, that.tenant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, tenant);
    }
}
