package com.quadatro.quickee.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A request id seen once for an app. The pair is unique; a missing app id is stored as an empty
 * one, so that two requests without an app id still collide.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"appId", "requestId"}))
public class UniqueRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String appId;
    @Column(nullable = false)
    private String requestId;

    protected UniqueRequest() {
    }

    public UniqueRequest(String appId, String requestId) {
        this.appId = appId == null ? "" : appId;
        this.requestId = requestId;
    }
}
