package t3.dataman.results;

import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.utils.collection.QueryCollection;
import t3.utils.data.DocumentConverter;
import t3.utils.document.DocumentList;
import t3.utils.query.BaseQuery;
import t3.utils.sql.mongo.exceptions.QueryParseException;
import t3.utils.sqlmongo.ParsedSqlQuery;
import t3.utils.sqlmongo.FailedSqlQuery;
import t3.utils.sqlmongo.SqlQueryParser;

/**
 * The SQL Query tab: Execute (or Ctrl+Enter) translates the statement at the caret into a MongoDB
 * query, runs it on the window's connection in the chosen database and opens its documents in a
 * results tab. A statement that cannot be translated or run is reported below the editor.
 */
class SqlQueryPanel extends EditorPanel {

	SqlQueryPanel(ResultsView view, Composite parent) {
		super(view, parent, 3);
		createExecuteButton();
		createEditor();
	}

	@Override
	void execute() {
		String sql = editor.getText();
		// A caret in the blank space before the first or after the last statement runs that statement.
		int caret = Math.max(Math.min(editor.getCaretOffset(), sql.stripTrailing().length()), sql.length() - sql.stripLeading().length());
		messageLabel.setText("");
		try {
			// E.g. for "  SELECT 1;  " (13 chars), caret 0 becomes 2 and caret 13 becomes 11.
			ParsedSqlQuery statement = SqlQueryParser.parse(sql).statementAt(caret);
			// A statement that didn't parse throws its parse error here, and the catch below
			// reports it.
			if (statement instanceof FailedSqlQuery) {
				((FailedSqlQuery) statement).rethrow();
			}
			BaseQuery query = statement.toQuery();
			query.setDatabaseName(databaseCombo.getText());
			// The connection is assigned before explain or getSize runs the query.
			query.assignConnection(view.appWindow.getConnection());
			if (statement.isExplain()) {
				DocumentList plan = new DocumentList();
				// The plan is shown as one document named "(1)".
				plan.add(DocumentConverter.toDocument(query.explain(), "(1)"));
				view.openStaticDocuments("Explain", databaseCombo.getText(), plan, "Query plan", statement.getQueryText());
				return;
			}
			// Counting runs the query, so an error from the server is reported here and not in an
			// empty results tab.
			query.getSize();
			view.openQuery(new QueryCollection(query));
		}
		catch (QueryParseException | RuntimeException e) {
			Logger.debug(e, "SQL statement not run");
			messageLabel.setText(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		// Re-laid out so the label fits its new text.
		layout(true);
	}
}
