/*
 * Roles are matched by identity against the value StakeholdersChecker reads under USER_ROLE.
 */
package com.quadatro.quickee.security;

public enum Role {

    USER,
    THIRD_PARTY,
    ADMIN,
    SUPER_ADMIN,
    AGENT,
    AGENT_ADMIN

}
