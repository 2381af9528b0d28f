package t3.dataman.filterbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.data.DocumentConverter;
import t3.utils.docsview.FilterTarget;
import t3.utils.document.ArrayField;
import t3.utils.document.ColorProvider;
import t3.utils.document.ContainerField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.registry.SavedFilter;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * The current operations of a connection's server, read again every few seconds. The database
 * and collection combos narrow them to a namespace; the search box and the filters in the filter
 * tree to the operations with a matching field, and the check boxes say what a match looks at.
 * "No filter" shows them all. An operation the server no longer reports stays, greyed out, for
 * a while before it is dropped.
 */
public class FilterPanel extends Composite {
  /**
   * How often the operations are read again, in milliseconds.
   */
  static final long REFRESH_PERIOD = 2000;
  /**
   * How long an operation the server no longer reports is kept, greyed out, in seconds.
   */
  static final int KEEP_SECONDS = 5;

  /**
   * Called on every use through dbManager(), so the panel always uses the connection the supplier
   * returns at that moment.
   */
  final Supplier<Connection> connection;
  /**
   * "" means no choice. selectedCollection is briefly null after a reset, and refreshCollections
   * turns that back into "".
   */
  String database = "", selectedCollection = "";
  Combo databaseCombo, collectionCombo;
  Button noFilterButton, embeddedFieldsButton, valuesButton, fieldsButton, indexesButton,
      keysButton, nullsButton, emptyButton, hiddenButton;
  Tree filterTree;
  Text searchText;
  Table operationsTable;
  Label statusLabel;
  /**
   * The controls that only act while filtering, disabled by "No filter".
   */
  final List<Control> filterControls = new ArrayList<>();
  /**
   * The search applied with Apply, lower case.
   */
  String search = "";
  /**
   * The operations as last read, in the order first seen, with those no longer reported.
   */
  List<ExpiredDocument> operations = new ArrayList<>();
  /**
   * Daemon thread, so the timer does not keep the JVM alive. It is cancelled when the panel is
   * disposed.
   */
  final Timer timer = new Timer("Current operations refresh", true);

