package t3.utils.base;

import t3.utils.docsview.CopyFormat;

/**
 * The actions the main window runs on the view it shows.
 */
public interface ViewBase {
    void sort();

    void viewJson();

    void refresh();

    void addDocumentUnsupported();

    void refreshSelected();

    void deleteDocument();

    void editSelectedValue();

    void renameKey();

    void addFieldOrElement();

    void addElementUnsupported();

    void removeElement();

    /**
     * The main window passes the format it wants; the view decides what is copied.
     */
    void copyToClipboard(CopyFormat format);

    void exportSelection();

    void importDocuments();

    void editTableField();
}
