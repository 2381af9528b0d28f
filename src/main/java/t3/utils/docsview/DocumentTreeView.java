package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Tree;

import com.google.common.base.Predicate;

import t3.utils.document.ArrayField;
import t3.utils.document.ContainerField;
import t3.utils.document.DiffState;
import t3.utils.document.Document;
import t3.utils.document.DocumentList;
import t3.utils.document.Field;
import t3.utils.holder.PageView;

/**
 * A tree of documents and their fields with the columns field, value and type. In compare mode
 * the rows are coloured by their diff state, and placeholders, which stand for content of the
 * other side, are shown greyed without a value.
 */
public class DocumentTreeView {
    /**
     * The colours are static, shared by every tree and handed out by the static getters.
     */
    private static final Color DIFFERING = new Color(255, 214, 153);
    private static final Color ONE_SIDE = new Color(198, 239, 198);
    private static final Color PLACEHOLDER = new Color(150, 150, 150);

    private final DocumentsPane pane;
    private final PageView client;
    private final TreeViewer treeViewer;
    private final TreeViewerColumn fieldColumn;
    private final TreeViewerColumn valueColumn;
    private final TreeViewerColumn typeColumn;
    private final KeyListener defaultKeyListener;
    private boolean compareMode;
    private boolean editingEnabled = true;
    private TreeActionHandler actionHandler;
    /**
     * The default filter shows every field.
     */
    private Predicate fieldFilter = field -> true;

