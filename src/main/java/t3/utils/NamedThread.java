package t3.utils;

/**
 * A thread for work off the UI thread, named so that it can be told apart.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable task, String name) {
        super(task, name);
        // A daemon thread does not keep the JVM running once all other threads have ended.
        setDaemon(true);
    }
}
