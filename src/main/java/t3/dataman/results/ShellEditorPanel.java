package t3.dataman.results;

import java.time.Duration;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

import t3.dataman.actions.shell.ExecutionListener;
import t3.utils.NamedThread;
import t3.utils.ValueUtils;
import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.query.BaseQuery;
import t3.utils.shell.execution.AggregateCommand;
import t3.utils.shell.execution.CommandRunner;
import t3.utils.shell.execution.CursorResult;
import t3.utils.shell.execution.InlineExecutionContext;
import t3.utils.shell.execution.ProcessTextResult;
import t3.utils.shell.execution.ShellRequest;
import t3.utils.shell.execution.ShellResultPart;
import t3.utils.shell.execution.StaticArrayCollection;
import t3.utils.shell.execution.StaticDocumentCollection;

/**
 * The IntelliShell tab: Execute (or Ctrl+Enter) runs the editor's text, or its selection, through
 * a CommandRunner on the window's connection and the chosen database, and opens each part of the
 * result in a results tab. The shell starts with the first Execute and ends with the tab; "use
 * <database>" and the database box switch its database.
 */
class ShellEditorPanel extends EditorPanel implements ExecutionListener {

	/**
	 * Passed to the runner as its help text.
	 */
	static final String HELP = "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
			+ "Set its path in Edit > Preferences..., IntelliShell.";

	final Button rawButton;
	final Button executeButton;
	final Button cancelButton;
	final Display display;
	/**
	 * Set on the execute thread, read by Cancel on the UI thread and cleared by stopShell from any
	 * thread, so it is volatile.
	 */
	volatile CommandRunner runner;

