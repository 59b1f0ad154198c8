/*
 * Builds one in-process MBean server of generic beans, linked by ObjectName-valued attributes in
 * the way the cluster manager navigates them, and exports it over RMI bound to the loopback
 * address.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Plain stand-in for the application server's admin server, a host program that is not rebuilt.
 * It holds only the MBeans and members that the cluster manager reads and calls, serves them as
 * the domain runtime, runtime and edit JMX servers over RMI on localhost, and emits one watch
 * notification for each line typed on standard input. It does not check user or password.
 * Arguments: port, cluster name, number of dynamic servers (all RUNNING).
 */
public class AdminServer {

  private static final RMIServerSocketFactory LOOPBACK =
          port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

  private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
  private final List<Bean> members = new ArrayList<>();
  // The registry and connector servers are held so that they stay exported.
  private final List<JMXConnectorServer> connectorServers = new ArrayList<>();
  private final Registry registry;
  private final Bean cluster;
  private final Bean dynamicServers;
  private final Bean watchSource;
  private long sequence;

  public AdminServer(int port, String clusterName, int size) throws Exception {
    System.setProperty("java.rmi.server.hostname", "localhost");
    Bean editService = bean("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean");
    Bean domainRuntimeService = bean("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
    Bean runtimeService = bean("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
    Bean configurationManager = bean("standin:Name=ConfigurationManager");
    Bean domain = bean("standin:Name=Domain");
    Bean domainRuntime = bean("standin:Name=DomainRuntime");
    cluster = bean("standin:Type=Cluster,Name=" + clusterName);
    dynamicServers = bean("standin:Name=DynamicServers");

    editService.attributes.put("ConfigurationManager", configurationManager.name);
    configurationManager.operations.put("startEdit", args -> domain.name);
    configurationManager.operations.put("save", args -> null);
    configurationManager.operations.put("cancelEdit", args -> null);
    configurationManager.operations.put("activate", args -> activate());
    domain.operations.put("lookupCluster", args -> clusterName.equals(args[0]) ? cluster.name : null);
    cluster.attributes.put("DynamicServers", dynamicServers.name);
    dynamicServers.attributes.put("MaximumDynamicServerCount", size);
    domainRuntimeService.attributes.put("DomainConfiguration", domain.name);
    domainRuntimeService.attributes.put("DomainRuntime", domainRuntime.name);
    domainRuntime.operations.put("lookupServerLifeCycleRuntime", args -> lookupServer((String)args[0]));
    Bean parent = runtimeService;
    for(String attribute : new String[] {"ServerRuntime", "WLDFRuntime", "WLDFWatchNotificationRuntime", "WLDFWatchJMXNotificationSource"}) {
      Bean child = bean("standin:Name=" + attribute);
      parent.attributes.put(attribute, child.name);
      parent = child;
    }
    watchSource = parent;
    activate();
    for(Bean member : members) {
      member.attributes.put("State", "RUNNING");
    }

    registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
    // All three connectors serve the same MBeanServer, so edit, runtime and domain runtime see the
    // same beans, unlike WebLogic, where these are separate MBean servers.
    for(String mserver : new String[] {"domainruntime", "runtime", "edit"}) {
      JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/weblogic.management.mbeanservers." + mserver);
      JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
              Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK), mbeanServer);
      connectorServer.start();
      connectorServers.add(connectorServer);
    }
  }

  /** Emits one watch notification whose user data maps WatchName to the given name. */
  public synchronized void fire(String watchName) {
    Notification notification = new Notification("standin.watch", watchSource.name, ++sequence, watchName);
    notification.setUserData(Map.of("WatchName", watchName));
    watchSource.sendNotification(notification);
  }

  /** Applies MaximumDynamicServerCount: new members start SHUTDOWN, the highest-numbered go first. */
  private synchronized Object activate() throws JMException {
    int count = (Integer)dynamicServers.attributes.get("MaximumDynamicServerCount");
    if(count != members.size()) {
      System.out.println("MaximumDynamicServerCount is now " + count);
    }
    while(members.size() < count) {
      String name = "Server-" + (members.size() + 1);
      Bean member = bean("standin:Type=Server,Name=" + name);
      member.attributes.put("Name", name);
      member.attributes.put("State", "SHUTDOWN");
      member.operations.put("start", args -> setState(member, "RUNNING"));
      member.operations.put("shutdown", args -> setState(member, "SHUTDOWN"));
      members.add(member);
    }
    while(members.size() > count) {
      Bean member = members.remove(members.size() - 1);
      mbeanServer.unregisterMBean(member.name);
      System.out.println("Removed " + member.attributes.get("Name"));
    }
    cluster.attributes.put("Servers", members.stream().map(member -> member.name).toArray(ObjectName[]::new));
    return null;
  }

  private synchronized ObjectName lookupServer(String name) {
    return members.stream().filter(member -> name.equals(member.attributes.get("Name")))
            .map(member -> member.name).findFirst().orElse(null);
  }

  private Object setState(Bean member, String state) {
    member.attributes.put("State", state);
    System.out.println(member.attributes.get("Name") + " is now " + state);
    return null;
  }

  private Bean bean(String name) throws JMException {
    Bean bean = new Bean(new ObjectName(name));
    mbeanServer.registerMBean(bean, bean.name);
    return bean;
  }

  interface Operation {
    Object invoke(Object[] args) throws Exception;
  }

  /** A generic MBean: attributes by name, operations by name, and notifications. */
  static class Bean extends NotificationBroadcasterSupport implements DynamicMBean {
    final ObjectName name;
    final Map<String, Object> attributes = new ConcurrentHashMap<>();
    final Map<String, Operation> operations = new ConcurrentHashMap<>();

    Bean(ObjectName name) {
      this.name = name;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
      Object value = attributes.get(attribute);
      if(value == null) {
        throw new AttributeNotFoundException(attribute);
      }
      return value;
    }

    @Override
    public void setAttribute(Attribute attribute) {
      attributes.put(attribute.getName(), attribute.getValue());
    }

    @Override
    public AttributeList getAttributes(String[] names) {
      // Returns an empty list whatever names are asked for, unlike the DynamicMBean contract,
      // under which getAttributes returns the values it could read.
      return new AttributeList();
    }

    @Override
    public AttributeList setAttributes(AttributeList list) {
      // Sets nothing and returns an empty list, whereas the DynamicMBean contract sets the given
      // attributes and returns those it set.
      return new AttributeList();
    }

    @Override
    public Object invoke(String operation, Object[] args, String[] signature) throws MBeanException, ReflectionException {
      Operation op = operations.get(operation);
      if(op == null) {
        throw new ReflectionException(new NoSuchMethodException(operation));
      }
      try {
        return op.invoke(args);
      } catch(Exception ex) {
        throw new MBeanException(ex);
      }
    }

    @Override
    public MBeanInfo getMBeanInfo() {
      // The MBeanInfo describes no attributes, operations or notifications, so clients that rely
      // on metadata see none of what the maps hold.
      return new MBeanInfo(Bean.class.getName(), null, null, null, null, null);
    }
  }

  public static void main(String[] args) throws Exception {
    AdminServer server = new AdminServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
    System.out.println("Admin server stand-in on localhost:" + args[0] + "; type a watch name, such as High_Mark, to fire it");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for(String line; (line = in.readLine()) != null; ) {
      server.fire(line.trim());
    }
  }
}
