/*
 * Tests the SQL query tab over a stub MongoDB backend: the menu item is gated by the licence, the
 * statement under the caret is run, unsupported statements report an error without opening a tab,
 * and EXPLAIN shows a query plan. Setup seeds four people documents and opens a window connected
 * to the server. The licence is global state in AppCore, so tests that grant one reset it, and
 * teardown sets it back to none. Helpers open the tab from the Tools menu, run SQL with a chosen
 * caret offset, and flatten result rows after expanding them.
 */
package t3.dataman.results;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import t3.common.lic.License;
import t3.dataman.actions.AppWindow;
import t3.stubs.MongoServerStub;
import t3.utils.AppCore;
import t3.utils.Edition;
import t3.utils.connman.Connection;

class SqlQueryPanelTest {
    static MongoServer server;
    static MongoClient client;
    static AppWindow window;
    static ResultsView view;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MongoServerStub.StubBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        DBCollection people = client.getDB("shop").getCollection("people");
        String[][] rows = { { "Ann", "Oslo" }, { "Bob", "Rome" }, { "Cid", "Oslo" }, { "Dan", "Oslo" } };
        for (int i = 0; i < rows.length; i++) {
            // Ages come out as 20 + 5 * i: Ann 20, Bob 25, Cid 30, Dan 35. Ann, Cid and Dan live
            // in Oslo.
            people.insert(new BasicDBObject("_id", i + 1).append("name", rows[i][0]).append("city", rows[i][1]).append("age", 20 + 5 * i));
        }
        Display.getDefault();
        window = new AppWindow();
        window.setBlockOnOpen(false);
        window.open();
        window.setConnection(new Connection(null, client));
        view = window.getResultsView();
    }

    @AfterAll
    static void stop() {
        AppCore.setLicense(License.NONE);
        window.close();
        client.close();
        server.shutdownNow();
    }

    private static void runSqlQueryItem() {
        Menu tools = Arrays.stream(window.getShell().getMenuBar().getItems()).filter(i -> i.getText().equals("&Tools")).findFirst().get().getMenu();
        MenuItem item = Arrays.stream(tools.getItems()).filter(i -> i.getText().equals("&SQL Query")).findFirst().get();
        // The item stays enabled without a licence; the licence is checked only when it is
        // selected.
        assertTrue(item.isEnabled());
        item.notifyListeners(SWT.Selection, new Event());
    }

    private static SqlQueryPanel execute(String sql, int caret) {
        // The editor panel is found by its tab title, because running a statement selects the new
        // results tab instead.
        SqlQueryPanel panel = (SqlQueryPanel) Arrays.stream(view.tabFolder.getItems()).filter(t -> t.getText().equals("SQL Query")).findFirst().get().getControl();
        panel.editor.setText(sql);
        // The caret offset decides which statement of the script is run.
        panel.editor.setCaretOffset(caret);
        // The first Button child of the panel is taken as the execute button.
        Button execute = (Button) Arrays.stream(panel.getChildren()).filter(c -> c instanceof Button).findFirst().get();
        execute.notifyListeners(SWT.Selection, new Event());
        return panel;
    }

    private static List<String> rows(CTabItem tab) {
        Composite panel = (Composite) tab.getControl();
        Tree tree = (Tree) Arrays.stream(panel.getChildren()).filter(c -> c instanceof Tree).findFirst().get();
        // Each row is expanded so its field rows exist, and only the "name value" pairs are
        // joined; unlike the shell test, the row label is left out.
        return Arrays.stream(tree.getItems()).map(row -> {
            Event expand = new Event();
            expand.item = row;
            tree.notifyListeners(SWT.Expand, expand);
            return Arrays.stream(row.getItems()).map(field -> field.getText(0) + " " + field.getText(1)).collect(Collectors.joining(" "));
        }).collect(Collectors.toList());
    }

    @Test
    void theTabRunsTheStatementAtTheCaretBehindTheLicenceCheck() {
        // Without a licence the item shows the trial dialog and opens no tab.
        String[] dialog = new String[1];
        // runSqlQueryItem returns only after the dialog has closed, as the assertion after it
        // relies on, so the dialog is handled from a timer that fires inside its event loop. The
        // timer reschedules itself every 100 ms until a visible shell other than the main window
        // appears, then records its title and closes it.
        Display.getDefault().timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell shell = Arrays.stream(Display.getDefault().getShells()).filter(s -> s != window.getShell() && s.isVisible()).findFirst().orElse(null);
                if (shell == null) {
                    Display.getDefault().timerExec(100, this);
                    return;
                }
                dialog[0] = shell.getText();
                shell.close();
            }
        });
        int tabs = view.tabFolder.getItemCount();
        runSqlQueryItem();
        assertEquals("SQL Query", dialog[0]);
        // No tab was added without a licence.
        assertEquals(tabs, view.tabFolder.getItemCount());

        AppCore.setLicense(new License(Edition.PRO, false, true));
        runSqlQueryItem();
        // The new tab starts on the shop database.
        assertEquals("shop", ((SqlQueryPanel) view.tabFolder.getSelection().getControl()).databaseCombo.getText());

        String script = "SELECT name FROM people WHERE city = 'Oslo' ORDER BY age DESC LIMIT 2;\n"
                + "SELECT city, COUNT(*) FROM people GROUP BY city ORDER BY city;\n";
        // Offset 3 lies inside the first statement: Oslo people by age descending, limited to two,
        // gives Dan (35) then Cid (30), and _id is returned alongside the selected name.
        execute(script, 3);
        CTabItem results = view.tabFolder.getSelection();
        assertEquals("shop.people", results.getText());
        assertEquals(List.of("_id 4 name Dan", "_id 3 name Cid"), rows(results));

        // The caret at the very end runs the last statement: grouping by city counts Oslo 3 and
        // Rome 1.
        execute(script, script.length());
        assertEquals(List.of("city Oslo COUNT(*) 3", "city Rome COUNT(*) 1"), rows(view.tabFolder.getSelection()));

        int before = view.tabFolder.getItemCount();
        SqlQueryPanel panel = execute("SELECT name FROM people;\nUPDATE people SET a = 1", 30);
        assertEquals("line 2, column 1: UPDATE statements are not supported", panel.messageLabel.getText());
        assertEquals(before, view.tabFolder.getItemCount());
    }

    /**
     * The rows under the given ones, each opened as a person opens it, as "key.key value".
     */
    private static List<String> allRows(Tree tree, TreeItem[] items, String path) {
        List<String> found = new ArrayList<>();
        for (TreeItem item : items) {
            // Only rows that have children get an Expand event; the recursion then prefixes each
            // child key with its parents' keys joined by dots, as in "(1).queryPlanner.namespace".
            if (item.getItemCount() > 0) {
                Event expand = new Event();
                expand.item = item;
                tree.notifyListeners(SWT.Expand, expand);
            }
            found.add(path + item.getText(0) + " " + item.getText(1));
            found.addAll(allRows(tree, item.getItems(), path + item.getText(0) + "."));
        }
        return found;
    }

    @Test
    void explainShowsThePlanAndCountsOfTheQueryRunOnTheData() {
        // The licence is granted for this test only, and the finally block resets it even if an
        // assertion fails.
        AppCore.setLicense(new License(Edition.PRO, false, true));
        try {
            runSqlQueryItem();
            execute("EXPLAIN SELECT name FROM people WHERE city = 'Oslo'", 0);
            CTabItem tab = view.tabFolder.getSelection();
            Tree tree = (Tree) Arrays.stream(((Composite) tab.getControl()).getChildren()).filter(c -> c instanceof Tree).findFirst().get();
            List<String> plan = allRows(tree, tree.getItems(), "");
            // A collection scan filtered on city = Oslo returns 3 of the 4 seeded documents.
            // containsAll allows other plan fields, and the message prints the whole plan when the
            // check fails.
            assertTrue(plan.containsAll(List.of("(1).queryPlanner.namespace shop.people", "(1).queryPlanner.parsedQuery.city Oslo",
                    "(1).queryPlanner.winningPlan.inputStage.stage COLLSCAN", "(1).queryPlanner.winningPlan.inputStage.filter.city Oslo",
                    "(1).executionStats.nReturned 3", "(1).executionStats.totalDocsExamined 4")), plan.toString());
        } finally {
            AppCore.setLicense(License.NONE);
        }
    }
}
