package org.ow2.util.ee.deploy.api.deployer;

import java.io.File;

/**
 * Stand-in for the outside deployer API: hands an archive (file or folder) to the containers.
 */
public interface IDeployerManager {
    void deploy(File archive) throws Exception;

    void undeploy(File archive) throws Exception;
}
