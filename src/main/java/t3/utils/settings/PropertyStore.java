package t3.utils.settings;

import org.eclipse.swt.widgets.Text;

/**
 * A node of named values below the registry's root. Children share the root's file, their keys
 * prefixed by the path of names that leads to them.
 */
public class PropertyStore {
    private final PropertyStoreRegistry root;
    private final String prefix;

    PropertyStore(PropertyStoreRegistry root, String prefix) {
        // Only the registry passes null and becomes its own root; any other null root fails the
        // cast.
        this.root = root == null ? (PropertyStoreRegistry) this : root;
        this.prefix = prefix;
    }

    /**
     * The value under the key, or null when there is none.
     */
    public String getProperty(String key) {
        // Every store reads the root's one Properties. Under a child "a", key "x" is stored as
        // "a.x".
        return this.root.properties.getProperty(this.prefix + key);
    }

    public void setProperty(String key, Object value) {
        // String.valueOf turns a null value into the text "null".
        this.root.properties.setProperty(this.prefix + key, String.valueOf(value));
    }

    public PropertyStore getChild(String name) {
        // Each call makes a new view and stores nothing. getChild("a").getChild("b") uses the
        // prefix "a.b.".
        return new PropertyStore(this.root, this.prefix + name + ".");
    }

    /**
     * Writes every store of the registry to its file.
     */
    public void write() {
        this.root.save();
    }

    /**
     * Fills the field with the stored value and stores each change of it back under the key.
     */
    public void bindText(Text text, String key) {
        String value = getProperty(key);
        if (value != null) {
            text.setText(value);
        }
        // Every edit updates the value in memory only; the file changes only on write().
        text.addModifyListener(e -> setProperty(key, text.getText()));
    }
}
