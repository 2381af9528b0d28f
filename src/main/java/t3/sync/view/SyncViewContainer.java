/*
 * Shows two MongoDB collections side by side as rows of document pairs, with a source pane, a
 * target pane and a painted diff area between them, and lets the user copy whole documents, fields
 * or trailing array elements from one side to the other. setRows stores the rows and indexes them
 * by source and target id. loadPage filters the rows by visibleTypes and hands a page to a
 * DocumentFetcher thread, and onPageLoaded pushes sourceDocs and targetDocs into the panes.
 * Refreshing one document re-reads both sides by _id, compares them and replaces the pair at its
 * position. Writes go through syncController: startStatusThread sets busy, and finishOperation
 * clears it and runs the queued pendingOps.
 */
package t3.sync.view;

import static t3.utils.compare.Location.SOURCE;
import static t3.utils.compare.Location.TARGET;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.text.StrBuilder;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.sync.DocumentComparator;
import t3.sync.config.CollectionInfo;
import t3.sync.config.SyncCriteria;
import t3.sync.config.SyncOptions;
import t3.sync.ui.model.SyncRow;
import t3.utils.ErrorMessages;
import t3.utils.JsonFormat;
import t3.utils.QueryUtils;
import t3.utils.TreeItems;
import t3.utils.Triple;
import t3.utils.NamedThread;
import t3.utils.compare.Location;
import t3.utils.holder.PageView;
import t3.utils.holder.IdPair;
import t3.utils.connman.Connection;
import t3.utils.docsview.ActionState;
import t3.utils.docsview.AddScope;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocumentActions;
import t3.utils.docsview.DocumentsController;
import t3.utils.docsview.DocumentsPane;
import t3.utils.docsview.PageSizes;
import t3.utils.docsview.SyncOperation;
import t3.utils.docsview.TableColumnInfo;
import t3.utils.docsview.TreeChange;
import t3.utils.docsview.ViewSelection;
import t3.utils.docsview.controller.DocumentsControllerBuilder;
import t3.utils.docsview.controller.impl.DocumentsViewFactory;
import t3.utils.docsview.dialogs.FieldValueDialog;
import t3.utils.docsview.tableview.TableView;
import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DiffState;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.ExpandableField;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.GridLayouts;
import t3.utils.gui.GuiImages;
import t3.utils.gui.preferences.DialogHelper;
import t3.utils.gui.dialogs.DialogType;
import t3.utils.gui.dialogs.FailureDialog;
import t3.utils.json.JsonViewerDialog;
import t3.utils.json.ParseException;
import t3.utils.mongo.DocumentHelper;
import t3.utils.shell.json.parser.JsonParser;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Passed as this to syncController and DocumentActions calls, so results and errors come back
 * through the PageView callbacks below. The editing callbacks, such as onFieldValueChanged and
 * renameKey, refuse to start while busy and resolve the collection and connection from the row
 * maps.
 */
public class SyncViewContainer extends Composite implements PageView {

  /**
   * Default state of the copy dialog's check box.
   */
  static boolean replaceWholeDocuments = true;

  /**
   * Keeps track of the current documents in the source pane.
   */
  protected DocumentList sourceDocs = DocumentList.create("empty");

  /**
   * Keeps track of the current documents in the target pane.
   */
  protected DocumentList targetDocs = DocumentList.create("empty");

  /**
   * One pane per side. Each has its own tree view, and the two trees are kept in step for
   * scrolling, expansion and selection.
   */
  protected SyncDocumentsPane sourcePane;
  protected SyncDocumentsPane targetPane;
  /**
   * The pane whose selection drives editing, JSON viewing and clipboard copying. It starts as
   * sourcePane and is switched through setCurrentPane.
   */
  protected DocumentsPane currentPane;

  /**
   * Built in the constructor before the panes. Database changes started in this view go through
   * it, either directly or through DocumentActions helpers that receive it.
   */
  protected DocumentsController syncController;

  /**
   * Read by buildStatusBar for the cancel item, so it must be loaded before that call.
   */
  protected Image cancelImage;

  protected Label statusLabel;
  protected ProgressBar progressBar;

  /**
   * Hidden when created and hidden again by finishOperation.
   */
  protected ToolBar cancelToolBar;
  protected Composite statusComposite;
  
  /**
   * Stays null until buildViewOptions runs, which is what setMessage checks.
   */
  protected Composite toolbarComposite = null;
  
  /**
   * Whether an operation is currently running.
   */
  protected boolean busy = false;

  /**
   * The presenter thread from the last startStatusThread call. It is interrupted when a new status
   * starts or an operation finishes.
   */
  protected Thread statusThread = null;

  /**
   * Used to avoid multiple status messages popping up if previous requests got
   * delayed.
   */
  protected int statusCounter = 0;

  /**
   * Created in buildViewOptions and written by setMessage.
   */
  private Label messageLabel = null;

  /**
   * Every row of the comparison, in order. Paging takes slices of the rows whose diff state is in
   * visibleTypes, and syncAll reads the collection infos from the first row.
   */
  private List rows = new ArrayList();

  /**
   * Maps source document ids to their rows.
   */
  private Map sourceRowMap = new RowMap();

  /**
   * Maps target document ids to their rows.
   */
  private Map targetRowMap = new RowMap();

  /** Source connection (same for all rows). */
  private Connection sourceConnection;

  /** Target connection (same for all rows). */
  private Connection targetConnection;

  /**
   * Row diff states currently shown.
   */
  Set visibleTypes = EnumSet.of(DiffState.IDENTICAL, DiffState.DIFFERING, DiffState.SOURCE_ONLY,
      DiffState.TARGET_ONLY);

  protected Composite diffArea;

  protected Label sourceTitle;
  protected Label targetTitle;

  private MenuItem differingItem;

  private MenuItem noTargetItem;

  private MenuItem noSourceItem;

  private MenuItem showDifferingOnlyItem;
  
  protected Button syncSelectedToTargetButton;
  protected Button syncSelectedToSourceButton;
  
  /**
   * Runnables queued by copySelectedItems. finishOperation runs them one at a time, each waiting
   * for the previous operation to end. showFailure and cancelOperation discard whatever is left.
   */
  private List pendingOps = new ArrayList();

  /**
   * Incremented by each loadPage call and handed to the DocumentFetcher that call starts.
   */
  int requestCounter = 0;
  /**
   * The page fetch started last. It is interrupted by a new loadPage, by cancelOperation and when
   * the widget is disposed.
   */
  DocumentFetcher fetcher = null;
  /**
   * Index into the visible rows of the first row on screen. onPageLoaded sets it, and
   * setPagingEnabled and isEOF read it.
   */
  int pageOffset = 0;
  /**
   * Also decides where buildPagingToolbar slots the configured size among the combo's options.
   */
  int pageSize = WindowStateRegistry.getInstance().getInitialPageSize();

  /**
   * Helper for dealing with document fields.
   */
  private DocumentHelper docHelper = new DocumentHelper();

  private ToolItem firstPageItem;

  private ToolItem prevPageItem;

  private ToolItem nextPageItem;

  /**
   * Read through readPageSize, which clamps the typed value.
   */
  Combo pageSizeCombo;

  private Label pageInfoLabel;

  private ToolItem refreshPageItem;

  /**
   * Holds information about the currently running operation (if any).
   */
  private SyncOperation pendingOperation = null;

  /**
   * Both sync-all buttons are enabled or disabled together by setFilters through canSync.
   */
  private Button syncAllToSourceButton;

  private Button syncAllToTargetButton;

  /**
   * Creates a new sync view container in given parent.
   * 
   * @param parent root composite
   * @param compactMode passed on to the panes' initialization
   */
  public SyncViewContainer(Composite parent, boolean compactMode) {
    super(parent, SWT.NONE);

    // Must be loaded before buildStatusBar, which puts this image on the cancel item.
    cancelImage = GuiImages.getImage("/t3/utils/fc/16x16/cancel.png");

    // Three columns. The toolbar row spans all of them; below it come the left buttons, a spacer
    // and the right buttons, then the source pane, diff area and target pane. The creation order
    // of the children below therefore fixes their cells.
    setLayout(LayoutBuilder.defaults()
        .columns(3)
        .equalWidth(false)
        .margins(0, 0)
        .spacing(0, 0)
        .extendedMargins(5, 5, 5, 5)
        .create());

    buildViewOptions(this);

    buildButtons(this);

    // One factory is shared by the controller and both panes.
    DocumentsViewFactory viewFactory = new DocumentsViewFactory();
    syncController = new DocumentsControllerBuilder(viewFactory).build(this);

    initPanes(docHelper, viewFactory, compactMode);

    // Needs the panes that initPanes has just created.
    registerTreeListeners();

    buildStatusBar();

    // Stops a page fetch that is still running once the widget is disposed.
    addDisposeListener(e -> {
      if (fetcher != null) {
        fetcher.interrupt();
      }
    });
  }

  public void afterInit() {
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public SyncOperation getPendingOperation() {
    return pendingOperation;
  }

  @Override
  public void setPendingOperation(SyncOperation operation) {
    pendingOperation = operation;
  }

  @Override
  public boolean isCurrentOperation(SyncOperation operation) {
    // By the equals contract, this gives false while no operation is pending.
    return operation.equals(pendingOperation);
  }

  public void setSourceConnection(Connection connection) {
    sourceConnection = connection;
  }

  public void setTargetConnection(Connection connection) {
    targetConnection = connection;
  }
  
  /**
   * Fills the button row. The left area holds the source title and the two copy-to-target buttons,
   * an empty label takes the middle cell above the diff area, and the right area holds the two
   * copy-to-source buttons and the right-aligned target title.
   */
  protected void buildButtons(Composite parent) {
    Composite leftArea = new Composite(parent, SWT.NONE);
    leftArea.setLayoutData(LayoutDataBuilder.fillDefaults()
        .grab(true, false)
        .indent(0, 5)
        .create());
    leftArea.setLayout(GridLayouts.create(3));
    
    sourceTitle = new Label(leftArea, SWT.NONE);
    sourceTitle.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .grab(true, false)
        .create());

    syncSelectedToTargetButton = new Button(leftArea, SWT.PUSH);
    syncSelectedToTargetButton.setText("Sync Selected \u27f6");
    syncSelectedToTargetButton.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .create());
    syncSelectedToTargetButton
        .setToolTipText("Copies selected items to the target collection");
    syncSelectedToTargetButton.setEnabled(false);
    syncSelectedToTargetButton.addSelectionListener(new SyncSelectedToTargetListener(this));

