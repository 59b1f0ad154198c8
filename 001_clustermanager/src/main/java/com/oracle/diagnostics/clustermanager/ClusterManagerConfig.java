/*
 * Reads the cluster manager settings from a properties file into one instance, built while the
 * class is initialised and shared through getInstance. The file path comes from a system property
 * or a relative default, which resolves against the working directory. Each setting that is
 * missing or unparsable falls back to its default. If the file cannot be opened or loaded, every
 * field keeps its initializer, so adminHost, adminUser and adminPass stay null, adminPort stays 0
 * and clusterName stays null. Only the sizing and watch-name fields have defaults in that case.
 */
package com.oracle.diagnostics.clustermanager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ClusterManagerConfig {

  private static final String CONFIG_FILE_PROP = "com.oracle.diagnostics.clustermanager.config";
  private static final String CONFIG_FILE_DEFAULT = "config/diagnostics/clustermanager.properties";
  /**
   * This is read once, at class initialisation, so setting the system property later has no
   * effect.
   */
  private static final String CONFIG_FILE = System.getProperty(CONFIG_FILE_PROP, CONFIG_FILE_DEFAULT);

  private static final String ADMIN_HOST_PROP = "adminHost";
  private static final String ADMIN_PORT_PROP = "adminPort";
  private static final String ADMIN_USER_PROP = "adminUser";
  private static final String ADMIN_PASS_PROP = "adminPass";

  private static final String CLUSTER_NAME_PROP = "clusterName";
  private static final String MIN_SERVERS_PROP = "minServers";
  private static final String MAX_SERVERS_PROP = "maxServers";
  private static final String LOW_MARK_PROP = "lowMark";
  private static final String HIGH_MARK_PROP = "highMark";
  private static final String REMOVE_SERVER_ON_SCALEDOWN_PROP = "removeServerOnScaleDown";

  private static final String DEFAULT_CLUSTER_NAME = "DynamicCluster-1";
  private static final int DEFAULT_MIN_SERVERS_IN_CLUSTER = 2;
  private static final int DEFAULT_MAX_SERVERS_IN_CLUSTER = 10;
  private static final String DEFAULT_LOW_MARK_RULE = "Low_Mark";
  private static final String DEFAULT_HIGH_MARK_RULE = "High_Mark";

  /**
   * Static fields initialise in text order, and CONFIG_FILE is not a compile-time constant. This
   * line must therefore stay below CONFIG_FILE, or the constructor would run while the path is
   * still unset.
   */
  private static final ClusterManagerConfig config = new ClusterManagerConfig();

  private String adminHost;
  private int adminPort;
  private String adminUser;
  private String adminPass;

  private String clusterName;
  private int minServers = DEFAULT_MIN_SERVERS_IN_CLUSTER;
  private int maxServers = DEFAULT_MAX_SERVERS_IN_CLUSTER;
  private String lowMark = DEFAULT_LOW_MARK_RULE;
  private String highMark = DEFAULT_HIGH_MARK_RULE;
  /**
   * Loaded from the removeServerOnScaleDown key. When it is true, ClusterResizeJob lowers the
   * dynamic server maximum after a server it stopped reaches SHUTDOWN.
   */
  private boolean resizeOnScaleDown = false;

  private ClusterManagerConfig() {
    Properties props = null;
    InputStream in = null;
    try {
      in = new FileInputStream(CONFIG_FILE);
      props = new Properties();
      // Every field is assigned only after load succeeds, so a read failure leaves all of them at
      // their initializers rather than a mix.
      props.load(in);
      adminHost = props.getProperty(ADMIN_HOST_PROP, "localhost");
      adminPort = getIntProp(props, ADMIN_PORT_PROP, 7001);
      adminUser = props.getProperty(ADMIN_USER_PROP);
      adminPass = props.getProperty(ADMIN_PASS_PROP);

      clusterName = props.getProperty(CLUSTER_NAME_PROP, DEFAULT_CLUSTER_NAME);
      minServers = getIntProp(props, MIN_SERVERS_PROP, DEFAULT_MIN_SERVERS_IN_CLUSTER);
      maxServers = getIntProp(props, MAX_SERVERS_PROP, DEFAULT_MAX_SERVERS_IN_CLUSTER);
      lowMark = props.getProperty(LOW_MARK_PROP, DEFAULT_LOW_MARK_RULE);
      highMark = props.getProperty(HIGH_MARK_PROP, DEFAULT_HIGH_MARK_RULE);
      resizeOnScaleDown = getBooleanProp(props, REMOVE_SERVER_ON_SCALEDOWN_PROP, false);
    } catch(IOException ioe) {
      // ignore - will use default values
    } finally {
      if(in != null) {
        try {
          in.close();
        } catch(IOException ioe) {
          // ignore
        }
      }
    }

  }

  private int getIntProp(Properties props, String name, int val) {
    try {
      // A missing key makes getProperty return null, and trim then throws; that exception is
      // caught like a NumberFormatException, and the default is returned. For example, " 8 " gives
      // 8, while "eight" or an absent key gives the default.
      val = Integer.parseInt(props.getProperty(name).trim());
    } catch(Exception ex) {
      // ignore
    }
    return val;
  }

  private boolean getBooleanProp(Properties props, String name, boolean val) {
    try {
      // parseBoolean yields false for any text other than "true" in any case, so "yes" gives
      // false. Only a missing key, which throws on trim, keeps the default.
      val = Boolean.parseBoolean(props.getProperty(name).trim());
    } catch(Exception ex) {
      // ignore
    }
    return val;
  }

  public static final ClusterManagerConfig getInstance() {
    return config;
  }

  public String getClusterName() {
    return clusterName;
  }

  public int getMinServers() {
    return minServers;
  }

  public int getMaxServers() {
    return maxServers;
  }

  public String getLowMark() {
    return lowMark;
  }

  public String getHighMark() {
    return highMark;
  }

  public boolean getResizeOnScaledown() {
    return resizeOnScaleDown;
  }

  public String getAdminHost() {
    return adminHost;
  }

  public int getAdminPort() {
    return adminPort;
  }

  public String getAdminUser() {
    return adminUser;
  }

  public String getAdminPass() {
    return adminPass;
  }

  @Override
  public String toString() {
    // Leaves out the admin connection settings, the cluster name and the scale-down flag.
    return "Config{minServers=" + minServers + ", maxServers=" + maxServers +
            ", highMark=" + highMark + ", lowMark=" + lowMark + "}";
  }

}