  public FilterPanel(Composite parent, Supplier<Connection> connection) {
    super(parent, SWT.NONE);
    this.connection = connection;
    setLayout(LayoutBuilder.grid().numColumns(1).create());

    Composite top = row(10);
    new Label(top, SWT.NONE).setText("Database:");
    databaseCombo = new Combo(top, SWT.READ_ONLY);
    databaseCombo.setLayoutData(LayoutDataBuilder.fillDefaults().sizeHint(160, SWT.DEFAULT).create());
    databaseCombo.addSelectionListener(new ResetCollectionListener(this));
    new Label(top, SWT.NONE).setText("Collection:");
    collectionCombo = new Combo(top, SWT.READ_ONLY);
    collectionCombo.setLayoutData(LayoutDataBuilder.fillDefaults().sizeHint(160, SWT.DEFAULT).create());
    collectionCombo.addSelectionListener(new CollectionSelectListener(this));
    collectionCombo.addSelectionListener(new RefreshOnSelectListener(this));
    noFilterButton = button(top, SWT.CHECK, "&No filter", new NoFilterToggleListener(this));
    new Label(top, SWT.NONE).setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
    button(top, SWT.PUSH, "&Refresh", new RefreshButtonListener(this));
    button(top, SWT.PUSH, "Re&load", new ReloadDataListener(this));
    button(top, SWT.PUSH, "&Close", new CloseListener(this));

    Composite options = row(8);
    valuesButton = button(options, SWT.CHECK, "&Values", new RefreshAfterUpdateListener(this));
    fieldsButton = button(options, SWT.CHECK, "F&ields", new RefreshAfterUpdateListener(this));
    indexesButton = button(options, SWT.CHECK, "Inde&xes", new RefreshAfterUpdateListener(this));
    keysButton = button(options, SWT.CHECK, "&Keys", new RefreshAfterUpdateListener(this));
    nullsButton = button(options, SWT.CHECK, "N&ulls", new RefreshAfterUpdateListener(this));
    emptyButton = button(options, SWT.CHECK, "E&mpty", new RefreshAfterUpdateListener(this));
    hiddenButton = button(options, SWT.CHECK, "Hidden (idle c&onnections)", new RefreshAfterUpdateListener(this));
    embeddedFieldsButton = button(options, SWT.CHECK, "Em&bedded fields", new RefreshAfterUpdateListener(this));
    // Values, Fields, Hidden and Embedded fields start checked. Indexes, Keys, Nulls and Empty
    // start unchecked.
    valuesButton.setSelection(true);
    fieldsButton.setSelection(true);
    hiddenButton.setSelection(true);
    embeddedFieldsButton.setSelection(true);

    Composite searchRow = row(7);
    new Label(searchRow, SWT.NONE).setText("Se&arch:");
    searchText = new Text(searchRow, SWT.BORDER);
    searchText.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
    filterControls.add(searchText);
    filterControls.add(button(searchRow, SWT.PUSH, "Appl&y", new ApplyListener(this)));
    filterControls.add(button(searchRow, SWT.PUSH, "Clear", new ClearSearchListener(this)));
    Button addButton = button(searchRow, SWT.PUSH, "A&dd Filter...", null);
    filterControls.add(addButton);
    Menu addMenu = new Menu(addButton);
    menuItem(addMenu, "Field name contains", new FieldFilterListener(this));
    menuItem(addMenu, "Value is", new ValueFilterListener(this));
    menuItem(addMenu, "Value as text contains", new ValueAsTextListener(this));
    addButton.addListener(SWT.Selection, e -> {
      Rectangle bounds = addButton.getBounds();
      // The menu opens just below the Add Filter button, in display coordinates.
      addMenu.setLocation(searchRow.toDisplay(bounds.x, bounds.y + bounds.height));
      addMenu.setVisible(true);
    });
    filterControls.add(button(searchRow, SWT.PUSH, "Reset Filters", new ResetFiltersListener(this)));
    filterControls.add(button(searchRow, SWT.PUSH, "Save Filter...", SelectionListener.widgetSelectedAdapter(this::saveFilter)));

    SashForm sash = new SashForm(this, SWT.HORIZONTAL);
    sash.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).create());
    Composite filters = new Composite(sash, SWT.NONE);
    filters.setLayout(LayoutBuilder.fillDefaults().numColumns(2).create());
    filterTree = new Tree(filters, SWT.BORDER);
    filterTree.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, true).span(2, 1).create());
    filterControls.add(button(filters, SWT.PUSH, "Ex&pand All", new ExpandListener(this)));
    filterControls.add(button(filters, SWT.PUSH, "Re&set Tree", new ResetTreeListener(this)));
    operationsTable = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
    operationsTable.setHeaderVisible(true);
    operationsTable.setLinesVisible(true);
    sash.setWeights(1, 4);

    statusLabel = new Label(this, SWT.NONE);
    statusLabel.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());

    // The timer is cancelled on dispose, and refresh() also returns once the panel is disposed.
    addDisposeListener(e -> timer.cancel());
    reloadData();
    // The first scheduled run comes one period after the start, because reloadData() has already
    // read the operations once.
    timer.schedule(new RefreshTimerTask(this), REFRESH_PERIOD, REFRESH_PERIOD);
  }

  private Composite row(int columns) {
    Composite row = new Composite(this, SWT.NONE);
    row.setLayout(LayoutBuilder.fillDefaults().numColumns(columns).create());
    row.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).create());
    return row;
  }

  private static Button button(Composite parent, int style, String text, SelectionListener listener) {
    Button button = new Button(parent, style);
    button.setText(text);
    if (listener != null) {
      button.addSelectionListener(listener);
    }
    return button;
  }

  private static void menuItem(Menu menu, String text, SelectionListener listener) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    item.addSelectionListener(listener);
  }

  MongoClient dbManager() {
    return (MongoClient) connection.get().getClient();
  }

  /**
   * Reads the operations from the server again: those still reported replace the ones kept, those
   * no longer reported are greyed out, and dropped once they have not been seen for KEEP_SECONDS.
   */
  void refresh() {
    if (isDisposed()) {
      return;
    }
    List<ExpiredDocument> current = new ArrayList<>();
    try {
      BasicDBObject command = new BasicDBObject("currentOp", 1);
      if (hiddenButton.getSelection()) {
        // With $all the server also reports idle connections and its own operations.
        command.append("$all", true);
      }
      CommandResult result = dbManager().getDB("admin").command(command);
      // Turns a failed reply (ok: 0) into a MongoException, which the catch below handles.
      result.throwOnError();
      for (Object operation : (List<?>) result.get("inprog")) {
        current.add(new ExpiredDocument(DocumentConverter.toDocument((DBObject) operation, "")));
      }
    } catch (MongoException | IllegalStateException e) {
      Logger.warn(e, "Could not read the current operations");
      statusLabel.setText("Could not read the current operations: " + e.getMessage());
      // On failure the list and table stay as they were; only the status line changes.
      return;
    }
    List<ExpiredDocument> merged = new ArrayList<>();
    for (ExpiredDocument kept : operations) {
      // List.indexOf matches a kept entry to a current one by ExpiredDocument.equals.
      int index = current.indexOf(kept);
      if (index >= 0) {
        // Removing the entry from current stops it from being appended again below. Kept [A, B]
        // with current [B, C] gives [A greyed, B, C].
        merged.add(current.remove(index));
      } else if (!kept.isExpired(KEEP_SECONDS)) {
        kept.markExpired();
        merged.add(kept);
      }
    }
    merged.addAll(current);
    operations = merged;
    showOperations();
  }

  /**
   * Shows the kept operations that pass the filters, a column per field.
   */
  void showOperations() {
    List<Document> shown = operations.stream().map(operation -> operation.document).filter(this::isShown).collect(Collectors.toList());
    Set<String> names = new LinkedHashSet<>();
    shown.forEach(document -> document.getFields().forEach(field -> names.add(field.getName())));
    List<String> columns = Arrays.stream(operationsTable.getColumns()).map(TableColumn::getText).collect(Collectors.toList());
    // Columns are rebuilt only when the ordered list of field names changes, so widths set by hand
    // survive the other refreshes.
    boolean newColumns = !columns.equals(new ArrayList<>(names));
    if (newColumns) {
      Arrays.stream(operationsTable.getColumns()).forEach(TableColumn::dispose);
      names.forEach(name -> new TableColumn(operationsTable, SWT.LEFT).setText(name));
    }
    // Existing rows are reused. Every cell is rewritten below, so no text from an earlier
    // operation is left behind.
    operationsTable.setItemCount(shown.size());
    for (int i = 0; i < shown.size(); i++) {
      Document document = shown.get(i);
      TableItem item = operationsTable.getItem(i);
      int column = 0;
      for (String name : names) {
        // A field the operation lacks gives null, which text() shows as "".
        item.setText(column++, text(document.getField(name)));
      }
      ColorProvider color = document.getAttribute(ColorProvider.class);
      // A null colour restores the default foreground, so a reused row loses its grey.
      item.setForeground(color == null ? null : color.getColor());
    }
    if (newColumns) {
      for (TableColumn column : operationsTable.getColumns()) {
        column.pack();
        // Each column is sized to its content but never wider than 300 pixels.
        column.setWidth(Math.min(column.getWidth(), 300));
      }
    }
    statusLabel.setText(shown.size() + " of " + operations.size() + " operations");
  }

  private static String text(Field field) {
    if (field instanceof ContainerField) {
      boolean array = field instanceof ArrayField;
      // A document {a: 1, b: [2, 3]} is shown as "{a: 1, b: [2, 3]}"; array elements are shown
      // without their index names.
      return ((ContainerField) field).getFields().stream().map(child -> (array ? "" : child.getName() + ": ") + text(child))
          .collect(Collectors.joining(", ", array ? "[" : "{", array ? "]" : "}"));
    }
    return field == null ? "" : String.valueOf(field.getValue());
  }

  /**
   * Whether the operation is in the chosen database and collection, and matches the search and
   * every filter of the filter tree; with "No filter" every operation is.
   */
  boolean isShown(Document operation) {
    if (noFilterButton.getSelection()) {
      return true;
    }
    String ns = String.valueOf(operation.getFieldValue("ns"));
    // The "." keeps database "test" from matching namespace "test2.x".
    if (!Strings.isNullOrEmpty(database) && !ns.startsWith(database + ".")) {
      return false;
    }
    if (!Strings.isNullOrEmpty(selectedCollection) && !ns.equals(database + "." + selectedCollection)) {
      return false;
    }
    if (!search.isEmpty() && !matches(operation, search, null)) {
      return false;
    }
    // All filters must match, both those under one target and those under different targets.
    for (TreeItem target : filterTree.getItems()) {
      for (TreeItem filter : target.getItems()) {
        // Filter text is kept as typed and lower-cased here; the search was lower-cased when it
        // was applied.
        if (!matches(operation, filter.getText().toLowerCase(), (FilterTarget) target.getData())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Whether a field of the container (with "Embedded fields" also one of its embedded documents and
   * arrays) matches the lower case text: a field name contains it, a value is it, or a value's text
   * contains it; the search (no target) looks at names with "Fields" and at values' text with
   * "Values". Array elements are matched by their index only with "Indexes", "_id" only with
   * "Keys", and null and empty values only with "Nulls" and "Empty".
   */
  private boolean matches(ContainerField container, String text, FilterTarget target) {
    for (Field field : container.getFields()) {
      boolean nested = field instanceof ContainerField;
      Object value = field.getValue();
      // Empty means a container with no fields or an empty string value.
      boolean empty = nested ? ((ContainerField) field).getFields().isEmpty() : "".equals(value);
      // && binds tighter than ||, so any one of the three exclusions skips the field. A skipped
      // field is neither matched nor searched inside.
      if (!nested && value == null && !nullsButton.getSelection() || empty && !emptyButton.getSelection()
          || field.getName().equals("_id") && !keysButton.getSelection()) {
        continue;
      }
      boolean byName = target == FilterTarget.FIELD || target == null && fieldsButton.getSelection();
      // Element names inside an array are its indexes, so they are matched only with Indexes
      // checked.
      if (byName && (!(container instanceof ArrayField) || indexesButton.getSelection())
          && field.getName().toLowerCase().contains(text)) {
        return true;
      }
      // A null value turns into "null", so with Nulls checked the text "null" matches it.
      String valueText = String.valueOf(value).toLowerCase();
      // "Value is" compares the whole lower-cased text, so the filter "5" matches both the number
      // 5 and the string "5".
      if (!nested && (target == FilterTarget.VALUE ? valueText.equals(text)
          : (target == FilterTarget.VALUE_AS_TEXT || target == null && valuesButton.getSelection()) && valueText.contains(text))) {
        return true;
      }
      // Descends into embedded documents and arrays only with Embedded fields checked; this
      // applies to the search and to the filters alike.
      if (nested && embeddedFieldsButton.getSelection() && matches((ContainerField) field, text, target)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Enables the controls that only act while filtering, and shows the operations as filtered now.
   */
  void updateState() {
    boolean filtering = !noFilterButton.getSelection();
    filterControls.forEach(control -> control.setEnabled(filtering));
    showOperations();
  }

  /**
   * Lists the collections of the database chosen in the database combo, choosing the selected
   * collection again if it is among them.
   */
  void refreshCollections() {
    // Entry 0 is the empty choice, so index 0 or no selection means no database.
    database = databaseCombo.getSelectionIndex() > 0 ? databaseCombo.getText() : "";
    collectionCombo.removeAll();
    collectionCombo.add("");
    if (!database.isEmpty()) {
      dbManager().getDB(database).getCollectionNames().forEach(collectionCombo::add);
    }
    // indexOf gives -1 when the collection is no longer listed. The empty entry is then selected
    // and the choice cleared below.
    int index = Strings.isNullOrEmpty(selectedCollection) ? 0 : collectionCombo.indexOf(selectedCollection);
    collectionCombo.select(Math.max(index, 0));
    selectedCollection = index > 0 ? selectedCollection : "";
    showOperations();
  }

  /**
   * Reads the database names again, keeping the chosen database, then the collections and the
   * operations.
   */
  void reloadData() {
    // The database name is read before the combo is emptied. If that database has gone, the empty
    // entry is selected instead.
    String chosen = database;
    databaseCombo.removeAll();
    databaseCombo.add("");
    dbManager().getDatabaseNames().forEach(databaseCombo::add);
    databaseCombo.select(Math.max(databaseCombo.indexOf(chosen), 0));
    refreshCollections();
    // Runs after refreshCollections(), so the table is redrawn with the database and collection
    // just chosen.
    refresh();
  }

  void applyFilters() {
    // Lower-cased once here, because matches() compares it with lower-cased names and values.
    search = searchText.getText().trim().toLowerCase();
    showOperations();
  }

  void clearSearch() {
    searchText.setText("");
    applyFilters();
  }

  /**
   * Adds the search text to the filter tree as a filter on the target, under the target's node.
   */
  void addFilter(FilterTarget target) {
    String text = searchText.getText().trim();
    if (text.isEmpty()) {
      return;
    }
    // One node per target, found by its data, so filters on the same target are grouped under it.
    TreeItem node = Arrays.stream(filterTree.getItems()).filter(item -> item.getData() == target).findFirst().orElseGet(() -> {
      TreeItem item = new TreeItem(filterTree, SWT.NONE);
      item.setText(target == FilterTarget.FIELD ? "Field name contains" : target == FilterTarget.VALUE ? "Value is" : "Value as text contains");
      item.setData(target);
      return item;
    });
    new TreeItem(node, SWT.NONE).setText(text);
    node.setExpanded(true);
    // Clearing also applies the now empty search, so the table is redrawn with the new filter in
    // effect.
    clearSearch();
  }

  void expandAll() {
    // Only the target nodes have children, so expanding the top level shows every filter.
    for (TreeItem item : filterTree.getItems()) {
      item.setExpanded(true);
    }
  }

  /**
   * Asks a name and keeps the search text under it as a saved filter in the settings.
   */
  void saveFilter(SelectionEvent event) {
    InputDialog dialog = new InputDialog(getShell(), "Save Filter", "Name of the filter:", "",
        text -> text.trim().isEmpty() ? "Please enter a name." : null);
    if (dialog.open() == Window.OK) {
      // Saves the text now in the search box, trimmed, whether or not it has been applied.
      new SaveFilterListener(new SavedFilter(dialog.getValue().trim(), searchText.getText().trim())).widgetSelected(event);
    }
  }

  void resetTree() {
    filterTree.removeAll();
    showOperations();
  }

  /**
   * Drops the search, the filters of the filter tree and the database and collection choices.
   */
  void resetFilters() {
    searchText.setText("");
    search = "";
    filterTree.removeAll();
    // Selecting a combo entry from code fires no selection event, so refreshCollections() is
    // called directly below.
    databaseCombo.select(0);
    // null as in ResetCollectionListener: refreshCollections selects the empty entry and stores
    // "".
    selectedCollection = null;
    refreshCollections();
  }

  /**
   * Closes the panel with the tab holding it.
   */
  void close() {
    if (getParent() instanceof CTabFolder) {
      for (CTabItem item : ((CTabFolder) getParent()).getItems()) {
        if (item.getControl() == this) {
          // The tab item is disposed first, then the panel itself, which also cancels the timer
          // through its dispose listener.
          item.dispose();
        }
      }
    }
    dispose();
  }
}
