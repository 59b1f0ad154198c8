/*
 * A work item that adds or removes one running server in a dynamic cluster. run first stores a
 * ClusterInfo snapshot in clusterInfo, and scaleUp, scaleDown and updateMaxServerCount all read
 * it, so they rely on run having set it. Scaling up restarts a SHUTDOWN member if there is one.
 * Otherwise, while the member count is below maxServers, it raises MaximumDynamicServerCount
 * through an edit session and starts the member that appears. Scaling down stops the last running
 * member in listing order, if more than minServers are running. It can also lower the maximum once
 * that member has shut down.
 */
package com.oracle.diagnostics.clustermanager;

import java.io.IOException;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import weblogic.i18n.logging.NonCatalogLogger;
import weblogic.work.WorkAdapter;

class ClusterResizeJob extends WorkAdapter {
  private boolean up;
  private String clusterName;
  private ClusterInfo clusterInfo;
  private NonCatalogLogger logger = ClusterManager.logger;
  private ClusterManagerConfig config = ClusterManagerConfig.getInstance();
  private JMXUtils jmxUtils;

  ClusterResizeJob(boolean up, String clusterName) throws IOException {
    this.up = up;
    this.clusterName = clusterName;
    this.jmxUtils = JMXUtils.getInstance();
  }

  /**
   * Changes MaximumDynamicServerCount by plus or minus one inside a single edit session:
   * startEdit, set, save, activate. When scaling up, it returns the first member name in a fresh
   * snapshot that the old snapshot lacks; for example, old A,B and new A,B,C returns C. In all
   * other cases it returns null, including when the edit lock or the cluster lookup fails.
   */
  private ClusterMember updateMaxServerCount(boolean up) throws IOException, MBeanException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, InvalidAttributeValueException {
    int incr = up ? 1 : -1;
    logger.notice((up ? "Adding" : "Removing ") + " a server in cluster " + clusterName);
    MBeanServerConnection conn = jmxUtils.getEditConnection();
    ObjectName cfgMgr = (ObjectName)conn.getAttribute(JMXUtils.editService, "ConfigurationManager");
    ObjectName cfgRoot = (ObjectName)conn.invoke(cfgMgr, "startEdit", new Object[]{new Integer(60000), new Integer(120000)}, new String[]{"java.lang.Integer", "java.lang.Integer"});
    // A null return from startEdit is treated as failure to obtain the edit lock, and nothing is
    // changed.
    if(cfgRoot == null) {
      logger.error("Unable to get edit lock");
      return null;
    }
    ObjectName clusterObj = (ObjectName)conn.invoke(cfgRoot, "lookupCluster", new String[] {clusterName}, new String[] {String.class.getName()});
    if(clusterObj == null) {
      logger.error("Unable to find cluster " + clusterName);
      // Cancels the edit started above before returning, so the session is not left open when the
      // cluster does not exist.
      conn.invoke(cfgMgr, "cancelEdit", null, null);
      return null;
    }
    ObjectName dynServersObj = (ObjectName)conn.getAttribute(clusterObj, "DynamicServers");
    int maxSize = (Integer)conn.getAttribute(dynServersObj, "MaximumDynamicServerCount");
    Attribute attr = new Attribute("MaximumDynamicServerCount", new Integer(maxSize + incr));
    conn.setAttribute(dynServersObj, attr);
    conn.invoke(cfgMgr, "save", null, null);
    conn.invoke(cfgMgr, "activate", new Object[]{new Long(120000)}, new String[]{"java.lang.Long"});
    // The cluster is re-read after activate so the newly allowed member can be found by comparison
    // with the snapshot taken in run.
    ClusterInfo newInfo = ClusterInfo.getClusterInfo(clusterName);
    if(up) {
      String[] memberNames = newInfo.getMemberNames();
      for(String name : memberNames) {
        if(clusterInfo.getMember(name) == null) {
          return newInfo.getMember(name);
        }
      }
    }
    return null;
  }


