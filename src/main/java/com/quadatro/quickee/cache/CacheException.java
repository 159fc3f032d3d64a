package com.quadatro.quickee.cache;

/**
 * Unchecked failure of a cache operation.
 */
public class CacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
