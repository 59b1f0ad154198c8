package weblogic.work;

/**
 * Stand-in for the application server's work item (its API is served by no registry): a
 * WorkManager runs its run() method.
 */
public abstract class WorkAdapter implements Runnable {
}
