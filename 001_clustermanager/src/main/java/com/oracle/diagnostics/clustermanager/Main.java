/*
 * Creates a ClusterManager for the configured cluster name when the EJB container starts this
 * singleton, and asks it to clean up when the container destroys it. Construction errors are only
 * logged, not thrown, so startup goes on without a manager.
 */
package com.oracle.diagnostics.clustermanager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
public class Main {
    
    private static final String VERSION = "0.1";
    
    /**
     * Stays null until initialize succeeds, and remains null if the ClusterManager constructor
     * throws.
     */
    private ClusterManager clusterManager;
    
    @PostConstruct
    public void initialize() {
        
        ClusterManager.logger.notice("WLDF ClusterManager (" + VERSION + ")");

        ClusterManagerConfig config = ClusterManagerConfig.getInstance();
        String clusterName = config.getClusterName();

        try {
            this.clusterManager = new ClusterManager(clusterName);
        }
        catch (Exception ex) {
            ClusterManager.logger.error("Initialization failed", ex);
        }
    }
    
    @PreDestroy
    public void terminate() {
        ClusterManager.logger.notice("ClusterManager: terminate");
        
        try {
            // If initialization failed, the field is null and this call throws a
            // NullPointerException, which the catch below logs.
            this.clusterManager.cleanup();
        } catch (Exception ex) {
            ClusterManager.logger.error("Cleanup failed", ex);
        }
    }
    
    // Entry point for running this Java program directly, outside
    // the EJB container; the container does not call main().
    public static void main(String[] args) throws Exception {
        Main pgm = new Main();
        pgm.initialize();

        // The loop never exits, so the process runs until it is killed and terminate is never
        // called on this path.
        while (true) {
            Thread.sleep(10000);
        }
    }

}
