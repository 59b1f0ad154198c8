package weblogic.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the application server's work manager (its API is served by no registry): runs
 * the scheduled work on its own daemon threads, at most maxThreads, in the order scheduled.
 */
public class WorkManager {

  private final ExecutorService executor;

  WorkManager(String name, int minThreads, int maxThreads) {
    // With an unbounded queue the pool never grows past its core size.
    executor = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), work -> {
      Thread thread = new Thread(work, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  public void schedule(WorkAdapter work) {
    executor.execute(work);
  }
}
