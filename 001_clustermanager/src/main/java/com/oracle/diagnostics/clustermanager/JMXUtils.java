/*
 * Opens and keeps three remote JMX connections to the admin server's domain runtime, server
 * runtime and edit MBean servers over t3. The host, port and credentials come from
 * ClusterManagerConfig. All three are opened together on the first getInstance call, and later
 * calls return the same instance. The static ObjectNames name each server's service MBean and
 * serve as starting points for lookups. getAttribute follows dotted attribute paths from them, one
 * getAttribute round trip per segment.
 */
package com.oracle.diagnostics.clustermanager;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class JMXUtils {

  public static final ObjectName domainRuntimeService;
  public static final ObjectName runtimeService;
  public static final ObjectName editService;

  private JMXConnector domainRuntimeConnector;
  private JMXConnector serverRuntimeConnector;
  private JMXConnector editConnector;
  private MBeanServerConnection domainRuntimeConnection;
  private MBeanServerConnection serverRuntimeConnection;
  private MBeanServerConnection editConnection;
  private static JMXUtils SINGLETON;

  static {
    try {
      // These are built during class initialisation; a malformed name becomes an AssertionError
      // that fails class loading.
      domainRuntimeService = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
      runtimeService = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
      editService = new ObjectName("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
    } catch (MalformedObjectNameException e) {
      // Should NEVER happen
      throw new AssertionError(e.getMessage());
    }
  }

  /**
   * Connects in the order domain runtime, server runtime, edit. An IOException from any of them
   * escapes before SINGLETON is assigned, so the next getInstance call tries all three again.
   */
  private JMXUtils() throws IOException {
    ClusterManagerConfig config = ClusterManagerConfig.getInstance();
    String host = config.getAdminHost();
    int port = config.getAdminPort();
    String user = config.getAdminUser();
    String pass = config.getAdminPass();
    this.domainRuntimeConnector = getDomainRuntimeConnector(host, port, user, pass);
    this.domainRuntimeConnection = domainRuntimeConnector.getMBeanServerConnection();
    this.serverRuntimeConnector = getRuntimeConnector(host, port, user, pass);
    this.serverRuntimeConnection = serverRuntimeConnector.getMBeanServerConnection();
    this.editConnector = getEditConnector(host, port, user, pass);
    this.editConnection = editConnector.getMBeanServerConnection();
  }

  /**
   * Synchronized so that the notification thread and job threads calling at the same moment cannot
   * both build an instance.
   */
  static public synchronized JMXUtils getInstance() throws IOException {
    if (SINGLETON == null) SINGLETON = new JMXUtils();
    return SINGLETON;
  }

  public MBeanServerConnection getDomainRuntimeConnection() {
    return domainRuntimeConnection;
  }

  public MBeanServerConnection getServerRuntimeConnection() {
    return serverRuntimeConnection;
  }

  public MBeanServerConnection getEditConnection() {
    return editConnection;
  }

  private static JMXConnector getDomainRuntimeConnector(String hostname, int port, String username, String password) throws IOException {
    String mserver = "weblogic.management.mbeanservers.domainruntime";
    return getConnector(hostname, port, mserver, username, password);
  }

   private static JMXConnector getRuntimeConnector(String hostname, int port, String username, String password) throws IOException {
    String mserver = "weblogic.management.mbeanservers.runtime";
    return getConnector(hostname, port, mserver, username, password);
  }

  private static JMXConnector getEditConnector(String hostname, int port, String username, String password) throws IOException {
    String mserver = "weblogic.management.mbeanservers.edit";
    return getConnector(hostname, port, mserver, username, password);
  }

  private static JMXConnector getConnector(String host, int port, String mserver, String username, String password) throws IOException {
    final String protocol = "t3";
    final String jndiroot = "/jndi/";
    JMXServiceURL serviceURL = new JMXServiceURL(protocol, host, port, jndiroot + mserver);

    System.out.println("Connecting with serviceURL: " + serviceURL);

    Hashtable h = new Hashtable();
    // Credentials are added only when configured, so a null user or password connects without that
    // environment entry.
    if (username != null)
      h.put(Context.SECURITY_PRINCIPAL, username);
    if (password != null)
      h.put(Context.SECURITY_CREDENTIALS, password);
    // Tells JMXConnectorFactory which package holds the client provider for the t3 protocol.
    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
            "weblogic.management.remote");
    return JMXConnectorFactory.connect(serviceURL, h);
  }

  public static Object getAttribute(MBeanServerConnection conn, ObjectName obj, String nestedAttribute) throws IOException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
    // Every segment but the last must yield an ObjectName; the last segment's value is returned as
    // is. For example, ServerRuntime.WLDFRuntime.X from runtimeService reads ServerRuntime, then
    // WLDFRuntime on that result, then X. A path with no dots skips the loop and reads one
    // attribute directly.
    String[] toks = nestedAttribute.split("\\.");
    int len = toks.length;
    for(int i=0; i < len-1; i++) {
      obj = (ObjectName)conn.getAttribute(obj, toks[i]);
    }
    return conn.getAttribute(obj, toks[len-1]);
  }
}
