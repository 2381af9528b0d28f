/*
 * Runs the SQL export of SqlFileExporter but sends its output to an in-memory StringWriter instead
 * of a file, then puts the text on the clipboard when disposed. The openFile override points the
 * inherited writer at the buffer, so the inherited run, statement preparation and row writing all
 * write into it unchanged. The empty path passed to the superclass is never opened and only
 * appears in its error messages.
 */
package t3.utils.export;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.export.base.ExportException;
import t3.utils.export.base.ExportStatusListener;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.options.output.SqlExportSpec;
import t3.utils.query.BaseQuery;

public class ClipboardSqlExporter extends SqlFileExporter {

    protected StringWriter buffer;
    protected final Shell shell;

    public ClipboardSqlExporter(
            Connection source,
            BaseQuery query,
            boolean autoDeref,
            SqlExportSpec exportSpec,
            Shell parentShell,
            ExportStatusListener statusListener) {
        // The empty string fills the file path slot; openFile below never uses it.
        super(source, query, autoDeref, exportSpec, "", statusListener);
        this.shell = parentShell;
    }

    @Override
    protected boolean openFile() {
        // A new buffer on each open means text from an earlier run is not carried over.
        buffer = new StringWriter();
        writer = new BufferedWriter(buffer);
        // As in SqlFileExporter.openFile: the header and DDL are written anew for this buffer.
        statementBuilder = null;
        // Always succeeds, so the inherited run always goes on to export.
        return true;
    }

    @Override
    protected void dispose() throws ExportException {
        markFinished();
        try {
            // The writer is flushed rather than closed so every SQL statement still held in the
            // BufferedWriter reaches the StringWriter before toString.
            writer.flush();
            final String text = buffer.toString();
            Display display = shell.getDisplay();
            // The clipboard is set on the UI thread, as in ClipboardExporter; an empty result
            // leaves the clipboard unchanged, and errors are shown in a dialog.
            display.asyncExec(() -> {
                Clipboard cb = null;
                try {
                    cb = new Clipboard(display);
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    if (!text.isEmpty()) {
                        cb.setContents(new Object[]{text}, new Transfer[]{textTransfer});
                    }
                }
                catch (Throwable t) {
                    DialogHelper.showError(shell, "Export Documents", "Couldn't export to clipboard", t);
                }
                finally {
                    if (cb != null) {
                        cb.dispose();
                    }
                }
            });


        } catch (Exception ex) {
            throw new ExportException("Couldn't export to clipboard", ex, false);
        }
    }
}
