package weblogic.i18n.logging;

/**
 * Stand-in for the application server's logger (its API is served by no registry): each call
 * writes its level, the logger's name and the message to standard output.
 */
public class NonCatalogLogger {

  private final String name;

  public NonCatalogLogger(String name) {
    this.name = name;
  }

  public void notice(String msg) {
    log("Notice", msg);
  }

  public void warning(String msg) {
    log("Warning", msg);
  }

  public void error(String msg) {
    log("Error", msg);
  }

  public void error(String msg, Throwable th) {
    log("Error", msg);
    th.printStackTrace(System.out);
  }

  private void log(String level, String msg) {
    System.out.println("<" + level + "> <" + name + "> " + msg);
  }
}
