/*
 * Listens for WLDF watch notifications from the server runtime and turns the ones named after the
 * configured high-mark and low-mark watches into ClusterResizeJob work items. The constructor
 * registers this object as a listener on the watch notification source, and cleanup removes that
 * same registration. Both look up the source through the same nested attribute path on the server
 * runtime connection. Jobs are queued on a work manager looked up or created under a fixed name,
 * so notifications return quickly and the JMX calls run on the work manager's threads.
 */
package com.oracle.diagnostics.clustermanager;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.i18n.logging.NonCatalogLogger;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

public class ClusterManager implements NotificationListener {

  private String clusterName;
  private WorkManager workManager;
  private ClusterManagerConfig config = ClusterManagerConfig.getInstance();
  private JMXUtils jmxUtils;

  public static final NonCatalogLogger logger = new NonCatalogLogger("ClusterManager");
  public static final DebugLogger DEBUG = DebugLogger.getDebugLogger("WLDFClusterManager");

  ClusterManager(String clusterName) throws Exception {
    this.clusterName = clusterName;
    jmxUtils = JMXUtils.getInstance();
    // The name is fixed, so every ClusterManager in this process passes the same name and the same
    // constraint values, 1 and 1.
    workManager = WorkManagerFactory.getInstance().findOrCreate("CLUSTER_MGR_WM",1, 1);
    addHandler();
  }

  void cleanup() throws Exception {
    MBeanServerConnection conn = jmxUtils.getServerRuntimeConnection();
    ObjectName watchSource = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.runtimeService,
            "ServerRuntime.WLDFRuntime.WLDFWatchNotificationRuntime.WLDFWatchJMXNotificationSource");
    // Must name the same source object and listener used in addHandler; otherwise
    // removeNotificationListener has no matching registration to remove.
    conn.removeNotificationListener(watchSource, this);
  }

  private void addHandler() throws Exception {
    MBeanServerConnection conn = jmxUtils.getServerRuntimeConnection();
    ObjectName watchSource = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.runtimeService,
            "ServerRuntime.WLDFRuntime.WLDFWatchNotificationRuntime.WLDFWatchJMXNotificationSource");
    conn.addNotificationListener(watchSource, this, null, null);
  }

  @Override
  public void handleNotification(Notification notification, Object handback) {
    System.out.println((new Date()).toString() + " - Got notification" + notification + " - " + handback);
    try {
      // The watch name is read from the notification's user data map under the key WatchName.
      Map data = (Map)notification.getUserData();
      String watchName = (String)data.get("WatchName");
      // The configured name is the receiver of equals, so a notification without a WatchName entry
      // simply matches neither mark. Watches with any other name are ignored.
      if(config.getHighMark().equals(watchName)) {
        workManager.schedule(new ClusterResizeJob(true, clusterName));
      } else if(config.getLowMark().equals(watchName)) {
        workManager.schedule(new ClusterResizeJob(false, clusterName));
      }
    } catch(IOException ioe) {
      // An IOException here comes from ClusterResizeJob's constructor, which may have to open the
      // JMX connections through JMXUtils.getInstance.
      logger.error("Unable to schedule job", ioe);
    }
  }

}
