package t3.utils.docsview;

/**
 * A job that runs on its own thread.
 */
public interface BackgroundTask {

    /**
     * A job can have started without having finished; the two are asked apart.
     */
    boolean hasStarted();

    boolean isFinished();
}
