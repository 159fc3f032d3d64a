package com.quadatro.quickee.response;

import javax.enterprise.context.ApplicationScoped;

/**
 * The bean that AbstractHttpClient hands to its subclasses.
 */
@ApplicationScoped
public class DefaultResponses {
}
