/*
 * Maps Service's start and stop straight onto the subclass hooks, so any ServiceException they
 * throw reaches the caller unchanged, and offers helpers for comma-separated settings and for
 * detecting OSGi.
 */
package org.ow2.jonas.lib.service;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleReference;
import org.ow2.jonas.service.Service;
import org.ow2.jonas.service.ServiceException;

/**
 * Base of the services: start and stop run the service's own doStart and doStop.
 */
public abstract class AbsServiceImpl implements Service {
    public void start() throws ServiceException {
        doStart();
    }

    public void stop() throws ServiceException {
        doStop();
    }

    protected abstract void doStart() throws ServiceException;

    protected abstract void doStop() throws ServiceException;

    /**
     * @param value a comma-separated list, or null
     * @return its items, trimmed, without the empty ones
     */
    protected List<String> convertToList(final String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            // split drops trailing empty strings, and blank items are skipped after trimming: " a,
            // ,b," gives [a, b], and null gives an empty list.
            for (String item : value.split(",")) {
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * @return true when the service's class was loaded by an OSGi bundle
     */
    protected boolean isOSGi() {
        // False under a plain class loader, as when run from the tests or the example.
        return getClass().getClassLoader() instanceof BundleReference;
    }
}