    public DocumentTreeView(DocumentsPane pane, PageView client) {
        this.pane = pane;
        this.client = client;
        // MULTI allows several rows, but the default action below runs only with exactly one.
        treeViewer = new TreeViewer(pane, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        Tree tree = treeViewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        // Only the field column shows a placeholder's text, so in compare mode a placeholder row
        // keeps its key with blank value and type.
        fieldColumn = addColumn("Field", 180, true, field -> field.getName());
        valueColumn = addColumn("Value", 220, false, DocumentTreeView::valueText);
        typeColumn = addColumn("Type", 80, false, field -> field.getType().getDisplayName());
        treeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input must be a DocumentList; top-level elements never pass through the
                // filter.
                return ((DocumentList) input).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                List<Field> shown = new ArrayList<>();
                // Relies on being asked only about containers, which hasChildren ensures by its
                // instanceof test.
                for (Field field : ((ContainerField) element).getFields()) {
                    if (fieldFilter.apply(field)) {
                        shown.add(field);
                    }
                }
                return shown.toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((Field) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                // A container with no fields, or with all its fields filtered out, shows no
                // expander.
                return element instanceof ContainerField && getChildren(element).length > 0;
            }
        });
        treeViewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                Object element = event.getElement();
                // Document is tested first and ArrayField before ContainerField, since documents
                // and array fields are also container fields.
                if (element instanceof Document) {
                    client.expandDocument((Document) element, treeViewer);
                } else if (element instanceof ArrayField) {
                    client.expandArray((ArrayField) element, treeViewer);
                } else if (element instanceof ContainerField) {
                    client.expandContainer((ContainerField) element, treeViewer);
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                Object element = event.getElement();
                if (element instanceof Document) {
                    client.collapseDocument((Document) element, treeViewer);
                } else if (element instanceof ArrayField) {
                    client.collapseArray((ArrayField) element, treeViewer);
                } else if (element instanceof ContainerField) {
                    client.collapseContainer((ContainerField) element, treeViewer);
                }
            }
        });
        tree.addListener(SWT.DefaultSelection, e -> {
            List<Field> selected = getSelectedFields();
            // Nothing runs without a handler or when several rows or none are selected.
            if (actionHandler != null && selected.size() == 1) {
                actionHandler.onDefaultAction(selected.get(0));
            }
        });
        defaultKeyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The state is read on every key press, so it follows the current selection.
                handleKeyEvent(e, pane.getActionState());
            }
        };
        tree.addKeyListener(defaultKeyListener);
    }

    /**
     * placeholderText tells whether placeholders show their text in the column.
     */
    private TreeViewerColumn addColumn(String title, int width, boolean placeholderText, Function<Field, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Field field = (Field) element;
                // Outside compare mode placeholders show their text like any other field.
                if (compareMode && field.isPlaceholder() && !placeholderText) {
                    return "";
                }
                return text.apply(field);
            }

            @Override
            public Color getBackground(Object element) {
                // null keeps the tree's default background.
                return compareMode ? getStateColor(((Field) element).getDiffState()) : null;
            }

            @Override
            public Color getForeground(Object element) {
                return compareMode && ((Field) element).isPlaceholder() ? PLACEHOLDER : null;
            }
        });
        return column;
    }

    private static String valueText(Field field) {
        if (field instanceof ArrayField) {
            // Placeholders are not counted: an array of three elements, one of them a placeholder,
            // shows "[ 2 elements ]".
            return "[ " + countContent((ArrayField) field) + " elements ]";
        }
        if (field instanceof ContainerField) {
            return "{ " + countContent((ContainerField) field) + " fields }";
        }
        // A null value shows as "null".
        return String.valueOf(field.getValue());
    }

    /**
     * The fields the container holds, without the placeholders standing for fields of the other side.
     */
    private static int countContent(ContainerField container) {
        int count = 0;
        for (Field field : container.getFields()) {
            if (!field.isPlaceholder()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The colour a row of the state is marked with in compare mode: differing fields in one, fields
     * present on one side only in another; null for identical fields and placeholders.
     */
    public static Color getStateColor(DiffState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
        case DIFFERING_SOURCE_SIDE:
        case DIFFERING_TARGET_SIDE:
            return DIFFERING;
        case SOURCE_ONLY_SOURCE_SIDE:
        case TARGET_ONLY_TARGET_SIDE:
            return ONE_SIDE;
        // Every other state, the identical ones among them, gets no colour.
        default:
            return null;
        }
    }

    /**
     * The colour placeholders are written in.
     */
    public static Color getPlaceholderColor() {
        return PLACEHOLDER;
    }

    public Tree getTree() {
        return treeViewer.getTree();
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    public TreeViewerColumn getFieldColumn() {
        return fieldColumn;
    }

    public TreeViewerColumn getValueColumn() {
        return valueColumn;
    }

    public TreeViewerColumn getTypeColumn() {
        return typeColumn;
    }

    public KeyListener getDefaultKeyListener() {
        return defaultKeyListener;
    }

    public void setCompareMode(boolean compareMode) {
        this.compareMode = compareMode;
        // Refreshed so every label is worked out again under the new mode.
        treeViewer.refresh();
    }

    /**
     * Whether the keys that edit the selected field (Enter, F2, Delete) run their actions.
     */
    public void setEditingEnabled(boolean enabled) {
        this.editingEnabled = enabled;
    }

    public void setActionHandler(TreeActionHandler handler) {
        this.actionHandler = handler;
    }

    /**
     * Only the fields the filter accepts are shown; documents always are.
     */
    public void setFieldFilter(Predicate filter) {
        // The tree does not refresh here; the filter shows only after the next refresh.
        this.fieldFilter = filter;
    }

    @SuppressWarnings("unchecked")
    public List<Field> getSelectedFields() {
        // A new list, so the caller may change it without touching the selection.
        return new ArrayList<>(((IStructuredSelection) treeViewer.getSelection()).toList());
    }

    /**
     * Runs the edit action of the key, if the state allows it.
     */
    public void handleKeyEvent(KeyEvent e, ActionState state) {
        // With editing off, doit stays as it was and the tree handles the key as usual.
        if (!editingEnabled) {
            return;
        }
        if (e.keyCode == SWT.F2 && state.isRenameKeyEnabled()) {
            // doit is cleared so the tree does not also act on the key.
            e.doit = false;
            client.renameKey();
        } else if (e.keyCode == SWT.DEL && state.isRemoveEnabled()) {
            e.doit = false;
            client.removeElement();
        } else if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && state.isEditValueEnabled()) {
            e.doit = false;
            client.editSelectedValue();
        }
    }
}
