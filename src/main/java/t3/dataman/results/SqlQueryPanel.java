package t3.dataman.results;

import com.mongodb.MongoClient;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.utils.collection.QueryCollection;
import t3.utils.connman.Connection;
import t3.utils.query.BaseQuery;
import t3.utils.sql.mongo.exceptions.QueryParseException;
import t3.utils.sqlmongo.ParseContextException;
import t3.utils.sqlmongo.SqlException;
import t3.utils.sqlmongo.SqlQueryParser;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * The SQL Query tab: Execute (or Ctrl+Enter) translates the statement at the caret into a MongoDB
 * query, runs it on the window's connection in the chosen database and opens its documents in a
 * results tab. A statement that cannot be translated or run is reported below the editor.
 */
class SqlQueryPanel extends Composite {

	final ResultsView view;
	final Combo databaseCombo;
	final StyledText editor;
	final Label messageLabel;

	SqlQueryPanel(ResultsView view, Composite parent) {
		super(parent, SWT.NONE);
		this.view = view;
		setLayout(LayoutBuilder.grid().numColumns(3).create());

		new Label(this, SWT.NONE).setText("Database:");
		databaseCombo = new Combo(this, SWT.DROP_DOWN);
		databaseCombo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		Connection connection = view.appWindow.getConnection();
		if (connection != null) {
			for (String name : ((MongoClient) connection.getClient()).listDatabaseNames()) {
				databaseCombo.add(name);
			}
			databaseCombo.select(0);
		}
		Button executeButton = new Button(this, SWT.PUSH);
		executeButton.setText("&Execute");
		executeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				execute();
			}
		});

		editor = new StyledText(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		editor.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).span(3, 1).create());
		editor.setFont(JFaceResources.getTextFont());
		editor.addVerifyKeyListener(e -> {
			if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
				e.doit = false;
				execute();
			}
		});

		messageLabel = new Label(this, SWT.WRAP);
		messageLabel.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).span(3, 1).create());
	}

	void execute() {
		String sql = editor.getText();
		// A caret in the blank space before the first or after the last statement runs that statement.
		int caret = Math.max(Math.min(editor.getCaretOffset(), sql.stripTrailing().length()), sql.length() - sql.stripLeading().length());
		messageLabel.setText("");
		try {
			ParseContextException statement = SqlQueryParser.parse(sql).statementAt(caret);
			if (statement instanceof SqlException) {
				((SqlException) statement).rethrow();
			}
			BaseQuery query = statement.toQuery();
			query.setDatabaseName(databaseCombo.getText());
			query.assignConnection(view.appWindow.getConnection());
			// Counting runs the query, so an error from the server is reported here and not in an
			// empty results tab.
			query.getSize();
			view.openQuery(new QueryCollection(query));
		}
		catch (QueryParseException | RuntimeException e) {
			Logger.debug(e, "SQL statement not run");
			messageLabel.setText(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		layout(true);
	}
}
