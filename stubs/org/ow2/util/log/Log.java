package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the outside logging library, over java.util.logging: its formatter applies
 * MessageFormat to the message when there are parameters.
 */
public class Log {
    private final Logger logger;

    Log(final Logger logger) {
        this.logger = logger;
    }

    public void debug(final String message, final Object... params) {
        logger.log(Level.FINE, message, params);
    }

    public void info(final String message, final Object... params) {
        logger.log(Level.INFO, message, params);
    }

    public void warn(final String message, final Object... params) {
        logger.log(Level.WARNING, message, params);
    }

    public void error(final String message, final Object... params) {
        logger.log(Level.SEVERE, message, params);
    }
}
