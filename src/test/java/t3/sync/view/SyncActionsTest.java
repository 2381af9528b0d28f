/*
 * Exercises the actions of the Compare & Sync view on shop.sync against backup.sync, reusing the
 * in-memory server, window and helpers of CompareSyncTest through static imports. Before each test
 * both collections are dropped and refilled and a new comparison tab is opened, so each test
 * starts from the same four rows. Actions are fired through keystrokes, context menus, buttons and
 * direct calls, and the modal dialogs they open are answered by timer-queued presses in act and
 * answer. Results are checked in the collections themselves, sorted by _id, and in the tree texts
 * and states.
 */
package t3.sync.view;

import static org.junit.jupiter.api.Assertions.*;
import static t3.sync.view.CompareSyncTest.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.common.lic.License;
import t3.utils.AppCore;
import t3.utils.docsview.AddScope;
import t3.utils.document.DiffState;
import t3.utils.document.FieldType;

/**
 * The actions of the Compare & Sync tab on shop.sync (source) and backup.sync (target): rows 1 and 2
 * differ, 3 is in the source only, 4 in the target only.
 */
class SyncActionsTest {
    /**
     * Shared handles on the two sync collections; the view and trees are per test, set in open().
     */
    static DBCollection source;
    static DBCollection target;
    SyncViewContainer view;
    Tree sourceTree;
    Tree targetTree;

