/*
 * Asks which collection to scan for a schema, and how. createDialogArea fills the database combo
 * from the server and refills the collection combo each time a database is picked from its list.
 * Both combos also accept typed names, and OK is enabled only while both are non-empty. okPressed
 * copies the widget values into fields before the dialog closes, so the getters are meaningful
 * only after OK; otherwise they return null, 0 or false.
 */
package t3.dataman.actions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import com.mongodb.MongoClient;

import t3.utils.connman.Connection;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;

/**
 * Asks what to scan for a schema: a database and a collection of the connection (listed, or
 * typed), how many of the newest documents, whether to keep sample values and whether to show the
 * schema live as the documents arrive.
 */
public class SchemaDialog extends Dialog {
    /**
     * Cast once from the connection and used while the dialog is open to list databases and
     * collections.
     */
    private final MongoClient client;
    private Combo databaseCombo;
    private Combo collectionCombo;
    private Spinner sampleSizeSpinner;
    private Button samplesButton;
    private Button liveButton;
    /**
     * These copies of the choices are set only in okPressed, so they stay readable after the
     * widgets are disposed.
     */
    private String database;
    private String collection;
    private int sampleSize;
    private boolean addSamples;
    private boolean live;

    public SchemaDialog(Shell parentShell, Connection connection) {
        super(parentShell);
        this.client = (MongoClient) connection.getClient();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Schema");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns: labels sit on the left and inputs on the right, while addCheck makes each
        // check box span both.
        area.setLayout(LayoutBuilder.grid().numColumns(2).create());
        databaseCombo = addCombo(area, "&Database:");
        collectionCombo = addCombo(area, "&Collection:");
        new Label(area, SWT.NONE).setText("&Sample size (0 for all):");
        sampleSizeSpinner = new Spinner(area, SWT.BORDER);
        // setValues takes selection, minimum, maximum, digits, increment and page increment. The
        // spinner starts at 1000, allows 0 up to Integer.MAX_VALUE, shows no decimals, and steps
        // by 100 or by 1000 per page.
        sampleSizeSpinner.setValues(1000, 0, Integer.MAX_VALUE, 0, 100, 1000);
        samplesButton = addCheck(area, "Keep sample &values", false);
        liveButton = addCheck(area, "&Live: show the schema as the documents arrive", true);

        // Databases are listed on the UI thread while the dialog is built, so a slow server delays
        // its opening.
        for (String name : this.client.listDatabaseNames()) {
            databaseCombo.add(name);
        }
        // Selection fires when a database is picked from the list, not while a name is typed, so a
        // typed name keeps the previous collection list. Collections are read through the getDB
        // API.
        databaseCombo.addListener(SWT.Selection, e -> {
            collectionCombo.removeAll();
            this.client.getDB(databaseCombo.getText()).getCollectionNames().forEach(collectionCombo::add);
        });
        // Modify fires both on typing and on list picks, which keeps the OK state current either
        // way.
        databaseCombo.addModifyListener(e -> updateOkButton());
        collectionCombo.addModifyListener(e -> updateOkButton());
        return area;
    }

    private static Combo addCombo(Composite area, String label) {
        new Label(area, SWT.NONE).setText(label);
        Combo combo = new Combo(area, SWT.DROP_DOWN);
        // The 260-pixel width hint sets the combos' preferred width, and grab lets them take any
        // extra width.
        combo.setLayoutData(LayoutDataBuilder.fillDefaults().grab(true, false).sizeHint(260, SWT.DEFAULT).create());
        return combo;
    }

    private static Button addCheck(Composite area, String text, boolean selected) {
        Button button = new Button(area, SWT.CHECK);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(LayoutDataBuilder.fillDefaults().span(2, 1).create());
        return button;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The OK button only exists once the button bar is built, so the first check runs here.
        // updateOkButton's null check covers listeners that fire before then.
        updateOkButton();
    }

    private void updateOkButton() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(!databaseCombo.getText().isEmpty() && !collectionCombo.getText().isEmpty());
        }
    }

    @Override
    protected void okPressed() {
        this.database = databaseCombo.getText();
        this.collection = collectionCombo.getText();
        // A value of 0 means all documents, as the label says.
        this.sampleSize = sampleSizeSpinner.getSelection();
        this.addSamples = samplesButton.getSelection();
        this.live = liveButton.getSelection();
        // The values are read before super.okPressed, which sets the OK return code and closes the
        // dialog.
        super.okPressed();
    }

    public String getDatabase() {
        return this.database;
    }

    public String getCollection() {
        return this.collection;
    }

    public int getSampleSize() {
        return this.sampleSize;
    }

    public boolean isAddSamples() {
        return this.addSamples;
    }

    public boolean isLive() {
        return this.live;
    }
}
