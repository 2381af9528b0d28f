/*
 * Collects the exported documents as text in an in-memory buffer and copies that text to the
 * system clipboard when the export is disposed. The class is its own TextOutput: the
 * FormattedWriter built in the constructor calls back write and newLine, and both append to the
 * buffer. exportDocument serializes each document and passes it to that adapter. dispose flushes
 * the adapter, takes a snapshot of the buffer and schedules the clipboard update on the shell's
 * display thread.
 */
package t3.utils.export;

import com.mongodb.DBObject;

import java.io.IOException;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DocumentSerializer;
import t3.utils.SerializedDocument;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.base.AbstractExporter;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.options.JsonOptions;
import t3.utils.options.output.EncodingProfile;
import t3.utils.options.output.FormattedWriter;
import t3.utils.options.output.TextOutput;
import t3.utils.query.BaseQuery;

/**
 * Export to clipboard
 *
 */
public class ClipboardExporter extends AbstractExporter implements TextOutput {

    /**
     * Holds the output of every document written so far; nothing in this class clears it.
     */
    StringBuilder buffer = new StringBuilder();
    protected final Shell shell;
    final DocumentSerializer converter;
    private final FormattedWriter outputAdapter;

    public ClipboardExporter(
            Connection connection,
            BaseQuery query,
            boolean autoDeref,
            JsonOptions jsonOptions,
            EncodingProfile encodingProfile,
            Shell parentShell,
            ExportStatusListener statusListener) {

        super(connection, query, autoDeref, statusListener);

        this.shell = parentShell;

        // No file has to be opened, so output is marked ready at once; FileExporter only does this
        // after openFile succeeds.
        reportProgress = false;
        outputReady = true;

        this.converter = serializerFactory.create(jsonOptions);
        // Passing this as the TextOutput sends all formatted text into buffer through write and
        // newLine.
        this.outputAdapter = new FormattedWriter(encodingProfile, this);
    }

    @Override
    public void write(String string) throws IOException {
        buffer.append(string);
    }

    @Override
    public void newLine() throws IOException {
        // Always a bare '\n', whatever the platform; FileExporter uses the writer's platform line
        // separator instead.
        buffer.append('\n');
    }

    @Override
    protected void exportDocument(Document doc, DBObject bsonDoc) throws ExportException {
        try {
            final SerializedDocument obj = converter.serialize(doc);
            outputAdapter.writeDocument(obj);
        } catch (Exception ex) {
            // Any failure from serializing or formatting, runtime ones included, is rethrown as an
            // ExportException.
            throw new ExportException("Couldn't build text for clipboard", ex, false);
        }
    }

    @Override
    protected void dispose() throws ExportException {
        markFinished();
        try {
            // Flushed first so output still pending in the adapter is in the buffer before it is
            // turned into a string.
            outputAdapter.flush();
            final String text = buffer.toString();
            Display display = shell.getDisplay();
            // SWT clipboard access has to run on the display's UI thread. asyncExec only queues
            // the lambda, so dispose returns before the clipboard is set, and errors inside the
            // lambda are shown in a dialog instead of reaching the catch below.
            display.asyncExec(() -> {
                Clipboard cb = null;
                try {
                    cb = new Clipboard(display);
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    // If no document produced any text, the clipboard keeps its previous contents.
                    if (!text.isEmpty()) {
                        cb.setContents(new Object[]{text}, new Transfer[]{textTransfer});
                    }
                }
                catch (Throwable t) {
                    DialogHelper.showError(shell, "Export Documents", "Couldn't export to clipboard", t);
                }
                finally {
                    // The Clipboard holds a native resource, so it is disposed even when
                    // setContents fails; the null check covers a failed constructor.
                    if (cb != null) {
                        cb.dispose();
                    }
                }
            });
        } catch (Exception ex) {
            // Only failures in the flush or in getDisplay end up here.
            throw new ExportException("Couldn't export to clipboard", ex, false);
        }
    }
}
