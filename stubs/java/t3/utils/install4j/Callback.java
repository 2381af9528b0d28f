/*
 * Part of the stand-in for the install4j runtime (see Install4jHelper): what a launched
 * downloader or installer reports back when it ends.
 */
package t3.utils.install4j;

import java.util.function.Consumer;

public class Callback {
    private final Consumer<Integer> onExit;

    /**
     * onExit gets the exit code (0: success); prepareShutdown would run before an installer shuts
     * the program down, which never happens here.
     */
    public Callback(Consumer<Integer> onExit, Runnable prepareShutdown) {
        this.onExit = onExit;
    }

    void exited(int exitCode) {
        this.onExit.accept(exitCode);
    }
}