	ShellEditorPanel(ResultsView view, Composite parent) {
		super(view, parent, 5);
		this.display = getDisplay();
		// With no databases listed, the shell uses "test".
		if (databaseCombo.getItemCount() == 0) {
			databaseCombo.setText("test");
		}
		databaseCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only a running shell is switched; a new shell starts in whatever the box shows.
				switchDatabase(databaseCombo.getText());
			}
		});
		rawButton = new Button(this, SWT.CHECK);
		rawButton.setText("&Raw output");
		executeButton = createExecuteButton();
		cancelButton = new Button(this, SWT.PUSH);
		cancelButton.setText("&Cancel");
		cancelButton.setEnabled(false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A local copy, since stopShell may clear the field between the check and the
				// call.
				CommandRunner current = runner;
				if (current != null) {
					current.getDataExecutor().cancel();
				}
			}
		});

		createEditor();
		// Closing the tab ends the shell.
		addDisposeListener(e -> stopShell());
	}

	/**
	 * Runs the request off the UI thread, since the runner waits for each command's output.
	 */
	@Override
	void execute() {
		// Widgets are read here on the UI thread; the worker thread below may not touch them.
		String text = editor.getSelectionCount() > 0 ? editor.getSelectionText() : editor.getText();
		ShellRequest request = new ShellRequest(text, rawButton.getSelection(), this::handle);
		Connection connection = view.appWindow.getConnection();
		String database = databaseCombo.getText();
		showMessage("");
		// Re-enabled in the finally below, so one request runs at a time from this button.
		executeButton.setEnabled(false);
		new NamedThread(() -> {
			try {
				// The runner is made on the first Execute, and again after stopShell has cleared
				// it.
				if (runner == null) {
					runner = new CommandRunner(connection, database, this::shellEnded, this::cancelled, HELP, this);
				}
				runner.execute(request);
			}
			catch (Exception e) {
				Logger.debug(e, "Shell request not run");
				// Some exceptions have no message, so their toString is shown.
				showMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			finally {
				onUiThread(() -> executeButton.setEnabled(true));
			}
		}, "ShellEditorPanel::execute").start();
	}

	/**
	 * Takes each result part on the runner's thread. An inline command is run at once, so that
	 * the commands after it find the database switched.
	 */
	Void handle(Object part) {
		if (part instanceof InlineExecutionContext) {
			// Runs on the runner's thread before the next command, so the commands after "use" run
			// in the new database.
			String database = ((InlineExecutionContext) part).getCommand().getDatabase();
			switchDatabase(database);
			onUiThread(() -> {
				databaseCombo.setText(database);
				showMessage("switched to db " + database);
			});
		}
		else {
			onUiThread(() -> show((ShellResultPart) part));
		}
		return null;
	}

	private void switchDatabase(String database) {
		CommandRunner current = runner;
		if (current != null) {
			current.setDatabase(database);
			// Sends "use" to the running shell too; its output is ignored.
			current.getDataExecutor().execute("use " + database, output -> null);
		}
	}

	/**
	 * Opens a results tab for the part: documents and arrays the shell printed, a cursor over an
	 * aggregate's documents, or text.
	 */
	void show(ShellResultPart part) {
		String command = part.getShellCommand().getExecutableCommand();
		Duration duration = part.getDuration();
		// the output of a command the shell didn't finish leaves the message on why
		boolean finished = part.getOutput() == null || part.getOutput().getCode() == 0;
		// Only a finished part replaces the message, so the reason a command failed stays visible.
		if (finished) {
			showMessage(part.getType() + ": " + command + (duration != null ? " (" + duration.toMillis() + " ms)" : ""));
		}
		if (part instanceof CursorResult) {
			BaseQuery query = ((AggregateCommand) part.getShellCommand()).createQuery();
			// The cursor's tab names the database chosen in the box.
			query.setDatabaseName(databaseCombo.getText());
			view.openCursor(((CursorResult) part).getCursor(), new QueryCollection(query));
		}
		else if (part instanceof StaticDocumentCollection) {
			DocumentList documents = new DocumentList();
			for (Object document : ((StaticDocumentCollection) part).getDocuments()) {
				((Document) document).setName("(" + (documents.size() + 1) + ")");
				documents.add((Document) document);
			}
			openDocuments(part, documents, command);
		}
		else if (part instanceof StaticArrayCollection) {
			// each element is a row: a document with its fields, any other value as the row's field
			DocumentList documents = new DocumentList();
			for (Field element : ((ArrayField) ((StaticArrayCollection) part).getArrayField()).getFields()) {
				Document row = new Document(element.getName());
				// An array element is a container but stays one field of its row, like a plain
				// value.
				if (element instanceof ContainerField && !(element instanceof ArrayField)) {
					((ContainerField) element).getFields().forEach(row::addField);
				}
				else {
					row.addField(element);
				}
				documents.add(row);
			}
			openDocuments(part, documents, command);
		}
		else {
			// A ProcessTextResult holds its own text; other parts show the process output.
			String text = part instanceof ProcessTextResult ? ((ProcessTextResult) part).getText() : part.getOutput().getText();
			// Blank output opens no tab.
			if (text == null || text.isBlank()) {
				if (finished) {
					showMessage("No output: " + command);
				}
				return;
			}
			openText(part.getType(), text, command);
		}
	}

	private void openDocuments(ShellResultPart part, DocumentList documents, String command) {
		// E.g. a part with 3 elements reads "<type>: 3 elements".
		String text = part.getType() + ": " + documents.size() + " " + ValueUtils.pluralize(part instanceof StaticArrayCollection ? "element" : "document", documents.size());
		view.openStaticDocuments(part.getType(), databaseCombo.getText(), documents, text, command);
	}

	private void openText(String title, String text, String command) {
		// Text isn't a DocumentsPanel, so it gets a plain read-only tab whose text goes when the
		// tab is closed.
		CTabItem item = new CTabItem(view.tabFolder, SWT.CLOSE);
		item.setText(title);
		item.setToolTipText(command);
		StyledText output = new StyledText(view.tabFolder, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		output.setFont(JFaceResources.getTextFont());
		output.setText(text);
		item.setControl(output);
		item.addDisposeListener(e -> output.dispose());
		view.tabFolder.setSelection(item);
		// setSelection sends no event, so the listeners are told here.
		view.tabFolder.notifyListeners(SWT.Selection, new Event());
	}

	@Override
	public void executionStateChanged(boolean running) {
		onUiThread(() -> cancelButton.setEnabled(running));
	}

	/**
	 * The shell ended by itself: the next Execute starts a new one.
	 */
	void shellEnded(Object output) {
		stopShell();
		showMessage("The shell ended. " + output);
	}

	void cancelled() {
		stopShell();
		showMessage("Cancelled: the shell was stopped; Execute starts a new one.");
	}

	private void stopShell() {
		CommandRunner current = runner;
		// Cleared before destroy, so Cancel sees no runner and the next Execute starts a new
		// shell.
		runner = null;
		if (current != null) {
			current.destroy();
		}
	}

	private void showMessage(String message) {
		onUiThread(() -> {
			messageLabel.setText(message);
			layout(true);
		});
	}

	/**
	 * Runner and worker threads call this, so the task is queued on the UI thread; it is dropped
	 * if the panel is disposed at either point.
	 */
	private void onUiThread(Runnable task) {
		if (isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (!isDisposed()) {
				task.run();
			}
		});
	}
}
