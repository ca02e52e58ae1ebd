/*
 * Runs a background monitor over deploy directories and exposes it as a service whose lifecycle is
 * driven by doStart and doStop. The constructor builds one DeployableMonitor bound to this
 * service, and the setters push development mode, directories, exclusion patterns and the deployer
 * manager into that monitor. doStart makes sure the default deploy directory exists and is
 * monitored, and registers an MBean when a JMX service has been set. Outside OSGi it also starts
 * the monitor thread. Every field read or write goes through a private accessor that forwards to
 * the InstanceManager once that field is registered with it. The callback flags set in
 * setComponentManager decide whether each method reports entry and exit to the manager.
 */
package org.ow2.jonas.deployablemonitor;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.lib.bootstrap.JProp;
import org.ow2.jonas.lib.service.AbsServiceImpl;
import org.ow2.jonas.service.Service;
import org.ow2.jonas.service.ServiceException;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Implements Pojo so that getComponentInstance can hand back the manager passed to the
 * constructor.
 */
public class DeployableMonitorService extends AbsServiceImpl implements Service, Pojo {
    /**
     * Set first in the constructor; every accessor and callback below relies on it whenever its
     * flag is true.
     */
    private InstanceManager instanceManager;
    /**
     * Property to switch the deployable monitor to "development mode"
     */
    public static final String DEVELOPMENT_MODE_PROPERTY = "development";

    /**
     * Property pointing on deploy directories
     */
    public static final String DIRECTORIES_LIST_PROPERTY = "directories";

    /**
     * JONAS_BASE
     */
    protected static final String JONAS_BASE = JProp.getJonasBase();

    /**
     * The default deploy dir
     */
    public static final String DEFAULT_DIRECTORY = JONAS_BASE + File.separator + "deploy";

    /**
     * When true, getLogger and setLogger use the instance manager's getter and setter callbacks
     * instead of the logger field; the other FromManager flags work the same way for their own
     * fields.
     */
    private boolean loggerFromManager;

    private Log logger;

    /**
     * Each accessor pair follows the same rule: with its flag false it reads or writes the plain
     * field, otherwise it delegates to the manager under the field's name, so both storages must
     * never be mixed for one field.
     */
    private Log getLogger() {
        if (!loggerFromManager) {
            return logger;
        }
        return (Log) instanceManager.getterCallback("logger");
    }

    private void setLogger(Log logger) {
        if (!loggerFromManager) {
            this.logger = logger;
            return;
        }
        instanceManager.setterCallback("logger", logger);
    }

    private boolean developmentModeFromManager;

    private boolean developmentMode;

    private boolean getDevelopmentMode() {
        if (!developmentModeFromManager) {
            return developmentMode;
        }
        return (Boolean) instanceManager.getterCallback("developmentMode");
    }

    private void setDevelopmentMode(boolean developmentMode) {
        if (!developmentModeFromManager) {
            this.developmentMode = developmentMode;
            return;
        }
        // The manager's setter callback takes an Object, so the primitive is boxed here and
        // unboxed by the cast in getDevelopmentMode.
        instanceManager.setterCallback("developmentMode", Boolean.valueOf(developmentMode));
    }

    private boolean jmxServiceFromManager;

    private JmxService jmxService;

    private JmxService getJmxServiceRef() {
        if (!jmxServiceFromManager) {
            return jmxService;
        }
        return (JmxService) instanceManager.getterCallback("jmxService");
    }

    private void setJmxServiceRef(JmxService jmxService) {
        if (!jmxServiceFromManager) {
            this.jmxService = jmxService;
            return;
        }
        instanceManager.setterCallback("jmxService", jmxService);
    }

    private boolean directoriesFromManager;

    /**
     * List of deploy directories to monitor (by default JOnAS_BASE/deploy)
     */
    private List<File> directories;

    private List getDirectoryList() {
        if (!directoriesFromManager) {
            return directories;
        }
        return (List) instanceManager.getterCallback("directories");
    }

    private void setDirectoryList(List directories) {
        if (!directoriesFromManager) {
            this.directories = directories;
            return;
        }
        instanceManager.setterCallback("directories", directories);
    }

    private boolean deployableMonitorFromManager;

    /**
     * The monitor engine
     */
    private DeployableMonitor deployableMonitor;

    private DeployableMonitor getDeployableMonitor() {
        if (!deployableMonitorFromManager) {
            return deployableMonitor;
        }
        return (DeployableMonitor) instanceManager.getterCallback("deployableMonitor");
    }

