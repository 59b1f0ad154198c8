package weblogic.diagnostics.debug;

/**
 * Stand-in for the application server's debug logger (its API is served by no registry); the
 * project only obtains one.
 */
public class DebugLogger {

  private DebugLogger() {
  }

  public static DebugLogger getDebugLogger(String name) {
    return new DebugLogger();
  }
}
