package org.ow2.util.log;

import java.util.logging.Logger;

/**
 * Stand-in for the outside logging library's factory: one java.util.logging logger per class.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(final Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
