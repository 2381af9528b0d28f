package t3.dataman.actions.shell;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;

import t3.utils.NamedThread;
import t3.utils.connman.Connection;
import t3.utils.settings.WindowStateRegistry;

/**
 * Runs commands in an external shell process: the executable set in the preferences, connected to
 * the connection's servers and the given database. The process lives as long as the executor, so
 * the shell keeps its state from one command to the next. Commands run one at a time in the order
 * given: each is written to the shell's input, followed by a line that prints a marker, and its
 * output is read up to that marker.
 */
public class DataExecutor {

    /**
     * The name the shell's executable path is kept under in the settings.
     */
    public static final String EXECUTABLE = "mongo";

    private final Consumer closeRequester;
    private final Runnable commandCancelled;
    private final ExecutionListener listener;
    private final Process process;
    private final Writer input;
    private final BufferedReader output;
    /**
     * One thread runs the commands one at a time, in the order given. It is a daemon, so a shell
     * left open does not keep the JVM running.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new NamedThread(task, "DataExecutor::execute");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The marker is random for each executor, so a command's own output is unlikely to contain it
     * by chance.
     */
    private final String marker = "__end_of_command_" + UUID.randomUUID() + "__";
    /**
     * Set once the shell is ended on purpose or has been reported as ended by itself.
     */
    private volatile boolean stopped;

    /**
     * Starts the shell and waits until it takes commands; fails with the help message when no
     * shell executable is set, and with the shell's output when it ends before that.
     */
    public DataExecutor(Connection connection, String databaseName, Consumer closeRequester, Runnable commandCancelled,
            String helpMessage, ExecutionListener listener) throws Exception {
        this.closeRequester = closeRequester;
        this.commandCancelled = commandCancelled;
        this.listener = listener;
        String executable = WindowStateRegistry.getInstance().getExecutablePath(EXECUTABLE);
        if (executable == null || !new File(executable).canExecute()) {
            throw new FileNotFoundException(helpMessage);
        }
        // --norc keeps the user's shell startup file from running. Errors are merged into the
        // output, so they are read before the marker like any other output.
        ProcessBuilder builder = new ProcessBuilder(executable, "--quiet", "--norc", toUri((MongoClient) connection.getClient(), databaseName));
        builder.redirectErrorStream(true);
        this.process = builder.start();
        this.input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        // The prompt would stand before each command's output, so it is cleared first.
        Future<DataResult> started = queue.submit(() -> run("prompt = ''"));
        DataResult result;
        try {
            // Blocks the caller until the prompt command has finished or the shell has ended.
            result = started.get();
        }
        catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        if (result.getCode() != 0) {
            // Stops the queue and the process before throwing, so a failed start leaves nothing
            // running.
            destroy();
            throw new IOException("The shell could not start: " + result.getText());
        }
    }

    /**
     * The URI of the client's servers and credentials, on the database.
     */
    static String toUri(MongoClient client, String databaseName) {
        StringBuilder uri = new StringBuilder("mongodb://");
        MongoCredential credential = client.getCredential();
        List<String> options = new ArrayList<>();
        if (credential != null) {
            // User name and password are percent-encoded, so characters such as '@' or ':' cannot
            // split the URI.
            uri.append(encode(credential.getUserName()));
            if (credential.getPassword() != null) {
                uri.append(':').append(encode(new String(credential.getPassword())));
            }
            uri.append('@');
            options.add("authSource=" + encode(credential.getSource()));
            if (credential.getMechanism() != null) {
                options.add("authMechanism=" + credential.getMechanism());
            }
        }
        // Host and port of every server joined by commas, e.g. "h1:27017,h2:27018".
        uri.append(client.getServerAddressList().stream().map(address -> address.getHost() + ":" + address.getPort()).collect(Collectors.joining(",")));
        uri.append('/').append(encode(databaseName));
        if (!options.isEmpty()) {
            uri.append('?').append(String.join("&", options));
        }
        return uri.toString();
    }

    private static String encode(String text) {
        // URLEncoder form-encodes a space as '+', which a URI would read as a plus sign. "a b+c"
        // becomes "a+b%2Bc" and then "a%20b%2Bc".
        return URLEncoder.encode(text, UTF_8).replace("+", "%20");
    }

    /**
     * Runs the command after those given before it and hands its output to the callback, on the
     * executor's thread.
     */
    public void execute(String executableCommand, Function<DataResult, ?> callback) {
        // After destroy() the callback is called at once, on the caller's thread rather than the
        // executor's.
        if (queue.isShutdown()) {
            callback.apply(new DataResult("The shell is not running.", -1));
            return;
        }
        queue.execute(() -> {
            try {
                DataResult result = run(executableCommand);
                // The shell ended before the marker by itself (exit, a lost connection).
                if (result.getCode() != 0 && !stopped) {
                    stopped = true;
                    // The flag is set before the request, so closeRequester is called at most
                    // once. It is not called after cancel() or destroy(), which set the flag
                    // first.
                    closeRequester.accept(result.getText());
                }
                callback.apply(result);
            }
            catch (RuntimeException e) {
                Logger.error(e, "Shell output of '" + executableCommand + "' not handled");
            }
        });
    }

    private DataResult run(String command) {
        // Returns before the listener is told anything, so no running/stopped pair is sent for a
        // dead shell.
        if (!process.isAlive()) {
            return new DataResult("The shell is not running.", -1);
        }
        listener.executionStateChanged(true);
        StringBuilder text = new StringBuilder();
        try {
            // .break ends an unfinished multi-line input, so the marker line is read as a command
            input.write(command + "\n.break\nprint('" + marker + "')\n");
            input.flush();
            String line;
            while ((line = output.readLine()) != null) {
                int end = line.indexOf(marker);
                if (end >= 0) {
                    // Output without a trailing newline puts the marker on its last line. The text
                    // before the marker is kept.
                    text.append(line, 0, end);
                    return new DataResult(clean(text), 0);
                }
                text.append(line).append('\n');
            }
        }
        catch (IOException e) {
            Logger.debug(e, "Shell stopped");
        }
        finally {
            // The listener hears false even when reading fails or the shell ends.
            listener.executionStateChanged(false);
        }
        return new DataResult(clean(text), -1);
    }

    /**
     * The output without the blank lines before it and the prompts of a command's continuation
     * lines, which the shell prints before its output.
     */
    private static String clean(CharSequence text) {
        // "\r\n... ... 3\n" becomes "3".
        return text.toString().replaceFirst("^[\\r\\n]*(\\.\\.\\. )*", "").stripTrailing();
    }

    /**
     * Stops the running command by ending the shell: what it printed so far is its output, and
     * the commands after it get none.
     */
    public void cancel() {
        // The flag is set before the process dies, so the cut-off command's -1 result does not
        // call closeRequester.
        stopped = true;
        process.destroyForcibly();
        commandCancelled.run();
    }

    /**
     * Ends the shell; commands still waiting are answered without running.
     */
    public void destroy() {
        stopped = true;
        // shutdown() still runs the queued tasks. Each finds the process dead and answers "not
        // running".
        queue.shutdown();
        process.destroyForcibly();
    }
}
