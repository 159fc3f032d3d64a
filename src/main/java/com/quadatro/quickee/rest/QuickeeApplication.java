package com.quadatro.quickee.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Serves every resource and provider of the war under /api.
 */
@ApplicationPath("api")
public class QuickeeApplication extends Application {
}
