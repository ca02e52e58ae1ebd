/*
 * Drives the monitor service end to end on real folders, with a recording deployer manager in
 * place of a real one. The worker thread appends each call to calls. waitForCalls polls until that
 * list is long enough and then compares it whole, so both order and extra calls count. Every
 * service started through start is remembered and stopped after the test, and the default
 * directory is emptied before each test so that nothing carries over.
 */
package org.ow2.jonas.deployablemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.ObjectName;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jonas.jmx.PlatformJmxService;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;

public class DeployableMonitorServiceTest {
    /**
     * Gives each test a fresh folder and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the deployer manager was asked, as "deploy a.jar" or "undeploy a.jar". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final List<DeployableMonitorService> started = new ArrayList<DeployableMonitorService>();

    private final IDeployerManager recorder = new IDeployerManager() {
        public void deploy(final File archive) {
            record("deploy " + archive.getName());
        }

        public void undeploy(final File archive) {
            record("undeploy " + archive.getName());
        }
    };

    @Before
    public void emptyDefaultDirectory() {
        // mkdirs lets listFiles return an array; a leftover that cannot be deleted, such as a
        // non-empty folder, fails the test here.
        File directory = new File(DeployableMonitorService.DEFAULT_DIRECTORY);
        directory.mkdirs();
        for (File file : directory.listFiles()) {
            assertTrue(file.delete());
        }
    }

    @After
    public void stopServices() {
        for (DeployableMonitorService service : started) {
            // Runs even after a failed assertion, so no worker keeps polling into the next test.
            service.stop();
        }
    }

    private void record(final String call) {
        calls.add(call);
        // The call is recorded before the throw, so a failed deploy still shows in the expected
        // list.
        if (call.contains("broken")) {
            throw new IllegalStateException("cannot deploy");
        }
    }

    private DeployableMonitorService start(final DeployableMonitorService service, final String directories) {
        // Null keeps the service's default directory.
        if (directories != null) {
            service.setDirectories(directories);
        }
        service.setDeployerManager(recorder);
        service.start();
        started.add(service);
        return service;
    }

    private DeployableMonitorService start(final String directories) {
        return start(new DeployableMonitorService(new InstanceManager(null, null)), directories);
    }

    private void waitForCalls(final String... expected) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s and returns as soon as enough calls have arrived; extra
        // calls that come later are caught only by a later wait.
        for (int i = 0; i < 100 && calls.size() < expected.length; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(expected), new ArrayList<String>(calls));
    }

    @Test
    public void deploysEachArchiveOfTheDirectoriesOnce() throws Exception {
        // With jonas.base unset the parent is null, and this is just the relative path apps.
        File apps = new File(System.getProperty("jonas.base"), "apps");
        new File(apps, "b.ear").mkdirs();
        new File(apps, "a.jar").createNewFile();
        // missing names no folder, which exercises the skip of a directory that cannot be listed.
        start("apps, missing");
        waitForCalls("deploy a.jar", "deploy b.ear");
        // Longer than one check period, so a repeated deploy would show in the next wait.
        Thread.sleep(1500);
        waitForCalls("deploy a.jar", "deploy b.ear");
        assertTrue(new File(DeployableMonitorService.DEFAULT_DIRECTORY).isDirectory());
    }

    @Test
    public void developmentModeRedeploysModifiedAndUndeploysRemovedArchives() throws Exception {
        File a = folder.newFile("a.jar");
        File b = folder.newFile("b.jar");
        start(folder.getRoot().getPath());
        waitForCalls("deploy a.jar", "deploy b.jar");
        // Ten seconds ahead, so the change shows even where file times are coarse; development
        // mode answers with undeploy, then deploy.
        a.setLastModified(a.lastModified() + 10000);
        waitForCalls("deploy a.jar", "deploy b.jar", "undeploy a.jar", "deploy a.jar");
        b.delete();
        waitForCalls("deploy a.jar", "deploy b.jar", "undeploy a.jar", "deploy a.jar", "undeploy b.jar");
    }

    @Test
    public void withoutDevelopmentModeOnlyNewArchivesAreDeployed() throws Exception {
        File a = folder.newFile("a.jar");
        File b = folder.newFile("b.jar");
        DeployableMonitorService service = new DeployableMonitorService(new InstanceManager(null, null));
        service.setDevelopment(false);
        start(service, folder.getRoot().getPath());
        waitForCalls("deploy a.jar", "deploy b.jar");
        a.setLastModified(a.lastModified() + 10000);
        // Neither the change to a.jar nor the removal of b.jar may cause a call here; only the new
        // c.jar is deployed.
        b.delete();
        folder.newFile("c.jar");
        waitForCalls("deploy a.jar", "deploy b.jar", "deploy c.jar");
    }

    @Test
    public void excludedNamesAreIgnored() throws Exception {
        folder.newFile("a.tmp");
        folder.newFile("skip.jar");
        folder.newFile("z.jar");
        DeployableMonitorService service = new DeployableMonitorService(new InstanceManager(null, null));
        // Each pattern must match the whole name: .*\.tmp takes a.tmp and skip.* takes skip.jar,
        // leaving z.jar.
        service.setExclusions(".*\\.tmp, skip.*");
        start(service, folder.getRoot().getPath());
        waitForCalls("deploy z.jar");
    }

    @Test
    public void failedDeployIsLoggedAndTheNextArchiveStillDeployed() throws Exception {
        final List<LogRecord> errors = Collections.synchronizedList(new ArrayList<LogRecord>());
        // The Log stub writes through a java.util.logging logger of this name, and error maps to
        // SEVERE, so this handler sees the monitor's failures.
        Logger logger = Logger.getLogger(DeployableMonitor.class.getName());
        Handler handler = new Handler() {
            public void publish(final LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    errors.add(record);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            folder.newFile("a-broken.jar");
            folder.newFile("b.jar");
            start(folder.getRoot().getPath());
            waitForCalls("deploy a-broken.jar", "deploy b.jar");
            // b.jar deploys normally, so only the broken archive is logged, and its name is one of
            // the record's message parameters.
            assertEquals(1, errors.size());
            assertTrue(Arrays.asList(errors.get(0).getParameters()).contains("a-broken.jar"));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void defaultDirectoryIsWatchedAndARestartKeepsTheSettings() throws Exception {
        new File(DeployableMonitorService.DEFAULT_DIRECTORY, "a.jar").createNewFile();
        DeployableMonitorService service = start(null);
        waitForCalls("deploy a.jar");
        service.stop();
        // The service stays in started, so @After stops it again after this restart.
        service.start();
        new File(DeployableMonitorService.DEFAULT_DIRECTORY, "b.jar").createNewFile();
        // No second deploy of a.jar is expected, so the restart must not forget archives already
        // deployed.
        waitForCalls("deploy a.jar", "deploy b.jar");
    }

    @Test
    public void jmxServiceRegistersTheMBeanWhileStarted() throws Exception {
        // Built the way PlatformJmxService names objects: the package as domain and the simple
        // class name as type.
        ObjectName name = new ObjectName("org.ow2.jonas.deployablemonitor:type=DeployableMonitorService");
        DeployableMonitorService service = new DeployableMonitorService(new InstanceManager(null, null));
        service.setJmxService(new PlatformJmxService());
        start(service, null);
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        // Taken out of started so that @After does not stop the service a second time.
        started.remove(service);
        service.stop();
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }

    @Test
    public void failedMBeanRegistrationLeavesTheStartGoingOn() throws Exception {
        folder.newFile("a.jar");
        DeployableMonitorService service = new DeployableMonitorService(new InstanceManager(null, null));
        service.setJmxService(new PlatformJmxService() {
            // Registration fails, yet the archive must still be deployed.
            public String registerMBean(final Object object) {
                throw new IllegalStateException("refused");
            }
        });
        start(service, folder.getRoot().getPath());
        waitForCalls("deploy a.jar");
    }

    @Test
    public void registeredFieldsLiveInTheManagerAndRegisteredMethodsAreReported() throws Exception {
        folder.newFile("a.jar");
        final Set<String> entered = Collections.synchronizedSet(new HashSet<String>());
        // First the field names whose values the stub keeps in its map, then the method ids whose
        // entry is reported.
        InstanceManager manager = new InstanceManager(
                new HashSet<String>(Arrays.asList("directories", "developmentMode", "deployableMonitor", "logger", "mbeanName", "jmxService")),
                new HashSet<String>(Arrays.asList("doStart", "startMonitor"))) {
            // Records the ids, since the stub's own entryCallback does nothing.
            public void entryCallback(final String methodId) {
                entered.add(methodId);
            }
        };
        start(new DeployableMonitorService(manager), folder.getRoot().getPath());
        waitForCalls("deploy a.jar");
        assertEquals(Boolean.TRUE, manager.getterCallback("developmentMode"));
        // Read from the manager's map, so the service must have passed these values through
        // setterCallback.
        assertTrue(((List<?>) manager.getterCallback("directories")).contains(folder.getRoot()));
        // Only these two ids are registered, and both must have been entered.
        assertEquals(new HashSet<String>(Arrays.asList("doStart", "startMonitor")), entered);
    }
}
