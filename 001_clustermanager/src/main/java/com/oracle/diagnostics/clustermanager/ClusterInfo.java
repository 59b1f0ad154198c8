/*
 * Builds a snapshot of one cluster from the domain runtime JMX connection. It resolves the
 * cluster's configuration MBean through the domain's lookupCluster operation, then looks up each
 * configured server's lifecycle runtime and reads its State. Members go into a TreeMap keyed by
 * name, so getMemberNames returns plain string order, such as Server-10 before Server-2. Each
 * getClusterInfo call reads a new snapshot, and nothing refreshes it afterwards.
 */
package com.oracle.diagnostics.clustermanager;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * A snapshot of a cluster's members and their lifecycle states, read from the domain runtime tree.
 */
class ClusterInfo {

  private final Map<String, ClusterMember> members = new TreeMap<>();

  static ClusterInfo getClusterInfo(String clusterName) throws IOException, MBeanException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException {
    MBeanServerConnection conn = JMXUtils.getInstance().getDomainRuntimeConnection();
    ObjectName domain = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.domainRuntimeService, "DomainConfiguration");
    ObjectName clusterObj = (ObjectName)conn.invoke(domain, "lookupCluster", new String[] {clusterName}, new String[] {String.class.getName()});
    ObjectName drmbObj = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.domainRuntimeService, "DomainRuntime");
    ClusterInfo info = new ClusterInfo();
    // Servers comes from the cluster configuration, so a member that is shut down is still listed,
    // with its lifecycle state.
    for(ObjectName serverObj : (ObjectName[])JMXUtils.getAttribute(conn, clusterObj, "Servers")) {
      String name = (String)JMXUtils.getAttribute(conn, serverObj, "Name");
      ObjectName lifecycleObj = (ObjectName)conn.invoke(drmbObj, "lookupServerLifeCycleRuntime",
              new String[] {name}, new String[] {String.class.getName()});
      info.members.put(name, new ClusterMember(name, (String)JMXUtils.getAttribute(conn, lifecycleObj, "State")));
    }
    return info;
  }

  /** The member names in name order. */
  String[] getMemberNames() {
    return members.keySet().toArray(new String[0]);
  }

  ClusterMember getMember(String name) {
    // Gives null for a name that is not in this snapshot.
    return members.get(name);
  }

  int size() {
    return members.size();
  }
}
