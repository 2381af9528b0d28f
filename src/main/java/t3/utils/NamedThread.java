package t3.utils;

/**
 * A thread with a name, so that it can be told apart in logs and thread dumps.
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable target, String name) {
        super(target, name);
    }
}
