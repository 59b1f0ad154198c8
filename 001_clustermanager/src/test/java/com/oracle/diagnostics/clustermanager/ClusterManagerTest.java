/*
 * The setup starts the admin server in this JVM on a free port with two running members. It writes
 * a properties file and points the config system property at it before Main.initialize reads it.
 * It then attaches its own listener to the watch notification source. Each case fires watch names
 * and compares the members afterwards as a sorted Name=STATE string. Each case starts from the
 * cluster the previous one left, so a, b, c and d must run in that order.
 */
package com.oracle.diagnostics.clustermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.AdminServer;
import weblogic.work.WorkAdapter;
import weblogic.work.WorkManagerFactory;

/**
 * Runs the cluster manager against the admin-server stand-in in this JVM. Settings and JMX
 * connections are read once a JVM, so the cases run in name order on one cluster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterManagerTest {

  private static final String CLUSTER = "DynamicCluster-1";
  private static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
  private static AdminServer adminServer;
  private static Main main;

  @BeforeClass
  public static void start() throws Exception {
    int port;
    // Port 0 asks the OS for a free port, and closing the socket releases it for the registry that
    // AdminServer creates on it.
    try(ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    adminServer = new AdminServer(port, CLUSTER, 2);
    // adminHost, highMark and lowMark are left to their defaults.
    File settings = File.createTempFile("clustermanager", ".properties");
    settings.deleteOnExit();
    // Both values are written as is: the padded maxServers and the upper-case TRUE. The later
    // cases expect growth to three members and removal on scale down, so both must take effect.
    Files.writeString(settings.toPath(), "adminPort=" + port + "\nclusterName=" + CLUSTER
            + "\nminServers=1\nmaxServers= 3 \nremoveServerOnScaleDown=TRUE\n");
    System.setProperty("com.oracle.diagnostics.clustermanager.config", settings.getPath());
    main = new Main();
    main.initialize();
    MBeanServerConnection conn = JMXUtils.getInstance().getServerRuntimeConnection();
    ObjectName watchSource = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.runtimeService,
            "ServerRuntime.WLDFRuntime.WLDFWatchNotificationRuntime.WLDFWatchJMXNotificationSource");
    // This listener only records each WatchName in seen, and fire uses those names to tell when
    // its notifications have passed through the source.
    conn.addNotificationListener(watchSource, (n, h) -> seen.add(((Map)n.getUserData()).get("WatchName")), null, null);
  }

  /**
   * Fires the watch, then a sentinel: once this test's listener sees the sentinel, the cluster
   * manager has been handed the watch, and a marker run on its work manager waits for the job.
   */
  private static String fire(String watchName) throws Exception {
    adminServer.fire(watchName);
    adminServer.fire("Sentinel");
    Object seenName;
    // Names queued earlier, such as the watch itself, are discarded until the sentinel arrives,
    // and a gap of 30 s fails the test.
    do {
      seenName = seen.poll(30, TimeUnit.SECONDS);
      assertNotNull("no notification within 30 s", seenName);
    } while(!"Sentinel".equals(seenName));
    CountDownLatch done = new CountDownLatch(1);
    // In this JVM findOrCreate returns the manager already registered under this name, if any.
    // With one thread, the marker runs only after work scheduled there earlier has finished.
    WorkManagerFactory.getInstance().findOrCreate("CLUSTER_MGR_WM", 1, 1).schedule(new WorkAdapter() {
      @Override
      public void run() {
        done.countDown();
      }
    });
    assertTrue(done.await(180, TimeUnit.SECONDS));
    return members();
  }

  /**
   * Reads a fresh snapshot and joins it, for example Server-1=RUNNING Server-2=SHUTDOWN; trim
   * drops the trailing space.
   */
  private static String members() throws Exception {
    ClusterInfo info = ClusterInfo.getClusterInfo(CLUSTER);
    StringBuilder text = new StringBuilder();
    for(String name : info.getMemberNames()) {
      text.append(name).append('=').append(info.getMember(name).getState()).append(' ');
    }
    return text.toString().trim();
  }

  /**
   * Drives a member's lifecycle directly through its lifecycle runtime MBean, outside the cluster
   * manager, to set up the state a case needs.
   */
  private static void lifecycle(String server, String operation) throws Exception {
    MBeanServerConnection conn = JMXUtils.getInstance().getDomainRuntimeConnection();
    ObjectName domainRuntime = (ObjectName)JMXUtils.getAttribute(conn, JMXUtils.domainRuntimeService, "DomainRuntime");
    ObjectName lifecycle = (ObjectName)conn.invoke(domainRuntime, "lookupServerLifeCycleRuntime",
            new String[] {server}, new String[] {String.class.getName()});
    conn.invoke(lifecycle, operation, null, null);
  }

  @Test
  public void a_otherWatchNamesAreIgnored() throws Exception {
    // Both members stay running and the count stays at two.
    assertEquals("Server-1=RUNNING Server-2=RUNNING", fire("Other_Mark"));
  }

  @Test
  public void b_highMarkStartsAShutdownMemberThenGrowsUpToMaxServers() throws Exception {
    // With Server-2 shut down, the first High_Mark restarts it without adding a member. The second
    // adds Server-3, and the third changes nothing because maxServers is 3.
    lifecycle("Server-2", "shutdown");
    assertEquals("Server-1=RUNNING Server-2=RUNNING", fire("High_Mark"));
    assertEquals("Server-1=RUNNING Server-2=RUNNING Server-3=RUNNING", fire("High_Mark"));
    assertEquals("Server-1=RUNNING Server-2=RUNNING Server-3=RUNNING", fire("High_Mark"));
  }

  @Test
  public void c_lowMarkStopsAndRemovesTheLastRunningMemberDownToMinServers() throws Exception {
    // From three running members, one Low_Mark stops and removes Server-3. Once Server-2 is shut
    // down only one member runs, equal to minServers, so the second Low_Mark changes nothing.
    assertEquals("Server-1=RUNNING Server-2=RUNNING", fire("Low_Mark"));
    lifecycle("Server-2", "shutdown");
    assertEquals("Server-1=RUNNING Server-2=SHUTDOWN", fire("Low_Mark"));
  }

  @Test
  public void d_terminateRemovesTheListener() throws Exception {
    // A High_Mark that would restart Server-2 now leaves it SHUTDOWN.
    main.terminate();
    assertEquals("Server-1=RUNNING Server-2=SHUTDOWN", fire("High_Mark"));
  }
}