    private void setDeployableMonitor(DeployableMonitor deployableMonitor) {
        if (!deployableMonitorFromManager) {
            this.deployableMonitor = deployableMonitor;
            return;
        }
        instanceManager.setterCallback("deployableMonitor", deployableMonitor);
    }

    private boolean mbeanNameFromManager;

    private String mbeanName;

    private String getMbeanName() {
        if (!mbeanNameFromManager) {
            return mbeanName;
        }
        return (String) instanceManager.getterCallback("mbeanName");
    }

    private void setMbeanName(String mbeanName) {
        if (!mbeanNameFromManager) {
            this.mbeanName = mbeanName;
            return;
        }
        instanceManager.setterCallback("mbeanName", mbeanName);
    }

    /**
     * setComponentManager must run before anything else, because the flags it sets choose where
     * each of the following writes lands.
     */
    public DeployableMonitorService(InstanceManager manager) {
        setComponentManager(manager);
        if (initCallback) {
            instanceManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        }
        // Initialize logger
        setLogger(LogFactory.getLog(DeployableMonitor.class));
        // Default value is in development mode
        setDevelopmentMode(true);
        // Default JMXService
        setJmxServiceRef(null);
        // Fields are first set to null, then the list and monitor get their real values, so a
        // reference read before this point sees null.
        setDirectoryList(null);
        setDeployableMonitor(null);
        setMbeanName(null);
        // A mutable list is needed because doStart and setDirectories add to it in place and never
        // replace it.
        setDirectoryList(new LinkedList<File>());
        // Initialize deployable monitor
        setDeployableMonitor(new DeployableMonitor(this));
        if (initCallback) {
            instanceManager.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", null);
        }
    }