    @BeforeAll
    static void startServer() {
        // start() also fills shop.items and backup.items, which these tests leave alone.
        start();
        source = client.getDB("shop").getCollection("sync");
        target = client.getDB("backup").getCollection("sync");
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @BeforeEach
    void open() {
        // Dropping first gives every test the same contents whatever earlier tests copied or
        // deleted.
        source.drop();
        target.drop();
        source.insert(item(1, "pen", 2, "a", "b", "c"), item(2, "ink", 5), item(3, "cap", 1));
        // Source 1 has price 2 and tags a, b, c against price 3 and tag a; source 2 has price 5
        // against 6, and target 2 carries extra.
        target.insert(item(1, "pen", 3, "a"), item(2, "ink", 6).append("extra", true), item(4, "box", 9));
        // Opens a fresh tab each time; earlier tabs stay in the folder, but openComparison reads
        // the selected one.
        view = openComparison("sync");
        sourceTree = view.sourcePane.getTreeView().getTree();
        targetTree = view.targetPane.getTreeView().getTree();
    }

    @AfterEach
    void noLicence() {
        AppCore.setLicense(License.NONE);
    }

    @Test
    void documentsFieldsAndExtraElementsAreCopiedAndPulled() {
        act(() -> key(sourceTree, sourceTree.getItem(1), 'i'), "Copy");
        assertDocuments(target, item(1, "pen", 3, "a"), item(2, "ink", 5), item(4, "box", 9));

        // the placeholder of document 4 in the source pulls it from the target
        act(() -> key(sourceTree, sourceTree.getItem(3), 'u'), "Copy");
        assertDocuments(source, item(1, "pen", 2, "a", "b", "c"), item(2, "ink", 5), item(3, "cap", 1), item(4, "box", 9));

        expand(sourceTree, sourceTree.getItem(0));
        // Field 2 of document 1 is price; copying that one field sets the target price to 2 and
        // leaves its tags alone.
        select(sourceTree, sourceTree.getItem(0).getItem(2));
        act(() -> press(view.syncSelectedToTargetButton), "Copy Field");
        assertDocuments(target, item(1, "pen", 2, "a"), item(2, "ink", 5), item(4, "box", 9));

        expand(sourceTree, sourceTree.getItem(0).getItem(3));
        // Element [1] of tags exists only in the source; the action appends the source's extra
        // elements b and c after the target's a.
        act(() -> menu(sourceTree, sourceTree.getItem(0).getItem(3).getItem(1), "Copy Extra Elements to Target"), "Copy Elements");
        assertDocuments(target, item(1, "pen", 2, "a", "b", "c"), item(2, "ink", 5), item(4, "box", 9));
        assertEquals(DiffState.IDENTICAL, state(sourceTree.getItem(0)), "the row is compared again");
    }

    @Test
    void syncAllEachWayWithAndWithoutReplacingWholeDocuments() {
        // Unchecks the Replace whole option so the sync merges fields into existing target
        // documents.
        Consumer<Shell> merge = dialog -> find(dialog, Button.class, b -> b.getText().startsWith("Replace whole")).setSelection(false);
        act(() -> press(find(view, Button.class, b -> b.getText().equals("Sync all \u27f6"))), merge, "OK");
        // Merging keeps target 2's extra while taking the source's price; 3 is added and 4, absent
        // from the source, stays.
        DBObject merged = item(2, "ink", 5).append("extra", true);
        assertDocuments(target, item(1, "pen", 2, "a", "b", "c"), merged, item(3, "cap", 1), item(4, "box", 9));

        // The reverse sync keeps the dialog as it opens; it brings 4 into the source and gives
        // source 2 the merged document.
        act(() -> press(find(view, Button.class, b -> b.getText().equals("\u27f5 Sync all"))), "OK");
        assertDocuments(source, item(1, "pen", 2, "a", "b", "c"), merged, item(3, "cap", 1), item(4, "box", 9));
        // After both syncs every row is matched, so four rows remain and document 4 is identical.
        assertEquals("Documents 1 to 4", pageText(view));
        assertEquals(DiffState.IDENTICAL, state(sourceTree.getItem(3)));
    }

    @Test
    void editsOnEitherSide() {
        // Target row 3 is document 4 and its field 2 is price, which DefaultSelection opens for
        // editing; it is set to 10.
        expand(targetTree, targetTree.getItem(3));
        select(targetTree, targetTree.getItem(3).getItem(2));
        act(() -> targetTree.notifyListeners(SWT.DefaultSelection, new Event()), value("10"), "OK");

        expand(sourceTree, sourceTree.getItem(2));
        // Field 1 of source document 3 is name, renamed to title.
        act(() -> menu(sourceTree, sourceTree.getItem(2).getItem(1), "Rename Key..."), key("title"), "OK");

        // The combo index must follow the FieldType declaration order, since ARRAY is chosen by
        // its ordinal.
        act(() -> menu(targetTree, targetTree.getItem(3), "Add Field or Element..."), key("colors").andThen(value("[\"red\", \"green\", \"blue\"]"))
            .andThen(dialog -> find(dialog, Combo.class, c -> true).select(FieldType.ARRAY.ordinal())), "OK");
        expand(targetTree, targetTree.getItem(3).getItem(4));
        // Removing element [1], green, leaves red and blue.
        act(() -> menu(targetTree, targetTree.getItem(3).getItem(4).getItem(1), "Remove"), "OK");

        expand(sourceTree, sourceTree.getItem(0));
        // Field 3 of source document 1 is tags.
        act(() -> menu(sourceTree, sourceTree.getItem(0).getItem(3), "Remove"), "OK");
        // Deleting target document 2 turns its row into a placeholder, as the final tree texts
        // show.
        act(() -> menu(targetTree, targetTree.getItem(1), "Delete Document"), "OK");
        // Calls the view's handler directly to add note with value new to source document 2 only;
        // act is given no answers.
        act(() -> view.onKeyAdded(view.sourceDocs.get(1), List.of(), 0, "note", FieldType.STRING, "new", AddScope.CURRENT_DOCUMENT));

        assertDocuments(source, new BasicDBObject("_id", 1).append("name", "pen").append("price", 2), item(2, "ink", 5).append("note", "new"),
            new BasicDBObject("_id", 3).append("title", "cap").append("price", 1).append("tags", List.of()));
        assertDocuments(target, item(1, "pen", 3, "a"), item(4, "box", 10).append("colors", List.of("red", "blue")));
        // Row 1 lost its target by the delete, and row 2, document 3, never had one.
        assertEquals(List.of("1", "No target matched", "No target matched", "4"), texts(targetTree.getItems(), 0));
    }

    @Test
    void cancelStopsTheCopiesStillQueued() {
        // Selects documents 2 and 3 together so one press queues two copies.
        sourceTree.setSelection(new TreeItem[] { sourceTree.getItem(1), sourceTree.getItem(2) });
        sourceTree.notifyListeners(SWT.Selection, new Event());
        act(() -> {
            press(view.syncSelectedToTargetButton);
            // Cancels right after the press; the answers confirm the copy and then close the
            // dialog that follows.
            view.cancelOperation();
        }, "Copy", "Close");
        // Document 3 never reached the target, so the cancel stopped its copy before it ran.
        assertNull(target.findOne(new BasicDBObject("_id", 3)));
    }

    @Test
    void aDifferingArrayElementAmongSeveralSelectedItemsIsCopiedAsAField() {
        // Source 1 now has tags q against the target's a, so element [0] differs; showDocument
        // re-reads that row for the trees.
        source.update(new BasicDBObject("_id", 1), item(1, "pen", 2, "q"));
        view.showDocument(view.sourceDocs.get(0));
        expand(sourceTree, sourceTree.getItem(0));
        expand(sourceTree, sourceTree.getItem(0).getItem(3));
        // Mixes one array element of document 1 with the whole row of document 2 in a single
        // selection.
        sourceTree.setSelection(new TreeItem[] { sourceTree.getItem(0).getItem(3).getItem(0), sourceTree.getItem(1) });
        sourceTree.notifyListeners(SWT.Selection, new Event());
        assertTrue(view.syncSelectedToTargetButton.isEnabled());
        act(() -> press(view.syncSelectedToTargetButton), "Copy");
        // Document 1 receives only the element, so its price stays 3 while tags becomes q;
        // document 2 is replaced whole and loses extra.
        assertDocuments(target, item(1, "pen", 3, "q"), item(2, "ink", 5), item(4, "box", 9));
    }

    @Test
    void aDocumentWithABinaryIdIsCopied() {
        DBCollection binarySource = client.getDB("shop").getCollection("binary");
        DBCollection binaryTarget = client.getDB("backup").getCollection("binary");
        // Both sides share a binary _id, so the row is matched on a byte-array key.
        binarySource.insert(new BasicDBObject("_id", new byte[] { 1, 2, 3 }).append("name", "pen"));
        binaryTarget.insert(new BasicDBObject("_id", new byte[] { 1, 2, 3 }).append("name", "ink"));
        view = openComparison("binary");
        sourceTree = view.sourcePane.getTreeView().getTree();
        // one answer only: without the row the copy asks nothing
        boolean[] asked = { false, false };
        display.timerExec(300, () -> {
            Button copy = find(display.getActiveShell(), Button.class, b -> b.getText().equals("Copy"));
            asked[0] = copy != null;
            if (copy != null) {
                press(copy);
            }
            asked[1] = true;
        });
        key(sourceTree, sourceTree.getItem(0), 'i');
        waitFor(() -> asked[1] && !view.isBusy());
        assertTrue(asked[0], "the copy is asked for");
        assertEquals("pen", binaryTarget.findOne().get("name"));
    }

    /**
     * Runs the action, answering the dialogs it opens in turn: a text presses the button of that
     * label, a Consumer first fills the dialog. Then waits until the operation has ended.
     */
    private void act(Runnable action, Object... answers) {
        // Answers are queued before the action because a modal dialog it opens blocks action.run()
        // until closed; the timers fire inside that dialog's event loop.
        answer(0, answers);
        action.run();
        waitFor(() -> !view.isBusy());
    }

    @SuppressWarnings("unchecked")
    private static void answer(int next, Object[] answers) {
        if (next == answers.length) {
            return;
        }
        display.timerExec(20, () -> {
            boolean fill = answers[next] instanceof Consumer;
            // A Consumer answer is paired with the label after it: for (merge, "OK") the consumer
            // fills the dialog, OK is pressed, and the next index becomes 2.
            String label = (String) answers[fill ? next + 1 : next];
            for (Shell shell : display.getShells()) {
                // The main window is skipped so its buttons are never pressed; & is stripped
                // because mnemonics are part of a button's text.
                Button button = shell == window.getShell() ? null : find(shell, Button.class, b -> b.getText().replace("&", "").equals(label));
                if (button != null) {
                    if (fill) {
                        ((Consumer<Shell>) answers[next]).accept(shell);
                    }
                    // The next answer is queued before the press, since pressing may open the next
                    // modal dialog and not return until it closes.
                    answer(fill ? next + 2 : next + 1, answers);
                    press(button);
                    return;
                }
            }
            // No open shell has the button yet, so the same answer is polled again after another
            // 20 ms.
            answer(next, answers);
        });
    }

    /**
     * Types the text into the dialog's first field: the key.
     */
    private static Consumer<Shell> key(String text) {
        return dialog -> find(dialog, Text.class, t -> true).setText(text);
    }

    private static Consumer<Shell> value(String text) {
        // Takes the first multi-line Text, skipping single-line fields such as the key.
        return dialog -> find(dialog, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).setText(text);
    }

    private static void select(Tree tree, TreeItem item) {
        tree.setSelection(item);
        tree.notifyListeners(SWT.Selection, new Event());
    }

    private static void key(Tree tree, TreeItem item, char key) {
        select(tree, item);
        Event event = new Event();
        event.keyCode = key;
        // MOD1 is the platform's primary modifier, Ctrl on Windows and Linux and Command on macOS,
        // so this sends MOD1 plus the letter.
        event.stateMask = SWT.MOD1;
        tree.notifyListeners(SWT.KeyDown, event);
    }

    private static void menu(Tree tree, TreeItem item, String text) {
        select(tree, item);
        Menu menu = tree.getMenu();
        // The Show event lets the menu's listener set up its items for the current selection
        // before they are searched and checked for enablement.
        menu.notifyListeners(SWT.Show, new Event());
        // Matched by prefix; get() fails if no item starts with the text.
        MenuItem action = Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith(text)).findFirst().get();
        assertTrue(action.isEnabled(), text);
        action.notifyListeners(SWT.Selection, new Event());
    }

    private static void assertDocuments(DBCollection collection, DBObject... expected) {
        // Compares the whole collection in _id order, so any extra or missing document fails as
        // well.
        assertEquals(List.of(expected), collection.find().sort(new BasicDBObject("_id", 1)).toArray());
    }
}
