package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.TreeItem;

import t3.utils.document.Field;

/**
 * Finds items of a tree of fields, searching the items given and those below them.
 */
public final class TreeItems {
    private TreeItems() {
    }

    /**
     * The item showing the data, or null.
     */
    public static TreeItem findItem(TreeItem[] items, Object data) {
        for (TreeItem item : items) {
            // Compared by identity, not equals, so only the very object that was set as the item's
            // data matches.
            if (item.getData() == data) {
                return item;
            }
            // Depth first: an item's children are searched before its next sibling, so the first
            // match in display order wins.
            TreeItem found = findItem(item.getItems(), data);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The item showing the field at the path in the document whose id has the key, or null.
     */
    public static TreeItem findItemByPath(TreeItem[] items, Object idKey, Object path) {
        for (TreeItem item : items) {
            if (item.getData() instanceof Field) {
                Field field = (Field) item.getData();
                // Both values compare with equals and null matches null, so a new Field with the
                // same id key and path still finds its item.
                if (Objects.equals(idKey, field.getDocumentIdKey()) && Objects.equals(path, field.getPath())) {
                    return item;
                }
            }
            TreeItem found = findItemByPath(item.getItems(), idKey, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The data of the expanded items, parents before their children.
     */
    public static List<Object> collectExpanded(TreeItem[] items) {
        List<Object> expanded = new ArrayList<>();
        for (TreeItem item : items) {
            // Items without data are skipped together with everything below them, and so are the
            // children of a collapsed item, even when they are expanded themselves.
            if (item.getExpanded() && item.getData() != null) {
                expanded.add(item.getData());
                // Each parent comes before its children, so expanding the items in list order
                // opens each parent first.
                expanded.addAll(collectExpanded(item.getItems()));
            }
        }
        return expanded;
    }
}
