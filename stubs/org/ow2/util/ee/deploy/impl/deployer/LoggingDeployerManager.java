package org.ow2.util.ee.deploy.impl.deployer;

import java.io.File;

import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Stand-in for the deployer manager that the server hands in: the containers that would run the
 * archives are not rebuilt, so it only logs each deploy and undeploy.
 */
public class LoggingDeployerManager implements IDeployerManager {
    private final Log logger = LogFactory.getLog(LoggingDeployerManager.class);

    public void deploy(final File archive) {
        logger.info("Deployed ''{0}''", archive);
    }

    public void undeploy(final File archive) {
        logger.info("Undeployed ''{0}''", archive);
    }
}