  private boolean startStopServer(ClusterMember server, boolean startIt) {
    String name = server.getName();
    logger.notice((startIt ? "Starting" : "Stopping") + " server " + name);
    try {
      MBeanServerConnection domainRuntimeConnection = jmxUtils.getDomainRuntimeConnection();
      ObjectName drmbObj = (ObjectName)JMXUtils.getAttribute(domainRuntimeConnection,
              JMXUtils.domainRuntimeService, "DomainRuntime");
      ObjectName lifecycleObj = (ObjectName)domainRuntimeConnection.invoke(drmbObj, "lookupServerLifeCycleRuntime",
              new String[] {name}, new String[] {String.class.getName()});
      // Success means only that the invoke returned. Any exception is logged without its stack
      // trace and turned into false.
      domainRuntimeConnection.invoke(lifecycleObj, (startIt) ? "start" : "shutdown", null, null);
      // TODO check status
      return true;
    } catch(Exception ex) {
      logger.error("Unable to " + ((startIt) ? "start" : "stop")+ " server "+ name);
      return false;
    }
  }

  private void scaleUp() throws IOException, MBeanException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, InvalidAttributeValueException {
    logger.notice("Scaling up cluster " + clusterName);
    ClusterMember server = null;
    // The first member in getMemberNames order whose state is SHUTDOWN is restarted before the
    // cluster size is changed.
    for(String name : clusterInfo.getMemberNames()) {
      ClusterMember m = clusterInfo.getMember(name);
      if("SHUTDOWN".equals(m.getState())) {
        server = m;
        break;
      }
    }
    if(server == null) {
      // Compares the member count, not the running count, with maxServers. For example, 10 members
      // with the default maximum of 10 logs a warning and starts nothing.
      if(clusterInfo.size() < config.getMaxServers()) {
        server = updateMaxServerCount(true);
      } else {
        logger.warning("Cluster max size already reached. Cannot add server to cluster " +clusterName);
      }
    }
    if(server != null) {
      startStopServer(server, true);
    }
  }

  /**
   * Polls the member's lifecycle state once a second for up to 120 s; true once it is SHUTDOWN.
   */
  private boolean waitForServerShutdown(ClusterMember server) {
    try {
      for(int i = 0; i < 120; i++) {
        ClusterMember m = ClusterInfo.getClusterInfo(clusterName).getMember(server.getName());
        if(m != null && "SHUTDOWN".equals(m.getState())) {
          return true;
        }
        Thread.sleep(1000);
      }
    } catch(Exception ex) {
      logger.error("Unable to read the state of server " + server.getName(), ex);
    }
    return false;
  }

  private void scaleDown() throws IOException, MBeanException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, InvalidAttributeValueException {
    logger.notice("Scaling down cluster " + clusterName);
    ClusterMember server = null;
    String[] names = clusterInfo.getMemberNames();
    int runningCount = 0;
    for(String name : names) {
      ClusterMember m = clusterInfo.getMember(name);
      if(m.isRunning()) runningCount++;
    }
    // The minimum counts running servers. With minServers 2, two running servers blocks the stop,
    // and three running servers lets one stop, leaving two.
    if(runningCount <= config.getMinServers()) {
      logger.warning("Cluster has only "+runningCount+" running servers. Cannot shutdown and/or remove server.");
      return;
    }
    // Scans from the end, so the last running member in listing order is chosen; the loop stops as
    // soon as server is set.
    for(int i = names.length -1; server == null && i >= 0; i--) {
      String name = names[i];
      ClusterMember m = clusterInfo.getMember(name);
      if(m.isRunning()) server = m;
    }
    if(server != null) {
      boolean status = startStopServer(server, false);
      // Short-circuit order means the wait happens only when the stop call succeeded and the flag
      // is set. The maximum is lowered only if SHUTDOWN is seen within the wait, and the null
      // member returned for a decrease is ignored.
      if(status && config.getResizeOnScaledown() && waitForServerShutdown(server)) {
        updateMaxServerCount(false);
      }
    }
  }

  @Override
  public void run() {
    try {
      // The snapshot must be taken before scaleUp or scaleDown, because both read clusterInfo.
      // Every Throwable below is logged here and not rethrown to the work manager.
      clusterInfo = ClusterInfo.getClusterInfo(clusterName);
      if(up) {
        scaleUp();
      } else {
        scaleDown();
      }
    } catch(Throwable th) {
      logger.error("Cluster resize-job failed: ", th);
    }
  }

}