    /**
     * Start Method of the service interface
     */
    protected void doStart() throws ServiceException {
        if (doStartCallback) {
            instanceManager.entryCallback("doStart");
        }
        // For example, with JONAS_BASE "/opt/jb" on a Unix system this is "/opt/jb/deploy"; mkdirs
        // also creates missing parent directories, and its result is not checked.
        File defaultDirectory = new File(DEFAULT_DIRECTORY);
        if (!defaultDirectory.exists()) {
            getLogger().info("Creating default deploy directory ''{0}''", new Object[]{defaultDirectory});
            defaultDirectory.mkdirs();
        }
        // The list is kept across restarts, so the default directory is added once.
        if (!getDirectoryList().contains(defaultDirectory)) {
            getDirectoryList().add(defaultDirectory);
        }
        // The monitor is given the same list object that setDirectories later extends, and each
        // change is pushed to it again.
        getDeployableMonitor().setDirectories(getDirectoryList());
        getLogger().info("Use the deploy directories ''{0}'', development mode is ''{1}''",
                         new Object[]{getDirectoryList(), getDevelopmentMode()});
        // Without a JMX service no MBean is registered, mbeanName stays null, and doStop skips
        // unregistering.
        if (getJmxServiceRef() != null) {
            getJmxServiceRef().loadDescriptors(this.getClass().getPackage().getName(), this.getClass().getClassLoader());
            try {
                // The returned name is kept so firstCheckEnded can address this MBean later.
                setMbeanName(getJmxServiceRef().registerMBean(this));
            } catch (Exception e) {
                getLogger().warn("Cannot register MBean for Deployable Monitor service", new Object[]{e});
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // When isOSGi() is true, doStart registers and configures but does not start the thread,
        // so startMonitor must be called separately.
        if (!isOSGi()) {
            startMonitor();
        }
        if (doStartCallback) {
            instanceManager.exitCallback("doStart", null);
        }
    }

    /**
     * Delegate to the DeployableMonitor thread to start
     */
    public void startMonitor() {
        if (startMonitorCallback) {
            instanceManager.entryCallback("startMonitor");
        }
        getLogger().debug("Start DeployableMonitor", new Object[]{});
        // Starts the thread of the monitor built in the constructor, with the directories and
        // settings it has been given up to now.
        getDeployableMonitor().start();
        if (startMonitorCallback) {
            instanceManager.exitCallback("startMonitor", null);
        }
    }

    /**
     * Stop Method of the service interface
     */
    protected void doStop() throws ServiceException {
        if (doStopCallback) {
            instanceManager.entryCallback("doStop");
        }
        // Unregistration failures are logged as warnings so that the monitor below is still
        // stopped.
        if (getJmxServiceRef() != null) {
            try {
                getJmxServiceRef().unregisterMBean(this);
            } catch (Exception e) {
                getLogger().warn("Cannot unregister MBean for Deployable Monitor service", new Object[]{e});
            }
        }
        // Stop the thread; the same monitor, with its settings, starts again on a later start
        getDeployableMonitor().stopOrder();
        if (doStopCallback) {
            instanceManager.exitCallback("doStop", null);
        }
    }

    /**
     * Set the service to "development mode"
     *
     * @param mode if true development mode is on, else is off
     */
    public void setDevelopment(boolean mode) {
        if (setDevelopmentCallback) {
            instanceManager.entryCallback("setDevelopmentboolean");
        }
        setDevelopmentMode(mode);
        // The mode is stored both here and in the monitor; only the monitor's copy affects
        // scanning, while this copy feeds the startup log message.
        getDeployableMonitor().setDevelopmentMode(mode);
        if (setDevelopmentCallback) {
            instanceManager.exitCallback("setDevelopmentboolean", null);
        }
    }

    /**
     * Set the directories to monitor
     *
     * @param dirs a comma coma list of directories to monitor
     */
    public void setDirectories(String dirs) {
        if (setDirectoriesCallback) {
            instanceManager.entryCallback("setDirectoriesjava_lang_String");
        }
        // Put the provided directories to the list
        List<String> additionalDirectories = convertToList(dirs);
        // Each entry is resolved on its own, so one missing directory only produces a warning and
        // does not stop the others from being added.
        for (String dir : additionalDirectories) {
            File tmpFile = new File(dir);
            // Relative names are resolved against JONAS_BASE; with JONAS_BASE "/opt/jb", "apps"
            // becomes "/opt/jb/apps", while "/srv/apps" is used as is.
            if (!tmpFile.isAbsolute()) {
                tmpFile = new File(JONAS_BASE + File.separator + dir);
            }
            if (!tmpFile.exists()) {
                getLogger().warn("The given directory ''{0}'' is neither present on the filesystem or in JONAS_BASE ''{1}''",
                                 new Object[]{tmpFile, JONAS_BASE});
            } else {
                // No duplicate check is made here, unlike the default directory in doStart, so the
                // same directory given twice appears twice in the list.
                getDirectoryList().add(tmpFile);
            }
        }
        // The whole list is passed again, so directories added before this call stay monitored.
        getDeployableMonitor().setDirectories(getDirectoryList());
        if (setDirectoriesCallback) {
            instanceManager.exitCallback("setDirectoriesjava_lang_String", null);
        }
    }

    /**
     * Set the Exclusion list
     *
     * @param exclusionList a comma coma list of patterns of files that the monitored does not have to take in account
     */
    public void setExclusions(String exclusionList) {
        if (setExclusionsCallback) {
            instanceManager.entryCallback("setExclusionsjava_lang_String");
        }
        // The patterns go straight to the monitor and are not kept in this class.
        List<String> exclusions = convertToList(exclusionList);
        getDeployableMonitor().setExclusionPatterns(exclusions);
        if (setExclusionsCallback) {
            instanceManager.exitCallback("setExclusionsjava_lang_String", null);
        }
    }

    /**
     * The setter for the deployerManager field
     *
     * @param deployerManager the new deployer manager
     */
    public void setDeployerManager(IDeployerManager deployerManager) {
        if (setDeployerManagerCallback) {
            instanceManager.entryCallback("setDeployerManagerorg_ow2_util_ee_deploy_api_deployer_IDeployerManager");
        }
        // The deployer manager is held only by the monitor, which uses it to deploy what it finds.
        getDeployableMonitor().setDeployerManager(deployerManager);
        if (setDeployerManagerCallback) {
            instanceManager.exitCallback("setDeployerManagerorg_ow2_util_ee_deploy_api_deployer_IDeployerManager", null);
        }
    }

    /**
     * Setter for the JMX service to use
     *
     * @param jmxService the JMX service to use
     */
    public void setJmxService(JmxService jmxService) {
        if (setJmxServiceCallback) {
            instanceManager.entryCallback("setJmxServiceorg_ow2_jonas_jmx_JmxService");
        }
        // Only stores the reference; the MBean is registered on the next doStart, not here.
        setJmxServiceRef(jmxService);
        if (setJmxServiceCallback) {
            instanceManager.exitCallback("setJmxServiceorg_ow2_jonas_jmx_JmxService", null);
        }
    }

    /**
     * Called by the DeployableMonitor when it has finished to compute the deployable list.
     */
    public void firstCheckEnded() {
        if (firstCheckEndedCallback) {
            instanceManager.entryCallback("firstCheckEnded");
        }
        // Notify that deployment finished by changing the state MBean attribute
        if (isOSGi()) {
            try {
                ObjectName on = ObjectName.getInstance(getMbeanName());
                // The attribute is set through the JMX server on the name that doStart stored, so
                // an MBean must have been registered for this to succeed; any failure is logged
                // without the exception.
                Attribute att = new Attribute("readyToRunning", true);
                getJmxServiceRef().getJmxServer().setAttribute(on, att);
            } catch (Exception e) {
                getLogger().warn("Problem when trying to modify 'readyToRunning' attribute", new Object[]{});
            }
        }
        if (firstCheckEndedCallback) {
            instanceManager.exitCallback("firstCheckEnded", null);
        }
    }

    /**
     * Reads which fields and methods the manager has registered and sets the matching flags; a
     * null set leaves all of that group false, so plain fields are used and no callbacks are
     * fired.
     */
    private void setComponentManager(InstanceManager manager) {
        this.instanceManager = manager;
        Set registredFields = instanceManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("DEVELOPMENT_MODE_PROPERTY")) {
                this.developmentPropertyFromManager = true;
            }
            if (registredFields.contains("DIRECTORIES_LIST_PROPERTY")) {
                this.directoriesPropertyFromManager = true;
            }
            if (registredFields.contains("directories")) {
                this.directoriesFromManager = true;
            }
            if (registredFields.contains("JONAS_BASE")) {
                this.jonasBaseFromManager = true;
            }
            if (registredFields.contains("mbeanName")) {
                this.mbeanNameFromManager = true;
            }
            if (registredFields.contains("developmentMode")) {
                this.developmentModeFromManager = true;
            }
            if (registredFields.contains("deployableMonitor")) {
                this.deployableMonitorFromManager = true;
            }
            if (registredFields.contains("logger")) {
                this.loggerFromManager = true;
            }
            if (registredFields.contains("DEFAULT_DIRECTORY")) {
                this.defaultDirectoryFromManager = true;
            }
            if (registredFields.contains("jmxService")) {
                this.jmxServiceFromManager = true;
            }
        }
        // Method keys combine the method name with its parameter types, for example
        // "setDirectoriesjava_lang_String", and must match the strings passed to entryCallback and
        // exitCallback.
        Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                this.initCallback = true;
            }
            if (registredMethods.contains("doStart")) {
                this.doStartCallback = true;
            }
            if (registredMethods.contains("startMonitor")) {
                this.startMonitorCallback = true;
            }
            if (registredMethods.contains("doStop")) {
                this.doStopCallback = true;
            }
            if (registredMethods.contains("setDevelopmentboolean")) {
                this.setDevelopmentCallback = true;
            }
            if (registredMethods.contains("setDirectoriesjava_lang_String")) {
                this.setDirectoriesCallback = true;
            }
            if (registredMethods.contains("setExclusionsjava_lang_String")) {
                this.setExclusionsCallback = true;
            }
            if (registredMethods.contains("setDeployerManagerorg_ow2_util_ee_deploy_api_deployer_IDeployerManager")) {
                this.setDeployerManagerCallback = true;
            }
            if (registredMethods.contains("setJmxServiceorg_ow2_jonas_jmx_JmxService")) {
                this.setJmxServiceCallback = true;
            }
            if (registredMethods.contains("firstCheckEnded")) {
                this.firstCheckEndedCallback = true;
            }
        }
    }

    /**
     * Returns the same manager given to the constructor, which is the ComponentInstance this
     * object belongs to.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }

    // Flags set when the instance manager handles the matching constant fields
    private boolean developmentPropertyFromManager;

    private boolean directoriesPropertyFromManager;

    private boolean jonasBaseFromManager;

    private boolean defaultDirectoryFromManager;

    /**
     * When true, the constructor reports its entry and exit to the manager; each flag below does
     * the same for the method its name matches.
     */
    private boolean initCallback;

    private boolean doStartCallback;

    private boolean startMonitorCallback;

    private boolean doStopCallback;

    private boolean setDevelopmentCallback;

    private boolean setDirectoriesCallback;

    private boolean setExclusionsCallback;

    private boolean setDeployerManagerCallback;

    private boolean setJmxServiceCallback;

    private boolean firstCheckEndedCallback;
}
