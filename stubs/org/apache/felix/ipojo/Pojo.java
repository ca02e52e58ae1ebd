package org.apache.felix.ipojo;

/**
 * Stand-in for the component container's woven-object interface (the host's).
 */
public interface Pojo {
    ComponentInstance getComponentInstance();
}
