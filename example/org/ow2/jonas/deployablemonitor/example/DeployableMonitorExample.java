/*
 * Runs the monitor service as a plain program, standing in for the server that would normally host
 * it. The directories and development settings are read under the service's own property names,
 * and exclusions is read under the literal name exclusions. An unset property leaves the service's
 * default untouched, and Boolean.parseBoolean turns any text other than true, in any case, into
 * false.
 */
package org.ow2.jonas.deployablemonitor.example;

import org.apache.felix.ipojo.InstanceManager;
import org.ow2.jonas.deployablemonitor.DeployableMonitorService;
import org.ow2.jonas.jmx.PlatformJmxService;
import org.ow2.util.ee.deploy.impl.deployer.LoggingDeployerManager;

/**
 * Does the server's part: creates the service, configures it from the system properties that are
 * set, hands in its dependencies, starts it, and stops it on Enter.
 */
public final class DeployableMonitorExample {
    private DeployableMonitorExample() {
    }

    public static void main(final String[] args) throws Exception {
        DeployableMonitorService service = new DeployableMonitorService(new InstanceManager(null, null));
        String directories = System.getProperty(DeployableMonitorService.DIRECTORIES_LIST_PROPERTY);
        if (directories != null) {
            service.setDirectories(directories);
        }
        String development = System.getProperty(DeployableMonitorService.DEVELOPMENT_MODE_PROPERTY);
        if (development != null) {
            service.setDevelopment(Boolean.parseBoolean(development));
        }
        String exclusions = System.getProperty("exclusions");
        if (exclusions != null) {
            service.setExclusions(exclusions);
        }
        service.setDeployerManager(new LoggingDeployerManager());
        service.setJmxService(new PlatformJmxService());
        service.start();
        System.out.println("Press Enter to stop");
        // Blocks until one byte arrives; at end of input it returns -1 at once, so with no console
        // the service stops right after starting.
        System.in.read();
        service.stop();
    }
}
