/*
 * Polls directories on its own worker thread and turns what it finds into deploy and undeploy
 * calls. The worker runs one check, reports it to the service, then checks every second until
 * stopOrder interrupts it. Each check compares the directories' non-excluded entries with the
 * archives map, the only state kept between checks. The setters write volatile fields that each
 * check reads again, while start, stopOrder and check share the object's lock.
 */
package org.ow2.jonas.deployablemonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Watches the deploy directories: each new archive (file or folder) is deployed through the
 * deployer manager; in development mode a modified one is deployed again and a removed one
 * undeployed.
 */
public class DeployableMonitor {
    /**
     * Time between two checks, in milliseconds
     */
    private static final long CHECK_PERIOD = 1000;

    private final Log logger = LogFactory.getLog(DeployableMonitor.class);

    /**
     * The service, told when the first check has ended
     */
    private final DeployableMonitorService service;

    private volatile List<File> directories = new LinkedList<File>();

    private volatile boolean developmentMode = true;

    private volatile List<String> exclusionPatterns = new LinkedList<String>();

    /**
     * Left null, each call throws NullPointerException, which deploy catches and logs like any
     * other failure.
     */
    private volatile IDeployerManager deployerManager;

    /**
     * The archives seen so far, with their last-modified time
     */
    private final Map<File, Long> archives = new HashMap<File, Long>();

    private Thread worker;

    public DeployableMonitor(final DeployableMonitorService service) {
        this.service = service;
    }

    /**
     * @param directories the list to watch, kept as it is: later additions to it are watched too
     */
    public void setDirectories(final List<File> directories) {
        this.directories = directories;
    }

    public void setDevelopmentMode(final boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    /**
     * @param exclusionPatterns regular expressions: an entry whose name matches one is ignored
     */
    public void setExclusionPatterns(final List<String> exclusionPatterns) {
        this.exclusionPatterns = exclusionPatterns;
    }

    public void setDeployerManager(final IDeployerManager deployerManager) {
        this.deployerManager = deployerManager;
    }

    /**
     * Starts a new worker, so that a stopped monitor can be started again.
     */
    public synchronized void start() {
        worker = new Thread(this::work, "DeployableMonitor");
        worker.start();
    }

    /**
     * Ends the worker.
     */
    public synchronized void stopOrder() {
        if (worker != null) {
            // Holding the same lock as check, this waits for a running check to end; the interrupt
            // then either wakes the sleep or ends the loop at its test.
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * The worker: a first check, then one every period until stopped.
     */
    private void work() {
        // Runs outside the try, so firstCheckEnded is called even after an early interrupt; the
        // loop then exits without sleeping.
        check();
        service.firstCheckEnded();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(CHECK_PERIOD);
                check();
            }
        } catch (InterruptedException e) {
            logger.debug("DeployableMonitor stopped");
        }
    }

    private synchronized void check() {
        Set<File> entries = new LinkedHashSet<File>();
        for (File directory : new ArrayList<File>(directories)) {
            // Null for a path that is not a readable directory, such as a missing one, which is
            // then skipped.
            File[] files = directory.listFiles();
            if (files != null) {
                // Sorted by path, so a.jar deploys before b.ear and a later directory's entries
                // follow; the linked set keeps that order and drops a File seen twice.
                Arrays.sort(files);
                for (File file : files) {
                    if (!isExcluded(file.getName())) {
                        entries.add(file);
                    }
                }
            }
        }
        // Outside development mode removed archives stay in the map, so a file that reappears is
        // not deployed again while development mode stays off.
        if (developmentMode) {
            for (Iterator<File> it = archives.keySet().iterator(); it.hasNext();) {
                File archive = it.next();
                if (!entries.contains(archive)) {
                    it.remove();
                    deploy(archive, false);
                }
            }
        }
        for (File entry : entries) {
            Long known = archives.get(entry);
            long lastModified = entry.lastModified();
            if (known == null) {
                archives.put(entry, lastModified);
                deploy(entry, true);
            } else if (developmentMode && known != lastModified) {
                archives.put(entry, lastModified);
                deploy(entry, false);
                deploy(entry, true);
            }
        }
    }

    /**
     * matches needs a whole-name match: .*\.tmp excludes a.tmp, but the pattern tmp alone would
     * not.
     */
    private boolean isExcluded(final String name) {
        for (String pattern : exclusionPatterns) {
            if (name.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deploys or undeploys an archive; a failure is logged and the monitor goes on.
     */
    private void deploy(final File archive, final boolean deploy) {
        try {
            if (deploy) {
                deployerManager.deploy(archive);
            } else {
                deployerManager.undeploy(archive);
            }
        } catch (Exception e) {
            // Doubled quotes are MessageFormat's escape for a single quote.
            logger.error("Cannot {0} ''{1}'': {2}", deploy ? "deploy" : "undeploy", archive.getName(), e);
        }
    }
}
