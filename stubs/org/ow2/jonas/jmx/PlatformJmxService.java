/*
 * Wraps any object in a RequiredModelMBean whose operations are all its public methods, and
 * registers it on the JVM's platform MBean server under package-name domain, type=simple class
 * name; unregisterMBean derives that same name.
 */
package org.ow2.jonas.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Stand-in for the JMX service that the server hands in, over the JVM's platform MBean server.
 */
public class PlatformJmxService implements JmxService {
    private final Log logger = LogFactory.getLog(PlatformJmxService.class);

    public void loadDescriptors(final String packageName, final ClassLoader classLoader) {
        // Nothing to load: registerMBean builds the MBean's description from the object's class.
    }

    public String registerMBean(final Object object) throws Exception {
        Method[] methods = object.getClass().getMethods();
        ModelMBeanOperationInfo[] operations = new ModelMBeanOperationInfo[methods.length];
        for (int i = 0; i < methods.length; i++) {
            operations[i] = new ModelMBeanOperationInfo(methods[i].getName(), methods[i]);
        }
        RequiredModelMBean mbean = new RequiredModelMBean(new ModelMBeanInfoSupport(
                object.getClass().getName(), object.getClass().getName(), null, null, operations, null));
        mbean.setManagedResource(object, "ObjectReference");
        ObjectName name = getObjectName(object);
        getJmxServer().registerMBean(mbean, name);
        logger.info("MBean ''{0}'' registered", name);
        return name.toString();
    }

    public void unregisterMBean(final Object object) throws Exception {
        ObjectName name = getObjectName(object);
        getJmxServer().unregisterMBean(name);
        logger.info("MBean ''{0}'' unregistered", name);
    }

    public MBeanServer getJmxServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    private ObjectName getObjectName(final Object object) throws MalformedObjectNameException {
        return new ObjectName(object.getClass().getPackage().getName(), "type", object.getClass().getSimpleName());
    }
}
