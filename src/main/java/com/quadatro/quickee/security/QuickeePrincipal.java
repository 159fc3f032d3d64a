/*
 * Principal whose name is the decimal string of a numeric id, so id 42 yields name "42"; a null id
 * throws NullPointerException.
 */
package com.quadatro.quickee.security;

import java.io.Serializable;
import java.security.Principal;

/**
 *
 * Common Principal Implementation.
 *
 */
public class QuickeePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public QuickeePrincipal(Long id) {
        this.name = id.toString();
    }

    @Override
    public String getName() {
        return name;
    }

}
