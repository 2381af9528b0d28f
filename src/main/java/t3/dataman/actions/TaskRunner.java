/*
 * Runs a job that is both a Runnable and a ProgressTask on a daemon thread while a
 * ProgressMonitorDialog polls it; the runner also serves as the job's listener. Every 100 ms the
 * dialog's runnable forwards a Cancel click to the task and shows the processed count, with the
 * total when it is known. Listener callbacks set the volatile error, skip count and cancel flag,
 * which run reads once the dialog closes to show a single final message: the error chain, a cancel
 * notice or the plain count.
 */
package t3.dataman.actions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.ProgressTask;
import t3.utils.document.Document;
import t3.utils.export.ImportListener;
import t3.utils.export.base.ExportStats;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.gui.preferences.DialogHelper;

/**
 * Runs an export, import or copy on its own thread while a progress dialog counts its documents
 * (Cancel stops it), then tells how it ended. It is the job's listener.
 */
public class TaskRunner implements ExportStatusListener, ImportListener {

    private final String title;
    /**
     * These fields are written from the job's thread and read on the UI thread, hence volatile.
     */
    private volatile Throwable error;
    private volatile long skipped;
    private volatile boolean cancelled;

    public TaskRunner(String title) {
        this.title = title;
    }

    /**
     * @param doneText what the job did, with %d for the number of documents
     */
    public <T extends Runnable & ProgressTask> void run(Shell shell, T task, String doneText) {
        // The thread is named after the title and made a daemon so it cannot keep the JVM running
        // on exit.
        Thread thread = new Thread(task, title);
        thread.setDaemon(true);
        try {
            // The first true forks the runnable off the UI thread, and the second enables Cancel.
            // The runnable only polls, while the job itself runs on thread.
            new ProgressMonitorDialog(shell).run(true, true, monitor -> {
                monitor.beginTask(title, IProgressMonitor.UNKNOWN);
                thread.start();
                while (thread.isAlive()) {
                    // The flag makes task.cancel run only once, since isCanceled stays true after
                    // the first click.
                    if (monitor.isCanceled() && !cancelled) {
                        cancelled = true;
                        task.cancel();
                    }
                    long total = task.getTotal();
                    // A negative total means it is unknown. Example: 40 processed of 200 shows 40
                    // of 200 documents, while a total of -1 shows just 40 documents.
                    monitor.subTask(task.getProcessed() + (total >= 0 ? " of " + total : "") + " documents");
                    // join(100) paces the updates and also ends the loop soon after the job
                    // finishes.
                    thread.join(100);
                }
                monitor.done();
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // A failure of the dialog run itself is recorded like a job error, unless the job has
            // already reported one.
            onError(null, e, false);
        }
        // Skips are subtracted from the processed count. Example: 120 processed and 5 skipped,
        // with the doneText "%d documents copied to db.c.", gives "115 documents copied to db.c. 5
        // skipped."
        String done = String.format(doneText, task.getProcessed() - skipped) + (skipped > 0 ? " " + skipped + " skipped." : "");
        if (error != null) {
            StringBuilder message = new StringBuilder();
            // Each cause once: an error's message often holds its cause's already.
            for (Throwable t = error; t != null; t = t.getCause()) {
                // A cause without a message contributes its toString instead.
                String text = t.getMessage() != null ? t.getMessage() : t.toString();
                if (message.indexOf(text) < 0) {
                    message.append(text).append("\n");
                }
            }
            // The count follows the error text, showing how far the job got.
            DialogHelper.showError(shell, title, message + "\n" + done);
        } else if (cancelled) {
            DialogHelper.openInformation(shell, title, "Cancelled. " + done);
        } else {
            DialogHelper.openInformation(shell, title, done);
        }
    }

    @Override
    public void onError(ExportStats stats, Throwable error, boolean silent) {
        // Only the first error is kept, so later failures cannot hide the one that came first. The
        // stats and silent arguments are ignored.
        if (this.error == null) {
            this.error = error;
        }
    }

    @Override
    public void onCancelled(ExportStats stats) {
        cancelled = true;
    }

    @Override
    public void onCompleted(ExportStats stats) {
    }

    @Override
    public void status(String message) {
    }

    @Override
    public void skipped(Document doc) {
        // Each skipped document is later taken out of the done count.
        skipped++;
    }

    @Override
    public void failed(Exception ex) {
        // Importer failures go the same way as exporter errors.
        onError(null, ex, false);
    }

    @Override
    public void done() {
    }
}