    syncAllToTargetButton = new Button(leftArea, SWT.PUSH);
    syncAllToTargetButton.setText("Sync all \u27f6");
    syncAllToTargetButton.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .create());
    syncAllToTargetButton
        .setToolTipText(
            "Copies all differing source documents to the target collection");
    syncAllToTargetButton.addSelectionListener(new SyncAllToTargetListener(this));

    // Empty cell that keeps the middle column, above the diff area, free.
    new Label(parent, SWT.NONE).setLayoutData(LayoutDataBuilder.fillDefaults()
        .indent(0, 5)
        .create());

    Composite rightArea = new Composite(parent, SWT.NONE);
    rightArea.setLayoutData(LayoutDataBuilder.fillDefaults()
        .grab(true, false)
        .indent(0, 5)
        .create());
    rightArea.setLayout(GridLayouts.create(3));

    syncAllToSourceButton = new Button(rightArea, SWT.PUSH);
    syncAllToSourceButton.setText("\u27f5 Sync all");
    syncAllToSourceButton.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .create());
    syncAllToSourceButton
        .setToolTipText(
            "Copies all differing target documents to the source collection");
    syncAllToSourceButton.addSelectionListener(new SyncAllToSourceListener(this));

    syncSelectedToSourceButton = new Button(rightArea, SWT.PUSH);
    syncSelectedToSourceButton.setText("\u27f5 Sync selected");
    syncSelectedToSourceButton.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .create());
    syncSelectedToSourceButton
        .setToolTipText("Copies selected items to the source collection");
    syncSelectedToSourceButton.setEnabled(false);
    syncSelectedToSourceButton.addSelectionListener(new SyncSelectedToSourceListener(this));
    
    targetTitle = new Label(rightArea, SWT.NONE);
    targetTitle.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .grab(true, false)
        .create());
    targetTitle.setAlignment(SWT.RIGHT);
  }
  
  private void initPanes(DocumentHelper helper, DocumentsViewFactory viewFactory, boolean compactMode) {
    sourcePane = new SyncDocumentsPane(this, this, helper, viewFactory);
    sourcePane.init(compactMode);
    sourcePane.setLayoutData(LayoutDataBuilder.fillDefaults()
        .grab(true, true)
        .indent(0, 5)
        .create());
    // The column titles carry the side name so the two trees can be told apart.
    sourcePane.getTreeView().getFieldColumn().getColumn().setText("Source field");
    sourcePane.getTreeView().getValueColumn().getColumn().setText("Source value");
    sourcePane.getTreeView().getTypeColumn().getColumn().setText("Source type");
    sourcePane.getTreeView().getTree().addSelectionListener(new SourceTreeSelectionListener(this));
    // The tree view's default key listener is swapped for this view's own listener, so key presses
    // on this tree reach handleKeyShortcut instead.
    sourcePane.getTreeView().getTree().removeKeyListener(sourcePane.getTreeView().getDefaultKeyListener());
    sourcePane.getTreeView().getTree().addKeyListener(new SourceTreeKeyListener(this));
    sourcePane.getTreeView().getTree().addFocusListener(new SourceTreeFocusListener(this));
    // Both trees run in compare mode with in-place editing turned off.
    sourcePane.getTreeView().setCompareMode(true);
    sourcePane.getTreeView().setEditingEnabled(false);
    // Actions target the source pane until setCurrentPane switches them.
    currentPane = sourcePane;

    diffArea = new Composite(this, SWT.NONE);
    // No layout manager is set; the area is painted by DiffAreaPaintListener, which wireListeners
    // adds.
    diffArea.setLayout(null);
    diffArea.setLayoutData(LayoutDataBuilder.fillDefaults()
        .grab(false, true)
        .indent(0, 5)
        .create());

    targetPane = new SyncDocumentsPane(this, this, helper, viewFactory);
    targetPane.init(compactMode);
    targetPane.setLayoutData(LayoutDataBuilder.fillDefaults()
        .grab(true, true)
        .indent(0, 5)
        .create());
    targetPane.getTreeView().getFieldColumn().getColumn().setText("Target field");
    targetPane.getTreeView().getValueColumn().getColumn().setText("Target value");
    targetPane.getTreeView().getTypeColumn().getColumn().setText("Target type");
    targetPane.getTreeView().getTree().addSelectionListener(new TargetTreeSelectionListener(this));
    targetPane.getTreeView().getTree().removeKeyListener(targetPane.getTreeView().getDefaultKeyListener());
    targetPane.getTreeView().getTree().addKeyListener(new TargetTreeKeyListener(this));
    targetPane.getTreeView().getTree().addFocusListener(new TargetTreeFocusListener(this));
    targetPane.getTreeView().setCompareMode(true);
    targetPane.getTreeView().setEditingEnabled(false);

    // Registered once per direction, so scrolling either tree moves the other.
    syncScrollBars(sourcePane, targetPane);
    syncScrollBars(targetPane, sourcePane);

    wireListeners();
  }

  /**
   * Decides which actions apply to the selection in pane p. With one field selected, the copy and
   * pull flags come from its diff state. With several selected, only "copy selected" can be
   * enabled, and only if every selected item can be copied. An empty selection leaves state
   * unchanged.
   */
  public void updateActionStates(ActionState state, DocumentsPane p) {
    List selected = p.getTreeView().getSelectedFields();
    if (selected.size() == 0)
      return;
    // For a single item, a Document sets only the document flags and any other field sets the
    // field, element or pull flags.
    if (selected.size() == 1) {
      Field f = (Field)selected.get(0);
      if (f instanceof Document) {
        updateDocumentState(f, state);
      } else {
        updateFieldState(f, state);
      }
  
      if (DiffState.ONE_SIDE_OTHER_SIDE_ONLY.contains(f.getDiffState())) {
        // The field only exists on the other side, so disable editing actions
        state.setInsertBeforeEnabled(false);
        state.setInsertAfterEnabled(false);
        state.setDuplicateEnabled(false);
        state.setCutEnabled(false);
        state.setAddFirstElementEnabled(false);
        state.setAddLastElementEnabled(false);
        state.setRemoveFirstElementEnabled(false);
        state.setRemoveLastElementEnabled(false);
        state.setMoveUpEnabled(false);
        state.setMoveDownEnabled(false);
        state.setAddFieldEnabled(false);
        state.setAddElementEnabled(false);
        state.setEditValueEnabled(false);
        state.setRenameKeyEnabled(false);
        state.setRemoveEnabled(false);
        state.setPasteEnabled(false);
      }
    }
    else if ((p == sourcePane) && allSelectionsCopyable(SOURCE)) {
      // Several items in the source pane can only enable copy-selected-to-target, after
      // allSelectionsCopyable has checked each one.
      state.setCopySelectedToTarget(true);
    }
    else if ((p == targetPane) && allSelectionsCopyable(TARGET)) {
      state.setCopySelectedToSource(true);
    }
  }

  /**
   * Enables the copy actions for a selected field according to its diff state.
   */
  private void updateFieldState(Field f, ActionState state) {
    // Fields in sourcePane.ignoredFields, the same set handed to DocumentComparator, enable
    // nothing. The check uses that set for fields of either pane.
    if (sourcePane.ignoredFields.contains(f)) {
      return;
    }
    // A source-only field seen in the source tree. If its whole document is source-only, the
    // document can be copied. A new element of an array that exists on both sides enables copying
    // the elements. Otherwise the single field can be copied.
    if (DiffState.SOURCE_ONLY_SOURCE_SIDE.equals(f.getDiffState())) {
      // A field without a document enables nothing in this branch or in the three one-side-only
      // branches below.
      if (f.getDocument() != null) {
        if (DiffState.SOURCE_ONLY_SOURCE_SIDE
            .equals(f.getDocument().getDiffState())) {
          state.setCopyDocumentToTarget(true);
        } else {
          if (f
              .getParent() instanceof ArrayField &&
              DiffState.IDENTICAL_OR_DIFFERING
                  .contains(f.getParent().getDiffState())) {
            // Handle new array elements
            state.setCopyElementsToTarget(true);
          } else {
            state.setCopyFieldToTarget(true);
          }
        }
      }
    } else if (DiffState.SOURCE_ONLY_TARGET_SIDE
        .equals(f.getDiffState())) {
      // Same three-way choice for the source-only placeholder in the target tree, offering pulls
      // from the source instead of copies.
      if (f.getDocument() != null) {
        if (DiffState.SOURCE_ONLY_TARGET_SIDE
            .equals(f.getDocument().getDiffState())) {
          state.setPullDocumentFromSource(true);
        } else {
          if (f
              .getParent() instanceof ArrayField &&
              DiffState.IDENTICAL_OR_DIFFERING
                  .contains(f.getParent().getDiffState())) {
            state.setPullElementsFromSource(true);
          } else {
            state.setPullFieldFromSource(true);
          }
        }
      }
    } else if (DiffState.TARGET_ONLY_TARGET_SIDE
        .equals(f.getDiffState())) {
      // A target-only field in the target tree: copy the document, the new array elements or the
      // field to the source.
      if (f.getDocument() != null) {
        if (DiffState.TARGET_ONLY_TARGET_SIDE
            .equals(f.getDocument().getDiffState())) {
          state.setCopyDocumentToSource(true);
        } else {
          if (f
              .getParent() instanceof ArrayField &&
              DiffState.IDENTICAL_OR_DIFFERING
                  .contains(f.getParent().getDiffState())) {
            state.setCopyElementsToSource(true);
          } else {
            state.setCopyFieldToSource(true);
          }
        }
      }
    } else if (DiffState.TARGET_ONLY_SOURCE_SIDE
        .equals(f.getDiffState())) {
      // A target-only placeholder in the source tree: pull the document, elements or field from
      // the target.
      if (f.getDocument() != null) {
        if (DiffState.TARGET_ONLY_SOURCE_SIDE
            .equals(f.getDocument().getDiffState())) {
          state.setPullDocumentFromTarget(true);
        } else {
          if (f
              .getParent() instanceof ArrayField &&
              DiffState.IDENTICAL_OR_DIFFERING
                  .contains(f.getParent().getDiffState())) {
            state.setPullElementsFromTarget(true);
          } else {
            state.setPullFieldFromTarget(true);
          }
        }
      }
    } else if (DiffState.DIFFERING_SOURCE_SIDE
        .equals(f.getDiffState())) {
      // A differing field selected in the source tree allows both directions: the target's value
      // can be pulled in, or this value copied over. A differing field in the target tree, below,
      // mirrors this.
      state.setPullFieldFromTarget(true);
      state.setCopyFieldToTarget(true);
    } else if (DiffState.DIFFERING_TARGET_SIDE
        .equals(f.getDiffState())) {
      state.setPullFieldFromSource(true);
      state.setCopyFieldToSource(true);
    }
  }

  /**
   * Same mapping as updateFieldState, for whole documents. It only sets document-level flags.
   */
  private void updateDocumentState(Field f, ActionState state) {
    if (sourcePane.ignoredFields.contains(f)) {
      return;
    }
    // Unlike updateFieldState, no document or parent-array checks are made here.
    if (DiffState.SOURCE_ONLY_SOURCE_SIDE.equals(f.getDiffState())) {
      state.setCopyDocumentToTarget(true);
    } else if (DiffState.SOURCE_ONLY_TARGET_SIDE.equals(f.getDiffState())) {
      state.setPullDocumentFromSource(true);
    } else if (DiffState.TARGET_ONLY_TARGET_SIDE.equals(f.getDiffState())) {
      state.setCopyDocumentToSource(true);
    } else if (DiffState.TARGET_ONLY_SOURCE_SIDE.equals(f.getDiffState())) {
      state.setPullDocumentFromTarget(true);
    } else if (DiffState.DIFFERING_SOURCE_SIDE.equals(f.getDiffState())) {
      // A differing document enables both the pull and the copy from whichever tree it sits in.
      state.setPullDocumentFromTarget(true);
      state.setCopyDocumentToTarget(true);
    } else if (DiffState.DIFFERING_TARGET_SIDE.equals(f.getDiffState())) {
      state.setPullDocumentFromSource(true);
      state.setCopyDocumentToSource(true);
    }
  }

  /**
   * Checks whether all items selected in the given pane can be copied.
   */
  private boolean allSelectionsCopyable(Location location) {
    // SOURCE reads the selection of sourcePane and anything else reads targetPane. An empty
    // selection returns true.
    for (Field f : (SOURCE.equals(location) ? sourcePane
        : targetPane).getSelectedFields()) {
      // A fresh state for each item keeps flags from one item out of the check for the next.
      ActionState state = new ActionState(true);

      if (f instanceof Document) {

        updateDocumentState(f, state);

        if (SOURCE.equals(location) &&
          !state.canCopyDocumentToTarget()) {
          return false;
        }
        if (TARGET.equals(location) &&
          !state.canCopyDocumentToSource()) {
          return false;
        }
      }
      else {
        updateFieldState(f, state);

        // A non-document field passes when it has either the field flag or the elements flag
        // toward the other side.
        if (SOURCE.equals(location) &&
          !state.canCopyFieldToTarget() && !state.canCopyElementsToTarget()) {
          return false;
        }
        if (TARGET.equals(location) &&
          !state.canCopyFieldToSource() && !state.canCopyElementsToSource()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Common code to handle keyboard events for the trees.
   */
  void handleKeyShortcut(KeyEvent e, DocumentsPane p)
  {
    // The pane's action state is updated from the current selection first, so both the tree view's
    // own key handling and the shortcuts below see current flags.
    ActionState state = p.getActionState();
    updateActionStates(state, p);

    // The tree view handles the event before the shortcuts. Setting e.doit to false below cancels
    // the key's default handling.
    p.getTreeView().handleKeyEvent(e, state);
    
    // keyCode 117 is 'u', and SWT.MOD1 is Ctrl, or Command on macOS. Every check in this block
    // writes toward the source, and each enabled flag calls its action in turn; the busy checks
    // inside those actions refuse any action started while another is running.
    if ((e.keyCode == 117) && ((e.stateMask & SWT.MOD1) > 0)) {
      // Ctrl+u

      if (state.canPullDocumentFromTarget()) {
        e.doit = false;

        // The pull actions name the side copied from, not the side copied to.
        // pullDocumentFrom(TARGET) reads sourcePane, takes the counterpart document there and copies it
        // into the source.
        pullDocumentFrom(TARGET);
      }
      // copyDocumentTo(SOURCE) reads the target pane's selection.
      if (state.canCopyDocumentToSource()) {
        e.doit = false;

        copyDocumentTo(SOURCE);
      }

      if (state.canPullFieldFromTarget()) {
        e.doit = false;

        pullFieldFrom(TARGET);
      }
      if (state.canCopyFieldToSource()) {
        e.doit = false;

        copyFieldTo(SOURCE);
      }

      if (state.canPullElementsFromTarget()) {
        e.doit = false;

        pullElementsFrom(TARGET);
      }
      if (state.canCopyElementsToSource()) {
        e.doit = false;

        copyElementsTo(SOURCE);
      }

      // Several items selected in the target pane are copied to the source.
      if (state.canCopySelectedToSource()) {
        e.doit = false;

        copySelectedItems(TARGET);
      }
    }

    // Ctrl+i
    else if ((e.keyCode == 105) && ((e.stateMask & SWT.MOD1) > 0)) {

      // keyCode 105 is 'i'. This mirrors the Ctrl+u block: copies read sourcePane, pulls read
      // targetPane, and the data lands in the target.
      if (state.canCopyDocumentToTarget()) {
        e.doit = false;
        copyDocumentTo(TARGET);
      }
      if (state.canPullDocumentFromSource()) {
        e.doit = false;
        pullDocumentFrom(SOURCE);
      }

      if (state.canCopyFieldToTarget()) {
        e.doit = false;
        copyFieldTo(TARGET);
      }
      if (state.canPullFieldFromSource()) {
        e.doit = false;
        pullFieldFrom(SOURCE);
      }

      if (state.canCopyElementsToTarget()) {
        e.doit = false;
        copyElementsTo(TARGET);
      }
      if (state.canPullElementsFromSource()) {
        e.doit = false;
        pullElementsFrom(SOURCE);
      }

      if (state.canCopySelectedToTarget()) {
        e.doit = false;
        copySelectedItems(SOURCE);
      }
    }
  }

  /**
   * Works in one direction only: scrolling s's bars updates d's tree through ScrollSyncListener.
   * The caller registers the reverse pair as well.
   */
  private void syncScrollBars(DocumentsPane s, DocumentsPane d) {
    Tree sourceTree = s.getTreeView().getTree();
    Tree targetTree = d.getTreeView().getTree();

    ScrollBar sourceVertical = sourceTree.getVerticalBar();
    ScrollBar sourceHorizontal = sourceTree.getHorizontalBar();
    // One listener serves both of s's scroll bars.
    ScrollSyncListener listener = new ScrollSyncListener(this, sourceTree, targetTree);
    sourceVertical.addSelectionListener(listener);
    sourceHorizontal.addSelectionListener(listener);
  }

  /**
   * Keeps the diff area between both trees up to date.
   */
  private void wireListeners() {
    diffArea.addPaintListener(new DiffAreaPaintListener(this));

    // One listener sits on all four scroll bars, so the diff area repaints when either tree
    // scrolls.
    DiffAreaScrollListener listener = new DiffAreaScrollListener(this);
    sourcePane.getTreeView().getTree().getVerticalBar().addSelectionListener(listener);
    sourcePane.getTreeView().getTree().getHorizontalBar().addSelectionListener(listener);
    targetPane.getTreeView().getTree().getVerticalBar().addSelectionListener(listener);
    targetPane.getTreeView().getTree().getHorizontalBar().addSelectionListener(listener);

    // Expanding or collapsing in either tree also reaches the diff area through this listener.
    DiffAreaTreeListener treeListener = new DiffAreaTreeListener(this);
    sourcePane.getTreeView().getTreeViewer().addTreeListener(treeListener);
    targetPane.getTreeView().getTreeViewer().addTreeListener(treeListener);
  }

  /**
   * Builds navigation and view options
   * 
   * @param root
   */
  protected void buildViewOptions(Composite root) {
    // Eight columns, spanning the whole outer grid. Its children are the paging bar, message
    // label, filter toolbar, a grabbing spacer and the legend link.
    toolbarComposite = new Composite(root, SWT.NONE);
    toolbarComposite.setLayout(LayoutBuilder.defaults()
        .columns(8)
        .equalWidth(false)
        .margins(5, 0)
        .spacing(0, 0)
        .extendedMargins(0, 0, 0, 0)
        .create());
    toolbarComposite.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .hint(SWT.DEFAULT, 30)
        .span(3, 1)
        .grab(true, false)
        .create());

    buildPagingToolbar();

    messageLabel = new Label(toolbarComposite, SWT.NONE);

    // Every check item starts selected except the field filter. This matches the four states that
    // visibleTypes starts with and an unfiltered field view.
    Menu filterMenu = new Menu(getShell(), SWT.POP_UP);
    differingItem = new MenuItem(filterMenu, SWT.CHECK);
    differingItem.setText("Differing documents");
    differingItem.setSelection(true);
    differingItem.addSelectionListener(new DifferingDocumentsFilterListener(this));

    noTargetItem = new MenuItem(filterMenu, SWT.CHECK);
    noTargetItem.setText("No target matched");
    noTargetItem.setSelection(true);
    noTargetItem.addSelectionListener(new NoTargetFilterListener(this));

    noSourceItem = new MenuItem(filterMenu, SWT.CHECK);
    noSourceItem.setText("No source matched");
    noSourceItem.setSelection(true);
    noSourceItem.addSelectionListener(new NoSourceFilterListener(this));

    new MenuItem(filterMenu, SWT.SEPARATOR);

    // Unlike the document filters, this one hides fields inside documents and does not reload the
    // page.
    showDifferingOnlyItem = new MenuItem(filterMenu, SWT.CHECK);
    showDifferingOnlyItem.setText("Show differing fields only");
    showDifferingOnlyItem.setSelection(false);
    showDifferingOnlyItem.addSelectionListener(new DifferingFieldsFilterListener(this));

    ToolBar filterBar = new ToolBar(toolbarComposite,
        SWT.FLAT | SWT.RIGHT);
    filterBar.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .grab(false, false)
        .create());
    final ToolItem filterItem = new ToolItem(filterBar, SWT.DROP_DOWN);
    filterItem.setText("View Options");
    filterItem.setToolTipText("Select view options");
    filterItem.addSelectionListener(
        new ViewOptionsListener(this, filterItem, filterBar, filterMenu));

    // Takes the spare width, which pushes the legend link to the right edge.
    Label spacer = new Label(toolbarComposite, SWT.NONE);
    spacer.setLayoutData(
        LayoutDataBuilder.fillDefaults()
        .grab(true, false)
        .create());
    
    Link legendLink = new Link(toolbarComposite, SWT.PUSH);
    legendLink.setText(
        "<a>Show Legend</a>");
    legendLink.setLayoutData(
        LayoutDataBuilder.fillDefaults()
        .align(SWT.END, SWT.CENTER)
        .create());
    legendLink.addSelectionListener(new ShowLegendListener(this));
  }

  /**
   * Applied when document output filter changes.
   */
  final void applyTypeFilter() {
    // The set is rebuilt from scratch so unchecking an item drops its states. "Differing
    // documents" covers both IDENTICAL and DIFFERING rows.
    visibleTypes.clear();

    if (differingItem.getSelection()) {
      visibleTypes.add(DiffState.IDENTICAL);
      visibleTypes.add(DiffState.DIFFERING);
    }
    if (noTargetItem.getSelection()) {
      visibleTypes.add(DiffState.SOURCE_ONLY);
    }
    if (noSourceItem.getSelection()) {
      visibleTypes.add(DiffState.TARGET_ONLY);
    }

    // Goes back to the first page, because the number of visible rows can shrink below the current
    // offset.
    loadPage(0, pageSize);
  }

  /**
   * Applied when field output filter changes.
   */
  final void applyFieldFilter() {
    // With the item unchecked every field passes. Checked, fields whose state is IDENTICAL are
    // hidden in both trees.
    Predicate predicate = (item) -> true;
    if (showDifferingOnlyItem.getSelection()) {
      predicate = (item) -> ((Field) item).getDiffState() != DiffState.IDENTICAL;
    }

    sourcePane.getTreeView().setFieldFilter(predicate);
    targetPane.getTreeView().setFieldFilter(predicate);
    
    // Both viewers are refreshed so the new filter takes effect, and the diff area is redrawn
    // because the rows have moved.
    sourcePane.getTreeView().getTreeViewer().refresh();
    targetPane.getTreeView().getTreeViewer().refresh();
    
    diffArea.redraw();
  }

  private void buildPagingToolbar() {
    Composite pagingComposite = new Composite(toolbarComposite, SWT.NONE);
    pagingComposite.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.CENTER, SWT.CENTER)
        .span(1, 1)
        .grab(false, false)
        .create());
    pagingComposite.setLayout(GridLayouts.create(6));

    ToolBar pagingToolBar = new ToolBar(pagingComposite, SWT.FLAT);
    pagingToolBar.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .grab(false, false)
        .create());

    firstPageItem = new ToolItem(pagingToolBar, SWT.PUSH);
    firstPageItem.setImage(
        GuiImages.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
    firstPageItem.setToolTipText("Show first page of results");
    firstPageItem.addSelectionListener(new FirstPageListener(this));

    prevPageItem = new ToolItem(pagingToolBar, SWT.PUSH);
    prevPageItem.setImage(
        GuiImages.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
    prevPageItem.setToolTipText("Show previous page of results");
    prevPageItem.addSelectionListener(new PreviousPageListener(this));

    nextPageItem = new ToolItem(pagingToolBar, SWT.PUSH);
    nextPageItem.setImage(
        GuiImages.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
    nextPageItem.setToolTipText("Show next page of results");
    nextPageItem.addSelectionListener(new NextPageListener(this));

    refreshPageItem = new ToolItem(pagingToolBar, SWT.PUSH);
    refreshPageItem
        .setImage(GuiImages.getImage("/t3/utils/fc/16x16/arrow_refresh.png"));
    refreshPageItem.setToolTipText("Refresh current page of results");
    refreshPageItem.addSelectionListener(new RefreshPageListener(this));

    Label pageListMark = new Label(pagingComposite, SWT.SEPARATOR
        | SWT.VERTICAL);
    pageListMark.setLayoutData(
        LayoutDataBuilder.fillDefaults()
        .hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER)
        .grab(false, false)
        .create());

    pageSizeCombo = new Combo(pagingComposite,
        SWT.FLAT | SWT.DROP_DOWN);
    // Adds PageSizes.OPTIONS in order and slots the configured pageSize between its neighbours
    // when it is not one of them. With options 10, 50, 100 and a size of 30, the list reads 10,
    // 30, 50, 100. A size equal to an option is not added twice.
    int prevVal = -1;
    for (int v : PageSizes.OPTIONS) {
      // Optionally insert configured page size
      if (prevVal < pageSize && pageSize < v) {
        pageSizeCombo.add("" + pageSize);
      }
      pageSizeCombo.add("" + v);
      prevVal = v;
    }
    // A size above the largest option goes at the end. prevVal then holds the last option.
    if (pageSize > prevVal) {
      pageSizeCombo.add("" + pageSize);
    }
    pageSizeCombo.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .hint(3 * pageSizeCombo.getTextHeight(), SWT.DEFAULT)
        .create());
    // The combo shows the current size even when it is not an option.
    pageSizeCombo.setText("" + pageSize);
    pageSizeCombo.addSelectionListener(new PageSizeSelectionListener(this));
    pageSizeCombo.addFocusListener(new PageSizeFocusListener(this));
    pageSizeCombo.addKeyListener(new PageSizeKeyListener(this));

    Label pageMark = new Label(pagingComposite, SWT.SEPARATOR
        | SWT.VERTICAL);
    pageMark.setLayoutData(
        LayoutDataBuilder.fillDefaults()
        .hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER)
        .grab(false, false)
        .create());

    pageInfoLabel = new Label(pagingComposite, SWT.NONE);
    pageInfoLabel.setLayoutData(LayoutDataBuilder.fillDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .create());

    Label endMark = new Label(pagingComposite, SWT.SEPARATOR | SWT.VERTICAL);
    endMark.setLayoutData(
        LayoutDataBuilder.fillDefaults()
        .hint(8, 16)
        .align(SWT.CENTER, SWT.CENTER)
        .grab(false, false)
        .create());
  }

  protected void updatePageRange(int offset) {
    // Does nothing once the label has been disposed.
    if (SwtUtils.isNullOrDisposed(pageInfoLabel)) {
      return;
    }

    // The count comes from sourceDocs, the documents of the page on screen. Offset 20 with 10
    // documents reads "Documents 21 to 30", and offset 999 shows "1,000" with US grouping.
    int numDocuments = sourceDocs.size();

    StrBuilder sb = new StrBuilder();
    sb.append("Documents ");
    if (numDocuments > 0) {
      sb.append(NumberFormat.getNumberInstance(Locale.US).format(offset + 1));
      sb.append(" to ");
      sb.append(NumberFormat.getNumberInstance(Locale.US).format(
          offset + numDocuments));
    } else {
      // An empty page shows dashes instead of numbers.
      sb.append("-- to --");
    }

    pageInfoLabel.setText(sb.toString());

    // Lays out again because the label's width changes with its text.
    toolbarComposite.layout(true, true);
  }

  /**
   * Returns page size as specified by current user input.
   */
  protected int readPageSize() {
    int size;
    try {
      // Text that is not a whole number falls back to the configured initial size and leaves the
      // combo text as typed.
      size = Integer.parseInt(pageSizeCombo.getText());
    } catch (NumberFormatException e1) {
      // Fall back to the configured default
      return WindowStateRegistry.getInstance().getInitialPageSize();
    }

    // The value is clamped to 1 through 1000 and the clamped value written back: 0 becomes 1 and
    // 5000 becomes 1000.
    if (size < 1) {
      size = 1;
      pageSizeCombo.setText(
          "" + size);
    } else if (size > 1000) {
      size = 1000;
      pageSizeCombo.setText("" + size);
    }

    return size;
  }

  public void setPagingEnabled(boolean enabled) {
    // enabled false turns every paging control off. With true, first and previous are enabled only
    // past the first page, next only while isEOF is false, and refresh and the size combo always.
    // Disposed widgets are skipped.
    if (!SwtUtils.isNullOrDisposed(firstPageItem)) {
      firstPageItem.setEnabled(enabled && (pageOffset > 0));
    }
    if (!SwtUtils.isNullOrDisposed(prevPageItem)) {
      prevPageItem.setEnabled(enabled && (pageOffset > 0));
    }
    if (!SwtUtils.isNullOrDisposed(nextPageItem)) {
      nextPageItem.setEnabled(enabled && !isEOF());
    }
    if (!SwtUtils.isNullOrDisposed(refreshPageItem)) {
      refreshPageItem.setEnabled(enabled);
    }
    if (!SwtUtils.isNullOrDisposed(pageSizeCombo)) {
      pageSizeCombo.setEnabled(enabled);
    }
  }

  public void setMessage(String message) {
    // The message label is created in buildViewOptions, so nothing is written before
    // toolbarComposite exists.
    if (toolbarComposite != null) {
      messageLabel.setText(message);
      toolbarComposite.layout(true, true);
    }
  }

  protected void registerTreeListeners() {
    // Each tree view gets its own handler, bound to its pane and to this view.
    sourcePane.getTreeView().setActionHandler(new SyncTreeActionHandler(
        sourcePane, this));

    targetPane.getTreeView().setActionHandler(new SyncTreeActionHandler(
        targetPane, this));
  }

  protected Composite buildStatusBar() {
    // The status row holds the cancel toolbar and the progress bar, both hidden at first, followed
    // by the status label.
    statusComposite = new Composite(this, SWT.BORDER);
    statusComposite.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.FILL, SWT.FILL)
        .span(21, 1)
        .grab(true, false)
        .create());

    statusComposite.setLayout(LayoutBuilder.defaults().columns(3).equalWidth(false).margins(5, 0).spacing(0,
        0).extendedMargins(3, 3, 2, 2).create());

    // Hidden at start; finishOperation hides it again.
    cancelToolBar = new ToolBar(statusComposite, SWT.FLAT);
    cancelToolBar.setVisible(false);
    final ToolItem cancelItem = new ToolItem(cancelToolBar, SWT.PUSH);
    cancelItem.setImage(cancelImage);
    cancelItem.addSelectionListener(new CancelOperationListener(this));

    progressBar = new ProgressBar(statusComposite,
        SWT.HORIZONTAL);
    progressBar.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.FILL, SWT.CENTER)
        .span(1, 1)
        .grab(false, false)
        .create());
    progressBar.setVisible(false);

    statusLabel = new Label(statusComposite, SWT.NONE);
    statusLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
        .align(SWT.LEFT, SWT.CENTER)
        .span(1, 1)
        .grab(false, false)
        .create());

    return statusComposite;
  }

  @Override
  public void updateProgress(long complete, long total) {
    // Ignored after disposal and while no operation is running.
    if (isDisposed()) {
      return;
    }
    if (!busy)
      return;

    // The percentage is complete*100/total in whole numbers, 0 when total is 0 or less, and capped
    // at 100. For example, 3 of 8 gives 37 and 9 of 8 gives 100.
    long percentages = 0;
    if (total > 0)
      percentages = complete * 100 / total;
    percentages = Math.min(100L, percentages);

    progressBar.setSelection((int)percentages);
  }

  @Override
  public void selectionChanged() {
  }

  @Override
  public boolean supportsTableView() {
    return false;
  }

  @Override
  public boolean supportsTextView() {
    return false;
  }

  @Override
  public boolean supportsInsertMode() {
    return false;
  }

  /**
   * Shows the given status in the status bar while the operation runs.
   */
  protected void runStatusOperation(String status) {
    startStatusThread(status, true);
  }

  /**
   * @param status status text to show
   * @param showProgress whether to show the progress bar
   */
  protected void startStatusThread(String status, boolean showProgress) {
    // Stops the presenter of any earlier status.
    if (statusThread != null)
      statusThread.interrupt();
    final Display display = getDisplay();
    // The pre-increment gives this presenter a number no earlier one has. finishOperation and
    // later calls raise statusCounter past it.
    final int myCount = ++statusCounter;
    Runnable statusPresenter = new DelayedStatusPresenter(this, showProgress, display
        , myCount, status);
    // busy is set before the thread starts and stays true until finishOperation clears it, so the
    // busy checks refuse new actions at once.
    busy = true;
    statusThread = new NamedThread(statusPresenter,
        "DelayedStatusPresenter " + myCount);
    statusThread.start();
  }

  public void setRows(List rows) {
    // The given list is used as it is, and both id maps are rebuilt from scratch.
    this.rows = rows;
    this.sourceRowMap = new RowMap();
    this.targetRowMap = new RowMap();

    for (Object object : this.rows) {
      SyncRow row = (SyncRow)object;
      // A row is indexed only under the ids it has, so a row missing one side's id is absent from
      // that side's map.
      if (row.getSourceId() != null) {
        sourceRowMap.put(row.getSourceId(), row);
      }
      if (row.getTargetId() != null) {
        targetRowMap.put(row.getTargetId(), row);
      }
    }
  }

  public void updateHeaders(CollectionInfo srcInfo,
      CollectionInfo targetInfo) {
    if (sourceTitle.isDisposed()) {
      return;
    }
    // The text is the short connection string, then database.collection, then the connection name
    // in parentheses. The tooltip repeats the full text.
    sourceTitle.setText(srcInfo.getConnectionInfo().toShortString() + " " +
      srcInfo.getDatabaseName() + "." +
      srcInfo.getCollectionName() +
      " (" + srcInfo.getConnectionInfo().getName() + ")");
    sourceTitle.setToolTipText(sourceTitle.getText());

    if (targetTitle.isDisposed()) {
      return;
    }
    targetTitle.setText(targetInfo.getConnectionInfo().toShortString() + " " +
      targetInfo.getDatabaseName() + "." +
      targetInfo.getCollectionName() +
      " (" + targetInfo.getConnectionInfo().getName() + ")");
    targetTitle.setToolTipText(targetTitle.getText());
  }

  final boolean canSync() {
    // Sync-all needs both panes unfiltered.
    return !sourcePane.isFiltered() && !targetPane.isFiltered();
  }

  private boolean hasProjection() {
    // True when either pane has a non-empty projection. syncAll and copyDocument then ask for
    // confirmation first.
    return !QueryUtils.isEmpty(sourcePane.projection) ||
            !QueryUtils.isEmpty(targetPane.projection);
  }

  public void setFilters(String srcFilter, String targetFilter) {
    sourcePane.setFilter(srcFilter);
    targetPane.setFilter(targetFilter);
    
    // A filter on either side turns both sync-all buttons off.
    syncAllToTargetButton.setEnabled(canSync());
    syncAllToSourceButton.setEnabled(canSync());
  }

  public void applyOptions(SyncOptions options) {
    // This and the two methods below forward the same options object to both panes.
    sourcePane.applyOptions(options);
    targetPane.applyOptions(options);
  }

  public void clearOptions(SyncOptions options) {
    sourcePane.clearOptions(options);
    targetPane.clearOptions(options);
  }

  public void resetOptions(SyncOptions options) {
    sourcePane.resetOptions(options);
    targetPane.resetOptions(options);
  }

  public void applyCriteria(SyncCriteria criteria) {
    sourcePane.applyCriteria(criteria);
    targetPane.applyCriteria(criteria);
  }

  @Override
  public void expandDocument(Document document, TreeViewer treeViewer) {
    // Each expand and collapse callback below mirrors the change onto the counterpart item in the
    // other tree.
    setOppositeItemExpanded(document, treeViewer, true);
  }

  @Override
  public void expandContainer(ContainerField field, TreeViewer treeViewer) {
    setOppositeItemExpanded(field, treeViewer, true);
  }

  @Override
  public void expandArray(ArrayField field, TreeViewer treeViewer) {
    setOppositeItemExpanded(field, treeViewer, true);
  }

  @Override
  public void collapseDocument(Document document, TreeViewer treeViewer) {
    setOppositeItemExpanded(document, treeViewer, false);
  }

  @Override
  public void collapseContainer(ContainerField field, TreeViewer treeViewer) {
    setOppositeItemExpanded(field, treeViewer, false);
  }

  @Override
  public void collapseArray(ArrayField field, TreeViewer treeViewer) {
    setOppositeItemExpanded(field, treeViewer, false);
  }

  private void setItemExpanded(Field f, Object documentId, TreeViewer viewer, boolean expanded) {
    // The item is found by document id key and field path rather than by object identity, so it
    // still works after applyRowAt has swapped in new document objects.
    Object idKey = DocumentHelper.toIdKey(documentId);
    Object path = f.getPath();

    TreeItem ti = TreeItems.findItemByPath(viewer.getTree().getItems(), idKey,
        path);
    if (ti != null) {
      ti.setExpanded(expanded);
      // The viewer is refreshed only when an item was found.
      viewer.refresh();
    }
  }

  private void setOppositeItemExpanded(Field f, TreeViewer treeViewer,
      boolean expanded) {
    // A field without a counterpart has nothing to mirror.
    Field counterpart = f.getCounterpart();

    if (counterpart == null) {
      // No counterpart in the other tree
      return;
    }

    // The other viewer is the target's when the event came from the source viewer, and the
    // source's otherwise.
    TreeViewer other = treeViewer == sourcePane.getTreeView().getTreeViewer() ?
        targetPane.getTreeView().getTreeViewer() :
          sourcePane.getTreeView().getTreeViewer();

    // Unlike setItemExpanded, this lookup matches the counterpart object itself.
    TreeItem ti = TreeItems.findItem(other.getTree().getItems(),
        counterpart);

    if (ti == null) {
      return;
    }

    ti.setExpanded(expanded);
    other.refresh();
    treeViewer.refresh();
  }

  public CollectionInfo getInfoFor(Field f) {
    // A source field is looked up in sourceRowMap and gives the row's source info. Anything else,
    // a null location included, uses targetRowMap and gives the row's target info.
    if (SOURCE.equals(f.getLocation())) {
      return findSourceInfo(f, true);
    }
    else {
      return findTargetInfo(f, false);
    }
  }

  public Connection getConnectionFor(Field f) {
    // Same split as getInfoFor: a null location falls to the target connection.
    if (SOURCE.equals(f.getLocation())) {
      return sourceConnection;
    }
    else {
      return targetConnection;
    }
  }
  
  public CollectionInfo findSourceInfo(Field f, boolean isSource) {
    // isSource picks the map that the field's document id is looked up in; either way the row's
    // source info is returned. For a target field, findSourceInfo(f, false) gives the source
    // collection of its row. A null field, a null id or no matching row gives null.
    Map lookupMap =
        isSource ? sourceRowMap : targetRowMap;

    if (f != null) {
      Object id = f.getDocumentId(docHelper);
      if (id != null) {
        SyncRow row = (SyncRow)lookupMap
            .get(id);
        if (row != null)
          return row.getSourceInfo();
      }
    }

    return null;
  }

  /**
   * The counterpart of findSourceInfo: same lookup, but it returns the row's target info.
   */
  public CollectionInfo findTargetInfo(Field f,
      boolean isSource) {
    Map lookupMap =
        isSource ? sourceRowMap : targetRowMap;

    if (f != null) {
      Object id = f.getDocumentId(docHelper);
      if (id != null) {
        SyncRow row = (SyncRow)lookupMap
            .get(id);
        if (row != null)
          return row.getTargetInfo();
      }
    }
    return null;
  }

  @Override
  public void onFieldValueChanged(Field f, FieldType newType,
      Object newValue) {
    // Only one operation runs at a time: while busy, the user is told and the change is dropped.
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    CollectionInfo dbInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    // A field whose document has no row is ignored without a message.
    if (dbInfo == null) {
      return;
    }

    // setValue returns true when it has started a write. Only then is the status shown, which also
    // sets busy.
    if (syncController.setValue(dbConnection, dbInfo.getDatabaseName(),
        dbInfo.getCollectionName(), this, f, newType, newValue)) {
      runStatusOperation("Setting value of '" + f.getPath() + "'");
    }
  }

  @Override
  public void sort() {
  }

  @Override
  public void viewJson() {
    List items = currentPane.getSelectedFields();
    // Needs exactly one selected item. For a field, its enclosing document is shown.
    if ((items == null) || (items.size() != 1)) {
      return;
    }
    Document document = ((Field)items.get(0)).getDocument();
    if (document == null)
      return;
    JsonViewerDialog dialog = new JsonViewerDialog(getShell());
    dialog.setTitle("Document JSON Viewer");
    dialog.setContent(syncController.toJson(document, JsonFormat.NONE));
    dialog.open();
  }

  @Override
  public void onKeyAdded(Field parent, List keyPath, int position, String key, FieldType type, Object value, AddScope scope)
  {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }
    // newField carries the key, type and value to add under parent.
    Field newField = new Field(key, type, value);
    CollectionInfo collectionInfo = getInfoFor(parent);
    Connection dbConnection = getConnectionFor(parent);
    if (collectionInfo == null) {
      return;
    }

    if (syncController.addKey(dbConnection, collectionInfo.getDatabaseName(),
        collectionInfo.getCollectionName(), this, parent, keyPath, position, newField,
        AddScope.CURRENT_DOCUMENT, null, DocumentActions.isLightweight(getShell()))) {
      runStatusOperation("Adding new key and value");
    }
  }

  @Override
  public void onFieldRenamed(Field f, String newName) {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    // Renaming to the same name does nothing.
    if (Objects.equals(f.getName(), newName)) {
      return;
    }

    CollectionInfo dbInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (dbInfo == null) {
      return;
    }

    if (syncController.renameField(dbConnection, dbInfo.getDatabaseName(),
        dbInfo.getCollectionName(), this, f, newName)) {
      runStatusOperation("Renaming key '" + f.getPath() + "'");
    }
  }

  /**
   * Refreshes the given field in the current pane.
   */
  @Override
  public void refreshField(Field f) {
    if (isDisposed()) {
      return;
    }

    currentPane.refreshField(f);
  }

  @Override
  public void removeField(Field f) {
    if (isDisposed()) {
      return;
    }

    // Only a field inside a ContainerField is detached here; a field with no parent, or with any
    // other parent, is left alone.
    Field p = f.getParent();
    if (p == null) {
      return;
    }
    if (!(p instanceof ContainerField)) {
      return;
    }
    ContainerField c = (ContainerField)p;

    c.removeField(f);

    // The change is reported on the parent, and onTreeChanged then re-reads the parent's document
    // row.
    onTreeChanged(c, TreeChange.FIELD_REMOVED);
  }

  @Override
  public void onTreeChanged(Field field, TreeChange change) {
    if (isDisposed()) {
      return;
    }

    // The current pane is updated first, then onFieldUpdated re-reads the row so both sides and
    // their diff states follow the database.
    currentPane.onTreeChanged(field, change);
    onFieldUpdated(field);
  }

  @Override
  public void asyncExecOnUiThread(Runnable runnable) {
    if (isDisposed()) {
      return;
    }
    // Display.asyncExec throws on a disposed display, so both the widget and the display are
    // checked.
    if (getDisplay().isDisposed()) {
      return;
    }
    getDisplay().asyncExec(runnable);
  }

  /**
   * Ends the current operation. It hides the status widgets, clears busy and pendingOperation,
   * then starts the next queued operation that starts. Incrementing statusCounter makes a
   * DelayedStatusPresenter that has not shown yet stay hidden.
   */
  @Override
  public void finishOperation() {
    if (isDisposed()) {
      return;
    }

    // Stops the presenter so it cannot show the status of an operation that has already ended.
    if (statusThread != null) {
      statusThread.interrupt();
    }

    statusCounter++;
    statusLabel.setText("");
    progressBar.setVisible(false);
    cancelToolBar.setVisible(false);
    statusComposite.layout(true);
    // busy must be false before the queue loop, which stops as soon as a queued operation sets
    // busy again. The rest then wait for the next finishOperation.
    busy = false;

    pendingOperation = null;

    // Run the next queued operation, if any; one that starts nothing is followed by the next
    while (!busy && pendingOps.size() > 0) {
      Runnable op = (Runnable)pendingOps.remove(0);
      op.run();
    }
  }

  @Override
  public void showOperationError(String title, String message) {
    if (isDisposed()) {
      return;
    }

    // The queue is kept, so the next queued operation still starts. An empty message shows no
    // dialog.
    finishOperation();

    if (!Strings.isNullOrEmpty(message)) {
      DialogHelper.openInformation(getShell(), title, message);
    }
  }

  @Override
  public void showFailure(String title, Throwable t) {
    if (isDisposed()) {
      return;
    }

    // Queued operations are dropped before finishOperation, so nothing further runs after a
    // failure.
    pendingOps.clear();
    finishOperation();

    // With no throwable, the call only ends the operation.
    if (t == null) {
      return;
    }
    
    int response = FailureDialog.open(getShell(),
        Strings.isNullOrEmpty(title) ? "Operation Failed" : title,
        ErrorMessages.format("", t),
        FailureDialog.options()
        .type(DialogType.ERROR)
        .buttons("Refresh View", IDialogConstants.CLOSE_LABEL)
        .expandDetails(true));
    // Button 0 is "Refresh View", which reloads the current page.
    if (response == 0) {
      refresh();
    }
  }

  @Override
  public void onDocumentChanged(Document doc) {
    if (currentPane == null)
      return;
    showDocument(doc);
  }

  @Override
  public void onUpdateError(Field field, Object oldValue,
      Throwable t) {
    if (isDisposed()) {
      return;
    }

    DialogHelper.showError(getShell(),
        "Update error", "Couldn't store value in field '" +
            field.getPath() + "'", t);
    // The old value is put back locally and redrawn, then the operation ends.
    field.setValue(oldValue);
    currentPane.refreshField(field);
    
    finishOperation();
  }

  @Override
  public void onRenameError(Field field, String oldKey,
      Throwable t) {
    if (isDisposed()) {
      return;
    }

    DialogHelper.showError(getShell(),
        "Rename error", "Couldn't rename field to '" +
            field.getPath() + "'", t);
    // The old key is put back locally and the field redrawn.
    field.setName(oldKey);
    currentPane.refreshField(field);
  }

  @Override
  public void onDocumentReplaced(Document document, Document newDocument) {
    // The replacement keeps the name of the document it replaces.
    newDocument.setName(document.getName());
    currentPane.replaceDocument(document, newDocument);
  }

  @Override
  public void refreshDocument(Document document) {
    currentPane.refreshDocument(document);
  }

  @Override
  public DocumentList getProjection() {
    return null;
  }

  @Override
  public PageView getViewContainer() {
    return this;
  }

  public void expandAll() {
    // Redraw is off on both trees during the expansion and is turned back on in finally, even when
    // expanding throws. Both trees and the diff area are then repainted once.
    sourcePane.getTreeView().getTree().setRedraw(false);
    targetPane.getTreeView().getTree().setRedraw(false);
    try {
      sourcePane.getTreeView().getTreeViewer().expandAll();
      targetPane.getTreeView().getTreeViewer().expandAll();
    } finally {
      sourcePane.getTreeView().getTree().setRedraw(true);
      targetPane.getTreeView().getTree().setRedraw(true);
    }
    sourcePane.getTreeView().getTree().redraw();
    targetPane.getTreeView().getTree().redraw();
    diffArea.redraw();
  }

  public void collapseAll() {
    sourcePane.getTreeView().getTree().setRedraw(false);
    targetPane.getTreeView().getTree().setRedraw(false);
    try {
      sourcePane.getTreeView().getTreeViewer().collapseAll();
      targetPane.getTreeView().getTreeViewer().collapseAll();
    } finally {
      sourcePane.getTreeView().getTree().setRedraw(true);
      targetPane.getTreeView().getTree().setRedraw(true);
    }
    sourcePane.getTreeView().getTree().redraw();
    targetPane.getTreeView().getTree().redraw();
    diffArea.redraw();
  }
  
  @Override
  public void refresh() {
    // Reloads the current page at the current size.
    loadPage(pageOffset, pageSize);
  }

  @Override
  public void addDocumentUnsupported() {
    throw new UnsupportedOperationException(
        "Add document not supported in SyncViewContainer.");
  }

  /**
   * Redraws the row of the selected document, or updates the selected field.
   */
  @Override
  public void refreshSelected() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    if (currentPane == null)
      return;
    Field field = currentPane.getSelectedField();
    if (field == null) {
      return;
    }

    // A document is re-read and reselected through showDocument. A field re-reads its document
    // through onFieldUpdated, which then reselects the field by path.
    if (field instanceof Document) {
      showDocument((Document) field);
    }
    else {
      onFieldUpdated(field);
    }
  }

  /**
   * Delete a document by one of the trees or the current table view.
   */
  @Override
  public void deleteDocument() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }
    Field f =
        currentPane.getSelectedDocumentField();
    // Needs a selected document field that has both a location and a document.
    if ((f == null) || (f.getLocation() == null) || (f.getDocument() == null)) {
      return;
    }

    CollectionInfo collectionInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (collectionInfo == null) {
      return;
    }
    Document doc = f.getDocument();

    // deleteDocument returns whether it started. Its callback first checks disposal and then posts
    // the result handling to the UI thread.
    boolean started = DocumentActions.deleteDocument(dbConnection,
        collectionInfo.getDatabaseName(), collectionInfo.getCollectionName(),
        this, doc, syncController, docHelper,
        getShell(), error -> {
          if (isDisposed()) {
            return;
          }
          asyncExecOnUiThread(
              () -> {
              // On success, onDocumentDeleted removes a one-side-only document with its
              // placeholder and row, and re-reads any other document.
              if (error == null) {
                onDocumentDeleted(doc);
                refreshDocument(null);
              } else {
                handleError("Failed to delete document", error);
              }

              // Reached on both success and error, so busy is cleared either way.
              finishOperation();
          });
        });
    if (started) {
      runStatusOperation("Deleting document");
    }
  }

  /**
   * Implemented to speed up keyboard users.
   */
  @Override
  public void editSelectedValue() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    Field f =
        currentPane.getSelectedField();

    if (f == null) {
      return;
    }

    CollectionInfo collectionInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (collectionInfo == null) {
      return;
    }
    // editValue returns true when a write was started; only then is the status shown.
    if (DocumentActions.editValue(dbConnection, collectionInfo
        .getDatabaseName(), collectionInfo.getCollectionName(),
        this, f, null, getShell(), syncController, docHelper,
        syncController.getEditorSettings())) {
      runStatusOperation("Editing value of '" + f.getPath() + "'");
    }
  }

  /**
   * from is the side copied from; the selection is read from the pane paired with it, TARGET with
   * sourcePane. The counterpart document of the selection, or the document of the selected field's
   * counterpart, is copied into the opposite side. Only a selected Document whose counterpart is
   * also a Document counts.
   */
  @Override
  public void pullDocumentFrom(Location from) {
    if (from == null) {
      Logger.debug("Location is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    DocumentsPane selPane =
        TARGET.equals(from) ? sourcePane :
          targetPane;
    Document document = null;
    if (selPane.getSelectedField() instanceof Document) {
      // The selected item is a document
      if (selPane.getSelectedField().getCounterpart() instanceof Document) {
        document = (Document)selPane.getSelectedField()
            .getCounterpart();
      }
    } else if (selPane.getSelectedField() != null
        && selPane.getSelectedField().getCounterpart() != null) {
      // For a selected field, the document that holds the field's counterpart is copied.
      document = selPane.getSelectedField().getCounterpart().getDocument();
    }

    if (document == null) {
      return;
    }

    // Both flags are true here, so the user sees the confirmation dialog, warnings and conflict
    // questions.
    copyDocument(document, from.getOppositeLocation(), true,
        true);
  }

  @Override
  public void copyDocumentTo(Location destination) {
    if (destination == null) {
      Logger.debug("Destination is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    // destination TARGET reads sourcePane. The selected document, or the document holding the
    // selected field, is copied.
    DocumentsPane selPane =
        TARGET.equals(destination) ? sourcePane :
          targetPane;
    Document document = null;
    if (selPane.getSelectedField() instanceof Document) {
      document = (Document)selPane.getSelectedField();
    } else if (selPane.getSelectedField() != null) {
      document = selPane.getSelectedField().getDocument();
    }

    if (document == null) {
      return;
    }

    copyDocument(document, destination, true, true);
  }

  /**
   * Collects relevant items that need to get synchronized from source to target
   * or vice versa.
   */
  private Triple collectSyncItems(Location source)
  {
    // Builds three lists: id pairs of differing rows, ids found only on the side named by source,
    // and ids found only on the other side. A row counts only when its state is in visibleTypes.
    List diffItems = new ArrayList();
    List src2TargetListItems = new ArrayList();
    List target2SourceListItems = new ArrayList();

    for (Object object : rows) {
      SyncRow row = (SyncRow)object;

      // Differing rows go into the pair list whatever the direction.
      if ((row.getDiffState() == DiffState.DIFFERING) &&
          visibleTypes.contains(DiffState.DIFFERING)) {
        // This is a differing item.
        diffItems.add(new IdPair(
            row.getSourceId(),
            row.getTargetId()));
      }
      else {
        // Example: with source TARGET, a TARGET_ONLY row's target id lands in the second list and
        // a SOURCE_ONLY row's source id in the third.
        if (SOURCE.equals(source)) {
          if ((row.getDiffState() == DiffState.SOURCE_ONLY) &&
              visibleTypes.contains(DiffState.SOURCE_ONLY)) {
            src2TargetListItems.add(row.getSourceId());
          }
          else if ((row.getDiffState() == DiffState.TARGET_ONLY) &&
              visibleTypes.contains(DiffState.TARGET_ONLY)) {
            target2SourceListItems.add(row.getTargetId());
          }
        }
        else if (TARGET.equals(source)) {
          if ((row.getDiffState() == DiffState.TARGET_ONLY) &&
              visibleTypes.contains(DiffState.TARGET_ONLY)) {
            src2TargetListItems.add(row.getTargetId());
          }
          else if ((row.getDiffState() == DiffState.SOURCE_ONLY) &&
              visibleTypes.contains(DiffState.SOURCE_ONLY)) {
            target2SourceListItems.add(row.getSourceId());
          }
        }
      }
    }

    return new Triple(
        diffItems,
        src2TargetListItems,
        target2SourceListItems);
  }

  /**
   * from names the pane the selection is read from. Items are copied to the opposite
   * side. With several items the user confirms once, and each item then runs without its own
   * dialog and without asking about conflicts.
   */
  public void copySelectedItems(Location from)
  {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }
    // SOURCE reads sourcePane; anything else reads targetPane.
    List selectedItems = (from == SOURCE ? sourcePane : targetPane).getSelectedFields();
    if (selectedItems.size() == 0) {
      return;
    }
    final boolean multipleItems = selectedItems.size() > 1;

    if (multipleItems) {
      CopyConfirmDialog dialog = new CopyConfirmDialog(getShell(), "Copy Selected Items", null, "Copy selected items from "
          + (from == SOURCE ? "source to target?" : "target to source?"),
                MessageDialog.QUESTION, new String[] { "Copy", "Cancel" }, 0, from.getOppositeLocation());
      
      // Any result but 0, the Copy button, cancels.
      if (dialog.open() != 0) {
        return;
      }
    }

    // Arrays already queued. Set.add returns false for a repeat, so selecting three new elements
    // of one array queues one copy.
    Set arrays = new HashSet();
    for (Object object : selectedItems) {
      Field f = (Field) object;
      if (f instanceof Document) {
        // Each item becomes a queued Runnable. The ask and onConflictAsk flags are on only when a
        // single item is selected.
        pendingOps.add((Runnable) () -> copyDocument((Document) f, from.getOppositeLocation(), !multipleItems, !multipleItems));
      }
      else if (f.getParent() instanceof ArrayField && DiffState.ONE_SIDE_ONLY.contains(f.getDiffState())) {
        // An array's trailing elements are copied together, once for all of them selected.
        if (arrays.add(f.getParent())) {
          pendingOps.add((Runnable) () -> copyArrayElements(f, from.getOppositeLocation(), !multipleItems, !multipleItems));
        }
      }
      else {
        pendingOps.add((Runnable) () -> copyFieldValue(f, from.getOppositeLocation(), !multipleItems, !multipleItems));
      }
    }

    if (pendingOps.size() == 0) {
      return;
    }

    // Final step to refresh views
    if (multipleItems) {
      // After all items, one final step re-reads every document in the current pane and passes
      // null to refreshDocument.
      pendingOps.add((Runnable) () -> {
          refreshDocuments();
          refreshDocument(null);
      });
    }

    // No operation is running here, because the busy check above passed, so this call starts
    // draining the queue just built.
    finishOperation();
  }

  private boolean confirmProjectionSync()
  {
    // Returns true when the user accepts syncing whole documents despite the projection.
    return DialogHelper.openConfirm(getShell(), "Projection Active",
        "Your current comparison results have an active field projection in place.\n\n" +
            "Please be aware that synchronizing entire documents " +
            "will synchronize all document fields, including those not visible in your" +
            " current projection.\n\n" +
            "If you want to synchronize projected fields only, please select those fields individually.");
  }

  /**
   * Copies all differing items and elements from in source to target or vice
   * versa. Asks for confirmation.
   */
  void syncAll(Location source)
  {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }
    Triple syncItems = collectSyncItems(source);
    List diffItems = (List)syncItems.first;
    List src2TargetListItems = (List)syncItems.second;
    List target2SourceListItems = (List)syncItems.third;

    // When all three lists are empty, as with no rows at all, the user is told and nothing runs.
    // Past this check rows holds at least one row, which the rows.get(0) lookups below rely on.
    if ((diffItems.size() == 0) && (src2TargetListItems.size() == 0)
        && (target2SourceListItems.size() == 0)) {
      DialogHelper.openInformation(getShell(), "Copy All", "There is nothing to synchronize.");
      return;
    }

    if (hasProjection()) {
      if (!confirmProjectionSync()) {
        return;
      }
    }

    SyncAllDialog dialog = new SyncAllDialog(getShell(), source,
        diffItems.size(), src2TargetListItems.size(), target2SourceListItems.size());
    if (dialog.open() != Window.OK) {
      // Dialog canceled by user
      return;
    }

    boolean replaceDocuments = dialog.isReplaceDocuments();
    // The dialog trims the lists. Unchecked differing drops the pairs. Checked one-side-only turns
    // each id found only on the syncing side into a pair with a null partner, so from SOURCE an id
    // 7 becomes IdPair(7, null). Unchecked other-side-only drops the third list.
    if (!dialog.isDifferingSelected()) {
      diffItems.clear();
    }

    if (dialog.isOneSideOnlySelected()) {
      for (Object object : src2TargetListItems) {
        if (source == SOURCE) {
          diffItems.add(new IdPair(object, null));
        }
        else {
          diffItems.add(new IdPair(null, object));
        }
      }
    }

    if (!dialog.isOtherSideOnlySelected()) {
      target2SourceListItems.clear();
    }

    // Connections and collection infos are swapped when syncing from the target. The first row's
    // infos stand for every row.
    Connection srcConnection, targetConnection;
    CollectionInfo srcInfo, targetInfo;
    if (SOURCE.equals(source)) {
      srcConnection = this.sourceConnection;
      targetConnection = this.targetConnection;
      srcInfo = ((SyncRow)this.rows.get(0)).getSourceInfo();
      targetInfo = ((SyncRow)this.rows.get(0)).getTargetInfo();
    }
    else {
      srcConnection = this.targetConnection;
      targetConnection = this.sourceConnection;
      srcInfo = ((SyncRow)this.rows.get(0)).getTargetInfo();
      targetInfo = ((SyncRow)this.rows.get(0)).getSourceInfo();
    }

    // The controller gets the pairs and the other-side-only ids separately. The operation it
    // returns becomes pendingOperation, which cancelOperation hands back to the controller.
    pendingOperation = syncController.syncDocuments(
        diffItems,
        target2SourceListItems,
        source,
        replaceDocuments,
        srcConnection,
        srcInfo.getDatabaseName(),
        srcInfo.getCollectionName(),
        targetConnection,
        targetInfo.getDatabaseName(),
        targetInfo.getCollectionName(),
        this,
        true,
        true);
    
    // The count covers both lists after the dialog's trimming.
    runStatusOperation("Copying " + (diffItems.size() + target2SourceListItems.size()) + " documents from " + (SOURCE.equals(source) ? "source to target" : "target to source"));
  }

  /**
   * destination is the side being written to: TARGET copies from source to target.
   * The document is looked up in the map of the side it comes from. ask controls both the
   * confirmation dialog and the warnings. onConflictAsk is handed to the controller.
   */
  private void copyDocument(Document srcDoc, Location destination, boolean ask, boolean onConflictAsk) {
    // For destination TARGET, the source-side map is searched and the row's source and target
    // infos are used as they are. For SOURCE, the target-side map is searched and the two are
    // swapped below.
    CollectionInfo srcInfo = findSourceInfo(srcDoc, TARGET.equals(destination));
    if (srcInfo == null) {
      return;
    }
    CollectionInfo targetInfo = findTargetInfo(srcDoc, TARGET
        .equals(destination));
    if (targetInfo == null) {
      return;
    }

    // The same map is searched again to get the row for the id pair.
    SyncRow row = (SyncRow)(TARGET.equals(destination) ?
        sourceRowMap : targetRowMap)
        .get(srcDoc.getId(docHelper));
    if (row == null) {
      return;
    }

    IdPair documentPair =
        new IdPair(row.getSourceId(), row.getTargetId());

    // Resolve actual copy direction
    CollectionInfo actualSrc, actualTgt;
    Connection actualSrcConn, actualTgtConn;
    if (TARGET.equals(destination)) {
      actualSrc = srcInfo;
      actualTgt = targetInfo;
      actualSrcConn = sourceConnection;
      actualTgtConn = targetConnection;
    }
    else {
      actualSrc = targetInfo;
      actualTgt = srcInfo;
      actualSrcConn = targetConnection;
      actualTgtConn = sourceConnection;
    }

    Object id = srcDoc.getId(docHelper);
    // Without an id the copy is refused; the warning is shown only when ask is set.
    if (id == null) {
      if (ask) {
        DialogHelper.showWarning(getShell(), "Cannot copy document",
            "_id field is currently excluded.");
      }
      return;
    }

    // The projection warning is shown whether ask is set or not.
    if (hasProjection()) {
      if (!confirmProjectionSync()) {
        return;
      }
    }
    
    // Without a dialog, the shared default decides whether whole documents are replaced.
    boolean replaceDocuments = replaceWholeDocuments;
    
    if (ask) {
      String message = "Copy document with _id '" + docHelper.formatId(id) +
          "'\nfrom " + (TARGET.equals(destination) ? "source" : "target") + " '" +
          actualSrc.getDatabaseName() +
          "." + actualSrc.getCollectionName() + "'\nto " + (
              TARGET.equals(destination) ? "target" : "source") +
          " '" + actualTgt.getDatabaseName() +
          "." + actualTgt.getCollectionName() + "' ?";
      CopyConfirmDialog dialog = new CopyConfirmDialog(getShell(), "Copy Document", null,
                message, MessageDialog.QUESTION,
                  new String[] { "Copy", "Cancel" }, 0, destination);
      if (dialog.open() != 0) {
        return;
      }
      // The dialog's check box decides for this copy only; the shared default is left as it was.
      replaceDocuments = dialog.isReplaceDocuments();
    }

    List diffItems = new ArrayList();
    diffItems.add(documentPair);

    // Only the single pair is sent, with no separate list of other-side ids, and the syncing side
    // passed is the one opposite destination.
    pendingOperation = syncController.syncDocuments(
        diffItems,
        null,
        destination.getOppositeLocation(),
        replaceDocuments,
        actualSrcConn,
        actualSrc.getDatabaseName(),
        actualSrc.getCollectionName(),
        actualTgtConn,
        actualTgt.getDatabaseName(),
        actualTgt.getCollectionName(),
        this,
        false,
        onConflictAsk);
    // Shows the status without a progress bar.
    startStatusThread("Synchronizing document '" + srcDoc.getDocumentId(docHelper) +
        "' from " +
        (TARGET.equals(destination) ? "source to target" : "target to source"), false);
  }

  /**
   * Pull: takes the counterpart of the field selected in the pane paired with from and
   * copies it into that pane's side. A placeholder counterpart is first resolved to a real field
   * when its state is one-side-only.
   */
  @Override
  public void pullFieldFrom(Location from) {
    if (from == null) {
      Logger.debug("Location is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    DocumentsPane selPane =
        TARGET.equals(from) ? sourcePane :
          targetPane;

    Field f = selPane.getSelectedField();
    if (f == null) {
      return;
    }

    Field counterpart = f.getCounterpart();

    if (counterpart == null) {
      return;
    }

    if (DiffState.ONE_SIDE_ONLY.contains(counterpart.getDiffState())) {
      counterpart = counterpart.resolveField();
    }

    // The copy goes into the side opposite from, which is the side of the selected pane.
    copyFieldValue(counterpart, from.getOppositeLocation(), true, true);
  }

  @Override
  public void copyFieldTo(Location destination) {
    if (destination == null) {
      Logger.debug("Destination is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    // destination TARGET reads sourcePane.
    DocumentsPane selPane =
        TARGET.equals(destination) ? sourcePane :
          targetPane;

    Field f = selPane.getSelectedField();
    if (f == null) {
      return;
    }

    if (DiffState.ONE_SIDE_ONLY.contains(f.getDiffState())) {
      f = f.resolveField();
    }

    copyFieldValue(f, destination, true, true);
  }

  private Object findCounterpartId(Object id, Location destination) {
    // Maps a document id on the copying side to the same row's id on the destination side. For
    // TARGET, a source id goes through sourceRowMap to the row's target id. The result is null
    // when there is no row or the row lacks that id.
    Object counterpartId = null;

    if (TARGET.equals(destination)) {
      SyncRow row = (SyncRow)sourceRowMap.get(id);
      if (row != null) {
        counterpartId = row.getTargetId();
      }
    } else {
      SyncRow row = (SyncRow)targetRowMap.get(id);
      if (row != null) {
        counterpartId = row.getSourceId();
      }
    }
    return counterpartId;
  }

  private void copyFieldValue(Field srcField, Location destination, boolean ask,
      boolean onConflictAsk) {
    // Same lookup and swap as copyDocument: the row's infos are found through the map of the
    // copying side, then ordered by destination.
    CollectionInfo srcInfo = findSourceInfo(srcField, TARGET.equals(destination));
    if (srcInfo == null) {
      return;
    }
    CollectionInfo targetInfo = findTargetInfo(srcField, TARGET
        .equals(destination));
    if (targetInfo == null) {
      return;
    }

    // Resolve actual copy direction
    CollectionInfo actualSrc, actualTgt;
    Connection actualSrcConn, actualTgtConn;
    if (TARGET.equals(destination)) {
      actualSrc = srcInfo;
      actualTgt = targetInfo;
      actualSrcConn = sourceConnection;
      actualTgtConn = targetConnection;
    } else {
      actualSrc = targetInfo;
      actualTgt = srcInfo;
      actualSrcConn = targetConnection;
      actualTgtConn = sourceConnection;
    }

    // The field must belong to a document with an id, and the row must have a document on the
    // other side. Each failure warns only when ask is set.
    Document srcDoc = srcField.getDocument();
    if (srcDoc == null) {
      if (ask) {
        DialogHelper.showWarning(getShell(), "Failed to copy field",
            "The field's document is currently excluded.");
      }
      return;
    }
    Object id = srcDoc.getId(docHelper);
    if (id == null) {
      if (ask) {
        DialogHelper.showWarning(getShell(), "Failed to copy field",
            "_id field of the field's document is currently excluded.");
      }
      return;
    }

    // The field is written into the destination document with this id.
    Object counterpartId = findCounterpartId(id, destination);
    if (counterpartId == null) {
      if (ask) {
        DialogHelper.showWarning(getShell(), "Failed to copy field",
            "Couldn't determine _id of destination document.");
      }
      return;
    }

    // showDialog returns 0 for "Copy Field"; anything else cancels.
    if (ask) {
      if (DialogHelper.showDialog(getShell(), "Copy Field",
              "Copy field '" + srcField.getPath() +
              "'\nin " + (TARGET.equals(destination) ? "source"
                      : "target") +
              " document with _id '" + docHelper.formatId(id) +
              "'\nin " + actualSrc.getDatabaseName() + "." +
              actualSrc.getCollectionName() + "\nto " + (TARGET.equals(
                      destination) ? "target" : "source") +
              " document with _id '" + docHelper.formatId(counterpartId) +
              "'\nin " + actualTgt.getDatabaseName() + "." +
              actualTgt.getCollectionName() + " ?",
          MessageDialog.QUESTION, "Copy &Field", "&Cancel", true) != 0) {
        return;
      }
    }

    // copyField returns true when it has started, and only then are the status and busy set.
    if (syncController.copyField(srcField,
        destination, counterpartId,
        actualSrcConn,
        actualSrc.getDatabaseName(),
        actualSrc.getCollectionName(),
        actualTgtConn,
        actualTgt.getDatabaseName(),
        actualTgt.getCollectionName(),
        this, onConflictAsk)) {
      runStatusOperation("Copying field '" + srcField.getPath() + "' from "
          +
          (TARGET.equals(destination) ?
              "Source to Target" : "Target to Source"));
    }
  }

  @Override
  public void pullElementsFrom(Location from) {
    if (from == null) {
      Logger.debug("Location is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    DocumentsPane selPane =
        TARGET.equals(from) ? sourcePane :
          targetPane;

    Field element = selPane.getSelectedField();
    if (element == null) {
      return;
    }

    // The counterpart of the selected item must itself be an array element. The copy then goes
    // into the side of the selected pane.
    element = element.getCounterpart();
    if (element == null) {
      return;
    }

    if (!(element.getParent() instanceof ArrayField)) {
      return;
    }

    copyArrayElements(element, from.getOppositeLocation(), true, true);
  }

  @Override
  public void copyElementsTo(Location destination) {
    if (destination == null) {
      Logger.debug("Destination is null.");
      return;
    }

    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy",
          "Previous operation still running!");
      return;
    }

    DocumentsPane selPane =
        TARGET.equals(destination) ? sourcePane :
          targetPane;

    Field element = selPane.getSelectedField();
    if (element == null) {
      return;
    }

    // Anything that is not an array element is ignored.
    if (!(element.getParent() instanceof ArrayField)) {
      return;
    }

    copyArrayElements(element, destination, true, true);
  }

  private void copyArrayElements(Field element, Location destination,
      boolean ask, boolean onConflictAsk) {
    // Needs arrays on both sides; otherwise nothing happens and no warning is shown.
    if ((element.getParent() instanceof ArrayField &&
        element.getParent().getCounterpart() instanceof ArrayField)) {
      Field parent = element.getParent();

      // The elements come from element's parent array, not from element alone: every trailing
      // element that the counterpart array lacks is included.
      List elements = collectArrayElements((ArrayField)parent);
      if (elements.isEmpty()) {
        return;
      }

      CollectionInfo srcInfo = findSourceInfo(parent, TARGET.equals(destination));
      if (srcInfo == null) {
        return;
      }
      CollectionInfo targetInfo = findTargetInfo(parent, TARGET
          .equals(destination));
      if (targetInfo == null) {
        return;
      }

      // Resolve actual copy direction
      CollectionInfo actualSrc, actualTgt;
      Connection actualSrcConn, actualTgtConn;
      if (TARGET.equals(destination)) {
        actualSrc = srcInfo;
        actualTgt = targetInfo;
        actualSrcConn = sourceConnection;
        actualTgtConn = targetConnection;
      } else {
        actualSrc = targetInfo;
        actualTgt = srcInfo;
        actualSrcConn = targetConnection;
        actualTgtConn = sourceConnection;
      }

      if (elements.isEmpty()) {
        return;
      }

      // The first collected element supplies the document and id for the whole batch.
      Document srcDoc = ((Field)elements.get(0)).getDocument();
      if (srcDoc == null) {
        if (ask) {
          DialogHelper.showWarning(getShell(), "Failed to copy array elements",
              "The elements' document is currently excluded.");
        }
        return;
      }
      Object id = srcDoc.getId(docHelper);
      if (id == null) {
        if (ask) {
          DialogHelper.showWarning(getShell(), "Failed to copy array elements",
              "_id field of the elements' document is currently excluded.");
        }
        return;
      }
      Object counterpartId = findCounterpartId(id, destination);

      if (counterpartId == null) {
        if (ask) {
          DialogHelper.showWarning(getShell(), "Failed to copy array elements",
              "Couldn't determine _id of destination document.");
        }
        return;
      }

      if (ask) {
        // One element names its own path, while several name the paths of the first and the last.
        if (DialogHelper.showDialog(getShell(), "Copy Array Elements",
            (elements.size() > 1 ?
              "Copy elements '" +
                  ((Field)elements.get(0)).getPath() + "' through '" +
                  ((Field)elements.get(elements.size() - 1)).getPath() + "'\n"
              :
              "Copy element '" +
                  ((Field)elements.get(0)).getPath() + "'\n") +
            "in " +
            (TARGET.equals(destination) ? "source" : "target") +
            " document with _id '" + docHelper.formatId(id) +
            "'\nin " + actualSrc.getDatabaseName() + "." +
            actualSrc.getCollectionName() + "\nto " + (TARGET.equals(
                destination) ? "target" : "source") + "  document with _id '" +
                docHelper.formatId(counterpartId) + "'\nin " +
                actualTgt.getDatabaseName() + "." +
                actualTgt.getCollectionName() + "' ?",
            MessageDialog.QUESTION, "Copy &Elements", "&Cancel", true) != 0) {
          return;
        }
      }

      if (syncController.copyElements(elements,
          destination, counterpartId,
          actualSrcConn,
          actualSrc.getDatabaseName(),
          actualSrc.getCollectionName(),
          actualTgtConn,
          actualTgt.getDatabaseName(),
          actualTgt.getCollectionName(),
          this, onConflictAsk)) {
        // The count is the number of trailing elements collected.
        runStatusOperation("Copying " + elements.size() +
            " additional elements from " +
            (TARGET.equals(destination) ?
                "Source to Target" : "Target to Source"));
      }
    }
  }

  /**
   * For given sub array, returns list of matching elements starting in source
   * tree's array.
   */
  private List collectArrayElements(ArrayField array) {
    // The cast relies on copyArrayElements having checked that the counterpart is an ArrayField.
    ArrayField counterpart = (ArrayField)array.getCounterpart();

    // Example: this array has 6 elements and the counterpart 5, whose last two are one-side-only.
    // startIndex steps from 5 to 3, and elements 3, 4 and 5 of this array are returned.
    int startIndex = counterpart.getSize();

    // Step back over trailing elements of the counterpart that exist on one
    // side only
    while ((startIndex > 0)
        && DiffState.ONE_SIDE_ONLY
            .contains(counterpart.getElement(startIndex - 1).getDiffState())) {
      startIndex--;
    }

    // This is only the initial capacity. The list ends up holding array.getSize() minus
    // startIndex elements, or none.
    int subArrayLength = Math.max(0, array.getSize() - startIndex);
    List elements = new ArrayList(subArrayLength);
    // When the counterpart's start index is at or past this array's end, the loop adds nothing.
    for (int i = startIndex; i < array.getSize(); i++) {
      elements.add(array.getElement(i));
    }

    return elements;
  }

  @Override
  public void refreshDocuments() {
    // Save selected document for later use
    Document document = currentPane.getSelectedDocument();

    // Each document of the current pane's model is re-read through showDocument, which moves the
    // selection, so the selection saved above is restored afterwards.
    for (Object object : currentPane.getDocumentModel().getDocuments()) {
      showDocument((Document)object);
    }

    // Restore selection
    if (document != null) {
      // The saved document is found by its id key and path in both trees.
      selectField(sourcePane.getTreeView().getTree()
          .getItems(), document,
          sourcePane.getTreeView().getTree());
      selectField(targetPane.getTreeView().getTree()
          .getItems(), document,
          targetPane.getTreeView().getTree());
    }

    diffArea.redraw();
  }

  @Override
  public void showDocument(Document doc) {
    // Returns early when the document is not on the page, has no row or has no tree item.
    DocumentPair documentPair =
        updateRowsForDocument(doc, SOURCE.equals(doc.getLocation()));
    if (documentPair == null) {
      return;
    }

    // Refresh selection
    selectItem(sourcePane.getTreeView().getTree()
        .getItems(), documentPair.getSource(),
        sourcePane.getTreeView().getTree());
    // The new documents of the pair are selected in both trees.
    selectItem(targetPane.getTreeView().getTree()
        .getItems(), documentPair.getTarget(),
        targetPane.getTreeView().getTree());

    diffArea.redraw();
  }

  @Override
  public void showDocumentById(Object id, Location side) {
    // The pane of that side.
    DocumentsPane pane =
            side == SOURCE ? sourcePane : targetPane;
    // Unknown ids are ignored.
    Document doc =
        pane.getDocumentModel().findById(id, docHelper);

    if (doc != null)
      showDocument(doc);
  }

  /**
   * The item is matched by object, and nothing happens when none is found.
   */
  private void selectItem(TreeItem[] items, Object id, Tree tree) {
    TreeItem item = TreeItems.findItem(items, id);
    if (item != null) {
      tree.setSelection(item);
    }
  }

  /**
   * Handles secondary id replacement.
   */
  @Override
  public void replaceCounterpartId(Object id, Location side,
      Object newId) {
    // side is the side of the id that stays; the row's id on the opposite side becomes newId.
    boolean isSource = SOURCE.equals(side);

    Map rowMap =
            isSource ? sourceRowMap : targetRowMap;
    Map otherRowMap =
            isSource ? targetRowMap : sourceRowMap;

    SyncRow row = (SyncRow)rowMap.get(id);
    if (row == null) {
      return;
    }

    Object opposite;
    if (isSource) {
      opposite = row.getTargetId();

      row.setTargetId(newId);
    } else {
      opposite = row.getSourceId();

      row.setSourceId(newId);
    }

    // The row is marked IDENTICAL once it has ids on both sides.
    row.setDiffState(DiffState.IDENTICAL);

    // Update row map
    if (opposite != null) {
      // otherRowMap is re-keyed. Example: a row with source id 5 and target id null, after
      // replaceCounterpartId(5, SOURCE, 9), has target id 9 and targetRowMap maps 9 to it.
      otherRowMap.remove(opposite);
    }
    if (newId != null) {
      otherRowMap.put(newId, row);
    }
  }

  @Override
  public void removeRow(Object id, Location side) {
    Map rowMap =
        SOURCE.equals(side) ? sourceRowMap : targetRowMap;
    // The row is found in the map of the given side, then removed from the list and from both maps
    // under whichever ids it has.
    SyncRow row = (SyncRow)rowMap.get(id);
    if (row == null) {
      return;
    }

    rows.remove(row);
    if (row.getSourceId() != null) {
      sourceRowMap.remove(row.getSourceId());
    }
    if (row.getTargetId() != null) {
      targetRowMap.remove(row.getTargetId());
    }
  }

  private DocumentPair updateRowsForDocument(Document doc,
      boolean isSource) {
    // isSource picks the row map, while the document list and tree are chosen by the document's
    // own location; both callers pass that same location.
    Map rowMap =
        isSource ? sourceRowMap : targetRowMap;

    if (doc == null) {
      Logger.debug("Document is null.");
      return null;
    }

    // A null location is only logged, and the document is then handled as a target document.
    if (doc.getLocation() == null) {
      Logger.debug("Document location is null.");
    }

    DocumentList docs = SOURCE.equals(doc.getLocation()) ?
        sourceDocs : targetDocs;

    // Documents that are not on the current page stop here.
    int position = docs.indexOf(doc);
    if (position < 0) {
      return null;
    }

    SyncRow row =
        (SyncRow)rowMap.get(doc
            .getId(docHelper));
    if (row == null) {
      return null;
    }

    TreeItem item = TreeItems
        .findItem(SOURCE.equals(doc.getLocation()) ?
            sourcePane.getTreeView().getTree().getItems() :
              targetPane.getTreeView().getTree().getItems(), doc);
    if (item == null) {
      return null;
    }

    // Expanded items are captured before applyRowAt swaps in new documents, so refreshRowItems can
    // expand the same paths again.
    List items = TreeItems.collectExpanded(new TreeItem[] { item });

    // Re-reads both sides from the database, compares them again and stores the new pair at
    // position in sourceDocs and targetDocs.
    DocumentPair documentPair = applyRowAt(position, row);

    sourcePane.getTreeView().getTreeViewer().refresh();
    targetPane.getTreeView().getTreeViewer().refresh();

    // Runs after the viewer refresh, so the expansion is applied to the new tree items.
    refreshRowItems(items, row);
    return documentPair;
  }

  /**
   * Restores the expansion state of the given items in both trees.
   * 
   * @param items
   */
  private void refreshRowItems(List items, SyncRow row) {
    for (Object object : items) {
      ExpandableField item = (ExpandableField)object;

      Object documentId;

      // For a row present on one side only, both trees are searched with that side's id; otherwise
      // each tree uses its own side's id.
      documentId = row.getDiffState() == DiffState.TARGET_ONLY ? row.getTargetId() : row.getSourceId();
      setItemExpanded(item, documentId, sourcePane.getTreeView().getTreeViewer(), true);

      documentId = row.getDiffState() == DiffState.SOURCE_ONLY ? row.getSourceId() : row.getTargetId();
      setItemExpanded(item, documentId, targetPane.getTreeView().getTreeViewer(), true);
    }
  }

  /**
   * Invoked after document reports a single field leaf was updated.
   */
  @Override
  public void onFieldUpdated(Field f) {
    if (f == null) {
      Logger.debug("Field is null.");
      return;
    }
    // A field without a document changes nothing.
    Document doc = f.getDocument();
    if (doc == null) {
      return;
    }
    
    // Re-reads and compares the whole row again, then selects the same path in both trees.
    updateRowsForDocument(doc, SOURCE.equals(doc.getLocation()));

    // Refresh selection
    selectField(sourcePane.getTreeView().getTree()
        .getItems(), f,
        sourcePane.getTreeView().getTree());
    selectField(targetPane.getTreeView().getTree()
        .getItems(), f,
        targetPane.getTreeView().getTree());

    diffArea.redraw();
  }

  private void selectField(TreeItem[] items, Field f, Tree tree) {
    // Matches by document id key and path, so the field is found even after its objects have been
    // replaced.
    TreeItem item = TreeItems.findItemByPath(items, f.getDocumentIdKey(),
        f.getPath());
    if (item != null) {
      tree.setSelection(item);
    }
  }

  @Override
  public void renameKey() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    Field f =
        currentPane.getSelectedField();
    if (f == null) {
      return;
    }
    CollectionInfo collectionInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (collectionInfo == null) {
      return;
    }

    if (DocumentActions.renameKey(dbConnection,
        collectionInfo.getDatabaseName(), collectionInfo.getCollectionName(),
        this, f, null, getShell(), syncController, docHelper, syncController.getEditorSettings())) {
      runStatusOperation("Renaming key '" + f.getPath() + "'");
    }
  }

  @Override
  public void addFieldOrElement() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    Field f = currentPane
        .getSelectedField();
    if (f == null) {
      return;
    }

    CollectionInfo dbInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (dbInfo == null) {
      return;
    }

    // Non-array containers get a new field and arrays get a new element. Any other field does
    // nothing.
    if (f instanceof ContainerField && !(f instanceof ArrayField)) {
      String key = DocumentActions.addField(dbConnection,
          dbInfo.getDatabaseName(), dbInfo.getCollectionName(), this,
          (ContainerField)f, null, getShell(), syncController, docHelper, syncController.getEditorSettings());
      // addField returns the new key, or null when nothing was started.
      if (key != null) {
        runStatusOperation("Adding field '" + key + "'");
      }
    } else if (f instanceof ArrayField) {
      if (DocumentActions.addElement(dbConnection,
          dbInfo.getDatabaseName(), dbInfo.getCollectionName(), this,
          (ArrayField)f, getShell(), syncController, docHelper, syncController.getEditorSettings())) {
        runStatusOperation("Adding element to '" + f.getPath() + "'");
      }
    }
  }

  @Override
  public void addElementUnsupported() {
    throw new UnsupportedOperationException(
        "addElementInTableView not supported in SyncViewContainer.");
  }

  /**
   * Implemented to speed up keyboard users.
   */
  @Override
  public void removeElement() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    Field f = currentPane.getSelectedField();

    // Documents are not removed here; deleteDocument handles them.
    if ((f == null) || (f instanceof Document)) {
      return;
    }

    CollectionInfo collectionInfo = getInfoFor(f);
    Connection dbConnection = getConnectionFor(f);
    if (collectionInfo == null) {
      return;
    }

    if (f.isArrayElement()) {
      Field p = f.getParent();
      if (p == null)
        return;
      // Delete array's element
      if (!(p instanceof ArrayField)) {
        return;
      }
      boolean started = false;
      ArrayField c = (ArrayField)p;

      // The first and last elements go through removeEdgeElement, which is told whether the
      // element is the last. Other elements are removed by name through removeArrayElement. Both
      // paths ask for confirmation first.
      if ((c.getFirst() == f) ||
        (c.getLast() == f)) {
        // First or last array element
        if (!DocumentActions.confirmRemoveEdgeElement(
            getShell(), c.getLast() == f)) {
          return;
        }
        started = syncController.removeEdgeElement(dbConnection,
            collectionInfo.getDatabaseName(),
            collectionInfo.getCollectionName(),
            this, c, c.getLast() == f);
      }
      else {
        // Arbitrary array element
        if (!DocumentActions.confirmRemoveElement(
            getShell(), f.getName())) {
          return;
        }
        started = syncController.removeArrayElement(dbConnection,
            collectionInfo.getDatabaseName(),
            collectionInfo.getCollectionName(),
            this, c, f.getName());
      }

      if (started) {
        runStatusOperation("Removing element " + f.getName() + " from '"
            + c.getPath() + "'");
      }
    } else {
      if (DocumentActions.removeField(dbConnection,
          collectionInfo.getDatabaseName(), collectionInfo.getCollectionName(),
          this, f, getShell(), syncController)) {
        runStatusOperation("Removing key '" + f.getPath() + "'");
      }
    }
  }

  @Override
  public void showError(String title, String message, Throwable t) {
    if (isDisposed()) {
      return;
    }

    DialogHelper.showError(getShell(),
        title, message, t);
  }

  @Override
  public void showInfo(String title, String message) {
    if (isDisposed()) {
      return;
    }

    DialogHelper.openInformation(getShell(), title, message);
  }

  @Override
  public void onFocusGained() {
  }

  @Override
  public void copyToClipboard(CopyFormat format) {
    List items =
        currentPane.getSelectedFields();

    if ((items == null) || items.isEmpty()) {
      return;
    }
    String text;
    // One item is serialized in the chosen format. Several items go through serializeFields, which
    // takes no format.
    if (items.size() == 1) {
      text = syncController.serializeField(this, (Field)items.get(0), format);
    } else {
      text = syncController.serializeFields(this, items);
    }

    try {
      if (text != null) {
        TextTransfer transfer = TextTransfer.getInstance();
        // The clipboard is disposed in finally. Any failure is only logged.
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
          clipboard.setContents(new Object[] { text }, new Transfer[] { transfer });
        } finally {
          clipboard.dispose();
        }
      }
    } catch (Throwable t) {
      Logger.error("Failed to serialize to clipboard from tree: " +
          t.getMessage());
    }
  }

  @Override
  public void exportSelection() {
  }

  @Override
  public void importDocuments() {
  }

  @Override
  public void editTableField() {
    if (busy) {
      DialogHelper.openInformation(getShell(), "Busy", "Previous operation still running!");
      return;
    }

    ViewSelection selection =
            currentPane.getViewSelection();
    Field selectedField = selection.getSelectedField();
    Field selectedDocumentField = selection.getSelectedDocumentField();
    if (!selection.getTableView().isPresent()) {
      return;
    }

    TableView tableView = selection
        .getTableView().get();

    // Only handled when a document is selected but no field within it
    if ((selectedField != null) || (selectedDocumentField == null)) {
      return;
    }

    FieldType listType = tableView.getListType();

    // Convert column path to a dotted key path
    StringBuilder pathElements = new StringBuilder();
    List fields = new ArrayList();
    String lastKey = "";
    // Example: columns a, b, c give the path "a.b.c", lastKey "c" and fields [a, b]. The trailing
    // dot is cut by setLength.
    for (Object object : tableView.getColumnPath()
        .getElements()) {
      TableColumnInfo tci = (TableColumnInfo)object;
      lastKey = tci.getName();
      pathElements.append(lastKey);
      pathElements.append('.');
      fields.add(new Field(tci.getName(), tci.getFieldType()
          .orElse(null)));
    }
    pathElements.setLength(pathElements.length() - 1);

    // The last path element is the new key itself
    if (!fields.isEmpty()) {
      fields.remove(fields.size() - 1);
    }

    FieldValueDialog dialog = new FieldValueDialog(getShell(),
        docHelper,
        syncController.getEditorSettings());

    // custom is true when the document field has no declared type.
    boolean custom = selectedDocumentField.getDeclaredType() == null;

    // Any result but OK cancels.
    if (dialog.openFor(selectedDocumentField, pathElements.toString(),
        docHelper.getDefaultValue(listType), listType, false, custom) != Window.OK) {
      return;
    }

    // The entered value goes in through onKeyAdded at position 0, under the field path built
    // above.
    onKeyAdded(selectedDocumentField, fields, 0, lastKey, dialog.getFieldType(),
        dialog.getValue(), dialog.getAddScope());
  }

  @Override
  public void onFocusLost() {
  }

  @Override
  public boolean validateJson(String jsonString) throws ParseException {
    return syncController.validateJson(jsonString);
  }

  public void loadPage(int newOffset, int newPageSize) {
    // Each call gets a new request number, which is handed to the new fetcher, and any earlier
    // fetcher is interrupted.
    requestCounter++;
    if (fetcher != null) {
      fetcher.interrupt();
    }

    // The filtered view is copied into a list, so the fetcher works on a snapshot that later
    // filter or setRows changes do not alter.
    List visibleRows = new ArrayList(Collections2.filter(
        this.rows, new VisibleRowPredicate(this)));

    // An offset at or past the number of visible rows, e.g. offset 30 with 30 rows, ends any
    // running status and shows an empty page. The lists are swapped later on the UI thread through
    // asyncExec.
    if (newOffset >= visibleRows.size()) {
      finishOperation();
      getDisplay().asyncExec(() -> {
        sourceDocs = DocumentList.create("empty");
        targetDocs = DocumentList.create("empty");
        onPageLoaded(newOffset);
      });
      return;
    }

    // Sets busy and turns the paging controls off while the fetcher runs on its own thread.
    startStatusThread("Retrieving documents...", false);

    setPagingEnabled(false);
    fetcher = new DocumentFetcher(
        this, visibleRows, newOffset, newPageSize, requestCounter);
    Thread t = new NamedThread(fetcher,
        "DefaultSyncViewContainer::getDocuments");
    t.start();
  }

  /**
   * @return true if there is no next page.
   */
  protected boolean isEOF() {
    // Example: offset 20, size 10 and 30 visible rows give 30 >= 30, so there is no next page.
    return pageOffset + pageSize >= Collections2.filter(rows, new VisibleRowPredicate(this)).size();
  }

  protected void onPageLoaded(int offset) {
    // pageOffset is stored first because setPagingEnabled and isEOF read it.
    pageOffset = offset;

    sourcePane.setDocuments(sourceDocs);
    targetPane.setDocuments(targetDocs);

    diffArea.redraw();
    setPagingEnabled(true);
    updatePageRange(offset);
  }

  RowDocuments buildRowData(SyncRow row) {
    // Reads the two documents of one row straight from each side's collection. A failed read gives
    // null for that side.
    DBObject sourceDoc = queryDocument(
        row.getSourceId(),
        row.getSourceInfo(),
        sourceConnection);
    DBObject targetDoc = queryDocument(
        row.getTargetId(),
        row.getTargetInfo(),
        targetConnection);

    return new RowDocuments(sourceDoc, targetDoc);
  }

  DocumentPair compareRow(RowDocuments r, SyncRow row) {
    DocumentPair documentPair = null;
    // With both documents present, they are compared and the row state follows the source
    // document: IDENTICAL when it is identical, DIFFERING otherwise.
    if (r.hasBoth()) {
      // Can compare both documents
      documentPair = buildDiffPair(
          row.getSourceId(),
          row.getTargetId(),
          r);

      if (documentPair.getSource() == null) {
        row.setDiffState(DiffState.DIFFERING);
      } else
      if (documentPair.getSource().getDiffState() == DiffState.IDENTICAL) {
        row.setDiffState(DiffState.IDENTICAL);
      } else {
        row.setDiffState(DiffState.DIFFERING);
      }
    } else if (r.isSourceOnly()) {
      // With only one side read, that document is paired with a placeholder and the row becomes
      // one-side-only.
      documentPair = placeholderPair(row.getSourceId(), r.getSourceDocument(),
          DiffState.SOURCE_ONLY_SOURCE_SIDE,
          DiffState.SOURCE_ONLY_TARGET_SIDE,
          "No target matched");
      row.setDiffState(DiffState.SOURCE_ONLY);
    } else if (r.isTargetOnly()) {
      documentPair = placeholderPair(row.getTargetId(),
              r.getTargetDocument(),
          DiffState.TARGET_ONLY_TARGET_SIDE,
          DiffState.TARGET_ONLY_SOURCE_SIDE,
          "No source matched");
      row.setDiffState(DiffState.TARGET_ONLY);
    }
    // With neither document, no pair is returned and the row keeps its earlier state.
    if (documentPair != null) {
      documentPair.updateSourceStates();
      documentPair.updateTargetStates();
    }
    return documentPair;
  }

  private DocumentPair buildDiffPair(Object sourceId, Object targetId,
      RowDocuments rowData) {
    // A null read becomes a pseudo document through loadDocument.
    Document source =
        loadDocument(sourceId,
            rowData.getSourceDocument());
    Document target =
        loadDocument(targetId,
            rowData.getTargetDocument());
    // Counterparts are linked both ways, and DocumentComparator.compare is given sourcePane's
    // ignored fields.
    source.setCounterpart(target);
    target.setCounterpart(source);

    DocumentComparator.compare(source, target, sourcePane.ignoredFields);

    return new DocumentPair(source, target);
  }

  private DocumentPair applyRowAt(int position, SyncRow row) {
    // A null pair leaves both lists unchanged.
    DocumentPair documentPair = compareRow(buildRowData(row), row);
    if (documentPair == null) {
      return null;
    }

    // Relies on sourceDocs and targetDocs holding a row's two documents at the same index.
    sourceDocs.set(position, documentPair.getSource());
    targetDocs.set(position, documentPair.getTarget());
    return documentPair;
  }

  /**
   * Reads a single document by id, applying the row's filter and projection.
   */
  private DBObject queryDocument(Object id,
      CollectionInfo collectionInfo, Connection dbConnection) {
    BasicDBObject query, projection;
    try {
      // The row's filter string is parsed into a query. A parse failure is logged and gives null,
      // the same result as a missing document.
      query = new JsonParser()
          .parse(
              collectionInfo.getFilter());
    } catch (ParseException e1) {
      Logger.warn(e1, "Unable to parse filter query '"
          + collectionInfo.getFilter(), new Object[0]);
      return null;
    }

    try {
      projection = new JsonParser()
          .parse(
              collectionInfo.getProjection());
    } catch (ParseException e1) {
      Logger.warn(e1, "Unable to parse projection '"
          + collectionInfo.getProjection(), new Object[0]);
      return null;
    }
    // _id is put into the parsed filter, replacing any _id key it had. Only this row's document
    // can match, and only if it still passes the filter.
    query.put("_id", id);

    // The connection's client is cast to the legacy MongoClient and read with findOne. Any
    // exception is logged and gives null.
    MongoClient client = (MongoClient)dbConnection
        .getClient();
    try {
      return client.getDB(collectionInfo.getDatabaseName()).getCollection(
          collectionInfo.getCollectionName()).findOne(query, projection);
    } catch (Exception e1) {
      Logger.warn(e1, "Unable to read document from db:\n" + collectionInfo
          .getFilter(), new Object[0]);
      return null;
    }
  }

  Document loadDocument(Object docId, DBObject doc) {
    Document document = null;
    // A null read becomes a pseudo document named after the id: id 42 gives the name "'42' not
    // present".
    if (doc == null) {
      // Insert pseudo document
      document = new Document(
          "'" + docId + "' not present", "_id");
    } else {
      // Insert document found
      document = DocumentHelper.toDocument(doc, docHelper.formatId(docId));
    }
    return document;
  }

  private DocumentPair placeholderPair(Object docId, DBObject doc,
      DiffState docType, DiffState placeholderType,
      String infoText) {
    // docType decides the order. SOURCE_ONLY_SOURCE_SIDE puts the real document on the source side
    // and the placeholder on the target side; any other type puts the placeholder first.
    Document document = loadDocument(docId,
        doc);
    document.setDiffState(docType);

    // Insert some minor text document for the opposite position.
    Document placeholder = new Document(
        infoText, "_id");
    placeholder.setDiffState(placeholderType);

    document.setCounterpart(placeholder);
    placeholder.setCounterpart(document);

    DocumentPair documentPair;
    if (DiffState.SOURCE_ONLY_SOURCE_SIDE
        .equals(docType)) {
      documentPair = new DocumentPair(document,
          placeholder);
    } else {
      documentPair = new DocumentPair(placeholder,
          document);
    }
    return documentPair;
  }

  protected void cancelOperation() {
    // Measured before the queue is cleared. A non-empty queue triggers the failure notice and the
    // page reload below.
    boolean needRefresh = pendingOps.size() > 0;
    pendingOps.clear();
    // The controller gets the current pendingOperation, which may be null.
    syncController.cancel(pendingOperation);

    // A running page fetch is stopped, its status ended and paging enabled again.
    if (fetcher != null) {
      fetcher.interrupt();
      fetcher = null;
      finishOperation();
      setPagingEnabled(true);
    }

    if (needRefresh) {
      // showFailure ends the operation, and refresh then reloads the current page.
      showFailure("Operation cancelled", new Exception("Operation cancelled"));
      refresh();
    } else {
      finishOperation();
    }
  }

  @Override
  public boolean isBusy() {
    return busy;
  }

  @Override
  public DocumentsPane getPrimaryView() {
    return sourcePane;
  }

  @Override
  public DocumentsPane getSecondaryView() {
    return targetPane;
  }

  public void setCurrentPane(DocumentsPane pane) {
    this.currentPane = pane;
  }

  @Override
  public void onDocumentDeleted(Document document) {
    if (document == null) {
      return;
    }

    // A source-only document goes together with its placeholder: both leave the page lists, and
    // the row leaves the list and the maps. The target-only branch below mirrors this.
    if (SOURCE.equals(document.getLocation()) && DiffState.SOURCE_ONLY_SOURCE_SIDE.equals(document.getDiffState())) {
      // Remove the source-only document and its placeholder.
      Document placeholder = (Document)document.getCounterpart();

      sourceDocs.remove(document);
      targetDocs.remove(placeholder);

      removeRow(document.getId(docHelper), document.getLocation());
      sourcePane.getTreeView().getTreeViewer().refresh();
      targetPane.getTreeView().getTreeViewer().refresh();
    }
    else if (TARGET.equals(document.getLocation()) && DiffState.TARGET_ONLY_TARGET_SIDE.equals(document.getDiffState())) {
      // Remove the target-only document and its placeholder.
      Document placeholder = (Document)document.getCounterpart();

      targetDocs.remove(document);
      sourceDocs.remove(placeholder);

      removeRow(document.getId(docHelper), document.getLocation());
      sourcePane.getTreeView().getTreeViewer().refresh();
      targetPane.getTreeView().getTreeViewer().refresh();
    }
    else {
      // A document that had a counterpart is re-read through showDocument, so its row is compared
      // again against what is left.
      showDocument(document);
    }
    
    // The page range is recomputed because sourceDocs may have shrunk.
    updatePageRange(pageOffset);
  }
}
