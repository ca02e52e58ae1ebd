/*
 * Lets a service publish an object as an MBean and later remove it by passing the same object
 * rather than its name.
 */
package org.ow2.jonas.jmx;

import javax.management.MBeanServer;

/**
 * The server's JMX service, which the server hands in to the services that register MBeans.
 */
public interface JmxService {
    void loadDescriptors(String packageName, ClassLoader classLoader);

    /**
     * @return the name under which the object's MBean is registered
     */
    String registerMBean(Object object) throws Exception;

    void unregisterMBean(Object object) throws Exception;

    MBeanServer getJmxServer();
}
