package com.oracle.diagnostics.clustermanager;

/**
 * A cluster member's name and its lifecycle state, such as RUNNING or SHUTDOWN, when it was read.
 */
class ClusterMember {

  private final String name;
  private final String state;

  ClusterMember(String name, String state) {
    this.name = name;
    this.state = state;
  }

  String getName() {
    return name;
  }

  String getState() {
    return state;
  }

  boolean isRunning() {
    return "RUNNING".equals(state);
  }
}
