package org.apache.felix.ipojo;

/**
 * Stand-in for the component container's component instance (the host's): the service only hands
 * it on, so it has no members here.
 */
public interface ComponentInstance {
}
