/*
 * An empty class with no state or behaviour; only its type carries meaning.
 */
package com.quadatro.quickee.configuration;

public class ConfigUpdateEvent {
    
}
