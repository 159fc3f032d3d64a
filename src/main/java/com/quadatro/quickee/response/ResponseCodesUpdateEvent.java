/*
 * Declares an empty class with no fields or methods, carrying no data.
 */
package com.quadatro.quickee.response;

public class ResponseCodesUpdateEvent {}
