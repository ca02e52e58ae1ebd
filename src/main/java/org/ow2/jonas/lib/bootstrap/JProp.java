/*
 * Reads server settings from system properties; getJonasBase gives null when jonas.base is unset.
 */
package org.ow2.jonas.lib.bootstrap;

/**
 * The server's properties.
 */
public final class JProp {
    private JProp() {
    }

    /**
     * @return the server's base folder, the jonas.base system property
     */
    public static String getJonasBase() {
        return System.getProperty("jonas.base");
    }
}
