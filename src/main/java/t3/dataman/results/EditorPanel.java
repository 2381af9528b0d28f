package t3.dataman.results;

import com.mongodb.MongoClient;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.connman.Connection;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * A tab that runs what is typed into its editor: a row with the database (the connection's first
 * one chosen) and the buttons, the editor, and a message line below it. Execute and Ctrl+Enter
 * call execute().
 */
abstract class EditorPanel extends Composite {

	final ResultsView view;
	final Combo databaseCombo;
	StyledText editor;
	Label messageLabel;

	EditorPanel(ResultsView view, Composite parent, int columns) {
		super(parent, SWT.NONE);
		this.view = view;
		setLayout(LayoutBuilder.grid().numColumns(columns).create());

		new Label(this, SWT.NONE).setText("Database:");
		// DROP_DOWN keeps the combo editable, so a database name that is not listed can still be
		// typed.
		databaseCombo = new Combo(this, SWT.DROP_DOWN);
		databaseCombo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		Connection connection = view.appWindow.getConnection();
		if (connection != null) {
			// Without a connection the combo stays empty and nothing is selected. With one,
			// listing the names calls the server while the tab is being built.
			for (String name : ((MongoClient) connection.getClient()).listDatabaseNames()) {
				databaseCombo.add(name);
			}
		}
		if (databaseCombo.getItemCount() > 0) {
			databaseCombo.select(0);
		}
	}

	Button createExecuteButton() {
		Button executeButton = new Button(this, SWT.PUSH);
		executeButton.setText("&Execute");
		executeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				execute();
			}
		});
		return executeButton;
	}

	/**
	 * The editor and the message line, each across the whole row, after the buttons.
	 */
	void createEditor() {
		// Reads the column count the constructor was given, so the editor and message line span
		// the whole row whatever a subclass passed.
		int columns = ((GridLayout) getLayout()).numColumns;
		editor = new StyledText(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		editor.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).span(columns, 1).create());
		editor.setFont(JFaceResources.getTextFont());
		editor.addVerifyKeyListener(e -> {
			// MOD1 is Ctrl, or Command on macOS. Clearing doit keeps the line break out of the
			// text.
			if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
				e.doit = false;
				execute();
			}
		});

		messageLabel = new Label(this, SWT.WRAP);
		messageLabel.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).span(columns, 1).create());
	}

	abstract void execute();
}
