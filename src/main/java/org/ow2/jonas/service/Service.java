/*
 * Both calls may throw the unchecked ServiceException.
 */
package org.ow2.jonas.service;

/**
 * A service of the server, started and stopped by it.
 */
public interface Service {
    void start() throws ServiceException;

    void stop() throws ServiceException;
}
