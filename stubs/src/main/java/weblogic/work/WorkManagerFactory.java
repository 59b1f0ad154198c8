package weblogic.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the application server's work manager registry (its API is served by no
 * registry): one WorkManager a name.
 */
public class WorkManagerFactory {

  private static final WorkManagerFactory INSTANCE = new WorkManagerFactory();
  private final Map<String, WorkManager> managers = new HashMap<>();

  public static WorkManagerFactory getInstance() {
    return INSTANCE;
  }

  public synchronized WorkManager findOrCreate(String name, int minThreads, int maxThreads) {
    return managers.computeIfAbsent(name, n -> new WorkManager(n, minThreads, maxThreads));
  }
}
