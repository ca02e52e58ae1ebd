/*
 * Unchecked and built only without arguments, so it carries no message or cause.
 */
package org.ow2.jonas.service;

/**
 * Raised when a service cannot start or stop.
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
