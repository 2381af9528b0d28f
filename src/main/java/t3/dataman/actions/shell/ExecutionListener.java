package t3.dataman.actions.shell;

/**
 * Told by the shell's executor when it starts and ends running a command, on the executor's
 * thread.
 */
public interface ExecutionListener {

    /**
     * Called with true, then false, around each command sent to a running shell. The false call
     * comes even when reading fails.
     */
    void executionStateChanged(boolean running);
}
