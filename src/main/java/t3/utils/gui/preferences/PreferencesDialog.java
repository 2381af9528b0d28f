/*
 * Builds a tabbed preferences dialog whose pages cover general display options, external tool
 * panels, legacy UUID encoding, background operations and online/update settings. Each page reads
 * current values from the WindowStateRegistry singleton when it is built, and the matching save
 * method writes them back when OK is pressed. The constructor snapshots the registry with keep()
 * and cancel rolls it back with restore(), so a validation failure partway through saving can
 * still be undone. The static open() allows only one dialog at a time and reports whether a
 * restart is needed to a callback, but only after OK.
 */
package t3.utils.gui.preferences;

import com.google.common.base.Strings;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.AppCore;
import t3.utils.ProductLink;
import t3.utils.settings.DateFormatStyle;
import t3.utils.settings.DefaultView;
import t3.utils.settings.IdType;
import t3.utils.settings.UuidEncoding;
import t3.utils.settings.WindowStateRegistry;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontProvider;
import t3.utils.gui.HelpTextWidgets;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.telemetry.TelemetryClient;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.swt.SwtUtils;

public class PreferencesDialog extends PreferencesDialogBase {
    @Override
    protected Button getButton(int id) {
        return super.getButton(id);
    }

    /**
     * Keyed by PreferencesTab and filled in the constructor. Insertion order decides tab order and
     * the order of load and save. Every value is cast to ToolPanel wherever the map is read, so
     * anything stored here must be a ToolPanel.
     */
    private final LinkedHashMap panels = new LinkedHashMap();

    /**
     * Label of the first time zone entry; choosing it stores this text as the registry's time
     * zone.
     */
    private static final String AS_LOCAL = "Local Time Zone";
    /**
     * Offered in this order in the time zone combo, with index 0 as the fallback selection. The
     * entry text is matched against the registry with equals() when the dialog is built. The
     * selected text is stored as is on OK.
     */
    private static final String[] timeZones = new String[]{
            AS_LOCAL,
            "-12:00", "-11:00", "-10:00", "-09:30", "-09:00", "-08:00", "-07:00", "-06:00", "-05:00",
            "-04:30", "-04:00", "-03:30", "-03:00", "-02:00", "-01:00",
            "UTC",
            "+01:00", "+02:00", "+03:00", "+03:30", "+04:00", "+04:30", "+05:00",
            "+05:30", "+05:45", "+06:00", "+06:30", "+07:00", "+08:00", "+08:45", "+09:00",
            "+09:30", "+10:00", "+10:30", "+11:00", "+11:30", "+12:00", "+12:45", "+13:00", "+14:00"};

    Text parallelOpsText;
    private TabItem backgroundTab;
    private Label parallelOpsHint;
    /**
     * Upper bound enforced by saveBackground and quoted in the Background tab's help text; the
     * lower bound is 1.
     */
    private static final int MAX_PARALLEL_OPS = 25;
    protected Combo timeZoneCombo;
    protected Combo dateFormatCombo;
    private Combo idTypeCombo;
    /**
     * Stays null unless something assigns it. saveGeneral only writes font settings when it is
     * non-null, so the editor font is left untouched when nothing was chosen.
     */
    FontData editorFont;
    /**
     * Decides which Online-tab checkboxes exist; saveOnline reads the buttons that belong to the
     * same license case.
     */
    private final LicenseType licenseType;
    TabFolder tabFolder;
    private TabItem generalTab;
    protected Text initialPageSizeText;
    protected Text maxColumnsText;
    private Combo childNodesCombo;
    /**
     * Shown in the child-node combo for the stored value -1. saveChildNodeCount maps this exact
     * text back to -1.
     */
    private static final String ALWAYS_LOAD_ALL_LABEL = "Always load all child nodes";
    private Combo defaultViewCombo;
    private Combo uuidEncodingCombo;
    Button checkUpdatesButton;
    Button disableBackgroundUpdatesButton;
    Button notifyUpdatesButton;
    Button richContentButton;
    /**
     * Tab to show first. The add methods select their own tab when it matches, and loadSettings
     * selects a tool panel tab when this key is in panels.
     */
    private PreferencesTab initialTab;
    private Button treeTypeIconsButton;
    private Button tableTypeIconsButton;
    /**
     * These buttons start as null; saveGeneral checks most of them before reading a selection.
     */
    private Button darkThemeButton = null;
    private Button readOnlyDefaultButton = null;
    private Button autoExpandButton = null;
    private Button multipleTabsButton = null;
    private Button showDatabaseButton;
    private Button welcomeButton = null;
    private Button telemetryButton;
    /**
     * Recomputed on each OK attempt by saveGeneral and read through isRestartRequired after the
     * dialog closes.
     */
    private boolean restartRequired = false;
    /**
     * The dialog currently open through open(), or null; used to refuse a second concurrent
     * dialog.
     */
    private static PreferencesDialog instance;

    public PreferencesDialog(Shell shell, LicenseType licenseType, PreferencesTab initialTab) {
        super(shell);
        // Cancel puts back the settings as they are now, whatever a refused OK wrote.
        WindowStateRegistry.getInstance().keep();
        this.initialTab = initialTab;
        this.licenseType = licenseType;
        // Panels are added in this order: the shell panel first, then the dump and restore tools.
        // The shell panel alone gets the dialog itself as an argument.
        panels.put(PreferencesTab.MEGA_SHELL, new ShellPanel(
                this,
                "IntelliShell",
                "mongo",
                "IntelliShell requires access to a 'mongo' shell executable in order to operate. " +
                "The shell executable is called 'mongo' on Mac and Linux systems or 'mongo.exe' " +
                "on Windows systems, and can be found in the 'bin' directory of your local " +
                "MongoDB installation.\n"));

        panels.put(PreferencesTab.MONGODUMP, new ToolPanel(
                "mongodump",
                "Exporting to BSON format requires access to 'mongodump' executable in order to operate. " +
                "The executable is called 'mongodump' on Mac and Linux systems or 'mongodump.exe' on Windows " +
                "systems, and can be found in the 'bin' directory of your local MongoDB " +
                "installation.\n"));

        panels.put(PreferencesTab.MONGORESTORE, new ToolPanel(
                "mongorestore",
                "Importing from a BSON format requires access to 'mongorestore' executable in order to operate. " +
                "The executable is called 'mongorestore' on Mac and Linux systems or 'mongorestore.exe' on " +
                "Windows systems, and can be found in the 'bin' directory of your local " +
                "MongoDB installation.\n"));
    }

    /**
     * Titles the shell and sets a minimum size scaled for display density through SwtUtils.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Preferences");
        newShell.setMinimumSize(SwtUtils.scaleX(400), SwtUtils.scaleY(200));
    }

    /**
     * Only OK and Cancel are offered. OK is the default button, so Enter in a single-line field
     * triggers it.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, "OK", true);
        createButton(parent, CANCEL, "Cancel", false);
    }

    /**
     * Builds the single-column area holding one tab folder. The add calls below run in tab order;
     * the General page comes first and Online comes last. Text field values and tool panel
     * contents are not set here but in loadSettings.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayoutBuilder
                .grid()
                .columns(1)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());

        // Tab folder
        tabFolder = new TabFolder(composite, SWT.NONE);
        tabFolder.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .create());

        // General
        addGeneralTab(tabFolder);

        // Shell panels (MegaShell + tools)
        addShellPanels(tabFolder);

        // Legacy UUID
        addLegacyUuidTab(tabFolder);

        // Background
        addBackgroundTab(tabFolder);

        // Checking for Update
        addOnlineTab(tabFolder);

        return composite;
    }

    /**
     * Lays out a two-column grid of label/control pairs, followed by a full-width block of
     * checkboxes and a reset button. Combos and checkboxes take their values from the registry
     * right away; the three numeric fields are filled later by loadSettings.
     */
    private void addGeneralTab(final TabFolder tabFolder) {
        Label l;
        Composite group, panel;

        generalTab = new TabItem(tabFolder, SWT.NONE);
        generalTab.setText("General");

        panel = new Composite(tabFolder, SWT.NONE);
        panel.setLayout(LayoutBuilder
                .grid()
                .columns(2)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());
        generalTab.setControl(panel);

        // Initial page size
        l = new Label(panel, SWT.NONE);
        l.setText("Initial page size when showing\nresult documents:");
        // Left empty here; loadSettings writes the stored page size and saveInitialPageSize
        // validates it.
        initialPageSizeText = new Text(panel, SWT.BORDER);
        initialPageSizeText.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());

        // Maximum number of columns to display
        l = new Label(panel, SWT.NONE);
        l.setText("Maximum number of columns displayed at once:");
        maxColumnsText = new Text(panel, SWT.BORDER);
        maxColumnsText.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());

        // Initial number of child nodes to load when expanding in tree view
        l = new Label(panel, SWT.NONE);
        l.setText("Initial number of child nodes to load\nwhen expanding a node in tree view:");
        // Created without READ_ONLY, so the user can type any value besides the listed ones.
        // saveChildNodeCount decides what is accepted.
        childNodesCombo = new Combo(panel, SWT.BORDER);
        childNodesCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        childNodesCombo.add("50");
        childNodesCombo.add("100");
        childNodesCombo.add("500");
        childNodesCombo.add("1000");
        childNodesCombo.add(ALWAYS_LOAD_ALL_LABEL);

        // Default collection view when opening a collection
        l = new Label(panel, SWT.NONE);
        l.setText("Default view when opening a collection:");
        defaultViewCombo = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
        defaultViewCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        // Stays -1 when no DefaultView equals the registry's value. SWT ignores an out-of-range
        // index in select(), so in that case nothing is selected.
        int selectedPos = -1;
        int index=0;
        for(DefaultView view : DefaultView.values()) {
            defaultViewCombo.add(view.toString());
            if(view == WindowStateRegistry.getInstance().getDefaultView())
                selectedPos = index;
            index++;
        }
        defaultViewCombo.select(selectedPos);


        // Select notebook to start in
        if (PreferencesTab.GENERAL.equals(initialTab))
            tabFolder.setSelection(generalTab);

        // Timezone
        l = new Label(panel, SWT.NONE);
        l.setText("Local time zone to display date values in:");
        timeZoneCombo = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
        timeZoneCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.TOP)
                .grab(true, false)
                .create());
        // Index 0 (the local-zone entry) is selected first and replaced only on an exact text
        // match. A stored zone missing from the list, such as "+05:15", therefore shows as the
        // local zone.
        for(String tz : timeZones)
            timeZoneCombo.add(tz);
        timeZoneCombo.select(0);
        for(int i=0; i<timeZones.length; i++)
            if(WindowStateRegistry.getInstance().getTimeZone().equals(timeZones[i])) {
                timeZoneCombo.select(i);
                break;
            }
        // Date Format
        l = new Label(panel, SWT.NONE);
        l.setText("Format to display date values in:");

        dateFormatCombo = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
        dateFormatCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.TOP)
                .grab(true, false)
                .create());

        // Index 0 means ISO and index 1 means the current locale. saveGeneral relies on the same
        // order when it maps the selection back.
        dateFormatCombo.add("ISO Date Format");
        dateFormatCombo.add("Default Locale");
        if (WindowStateRegistry.getInstance().getDateFormat() == DateFormatStyle.CURRENT_LOCALE)
            dateFormatCombo.select(1);
        else
            dateFormatCombo.select(0);


        // Id generation type
        l = new Label(panel, SWT.NONE);
        l.setText("Default type for auto-generated document _id:");
        idTypeCombo = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
        idTypeCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.TOP)
                .grab(true, false)
                .create());

        // The order of these five items must match both the switch below and the index switch in
        // saveGeneral. Any other stored id type falls back to index 0.
        idTypeCombo.add("None/Empty Document (I will enter the _id myself)");
        idTypeCombo.add("ObjectID");
        idTypeCombo.add("UUID");
        idTypeCombo.add("String of ObjectID");
        idTypeCombo.add("String of UUID");
        switch (WindowStateRegistry.getInstance().getIdType()) {
            case NONE: idTypeCombo.select(0); break;
            case OBJECT_ID: idTypeCombo.select(1); break;
            case UUID: idTypeCombo.select(2); break;
            case STRING_OBJECT_ID: idTypeCombo.select(3); break;
            case STRING_UUID: idTypeCombo.select(4); break;
            default: idTypeCombo.select(0); break;
        }

        // Font
        l = new Label(panel, SWT.NONE);
        l.setText("Editor font:");
        Button fontButton = new Button(panel, SWT.PUSH);
        fontButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .grab(true, false)
                .create());
        // Takes the first FontData of the current editor font. The same object and button go to
        // the listener, which can later relabel the button through updateFontButton.
        FontData fontData = FontProvider.getFont(FontKey.EDITOR_FONT, getShell().getDisplay()).getFontData()[0];
        updateFontButton(fontData, fontButton);
        fontButton.addSelectionListener(new FontButtonListener(this, fontData, fontButton));

        // General options
        group = new Composite(panel, SWT.NONE);
        group.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .grab(true, false)
                .span(2, 1)
                .create());
        group.setLayout(LayoutBuilder
                .compactGrid()
                .equalWidth(true)
                .spacing(0, 0)
                .margins(0, 0, 0, 0)
                .columns(2)
                .create());


        treeTypeIconsButton = new Button(group, SWT.CHECK);
        treeTypeIconsButton.setText("Show type icons in tree view");
        treeTypeIconsButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        treeTypeIconsButton.setSelection(WindowStateRegistry.getInstance().isShowTypeIconsInTree());

        autoExpandButton = new Button(group, SWT.CHECK);
        autoExpandButton.setText("Auto-expand first document in tree view");
        autoExpandButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        autoExpandButton.setSelection(WindowStateRegistry.getInstance().isAutoExpandFirstDocument());


        tableTypeIconsButton = new Button(group, SWT.CHECK);
        tableTypeIconsButton.setText("Show type icons in table view");
        tableTypeIconsButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        tableTypeIconsButton.setSelection(WindowStateRegistry.getInstance().isShowTypeIconsInTable());

        multipleTabsButton = new Button(group, SWT.CHECK);
        multipleTabsButton.setText("Allow multiple tabs per collection");
        multipleTabsButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        multipleTabsButton.setSelection(WindowStateRegistry.getInstance().isMultipleTabs());

        showDatabaseButton = new Button(group, SWT.CHECK);
        showDatabaseButton.setText("Show database in collection tabs");
        showDatabaseButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        showDatabaseButton.setSelection(WindowStateRegistry.getInstance().isShowDatabase());

        // For commercial licenses, addOnlineTab later assigns this field a new checkbox on the
        // Online tab. saveGeneral then reads that checkbox instead of this one.
        richContentButton = new Button(group, SWT.CHECK);
        richContentButton.setText("Enable rich content");
        richContentButton.setToolTipText("When checked, you can use advanced features like schema " +
                "explorer, server status charts, etc. This is not supported on all machines.");
        richContentButton.setSelection(WindowStateRegistry.getInstance().isRichContent());
        richContentButton.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.LEFT, SWT.TOP)
                .span(1,1)
                .grab(false,false)
                .create());
        richContentButton.addSelectionListener(new RichContentListener(this));

        darkThemeButton = new Button(group, SWT.CHECK);
        darkThemeButton.setText("Enable dark editor theme");
        darkThemeButton.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .create());
        // Checked when the registry holds a dark theme color. On OK, saveGeneral turns the
        // checkbox back into a fixed color or null.
        darkThemeButton.setSelection(WindowStateRegistry.getInstance().getDarkThemeColor().isPresent());
        darkThemeButton.addSelectionListener(new DarkThemeListener(this));

        readOnlyDefaultButton = new Button(group, SWT.CHECK);
        readOnlyDefaultButton.setText("Set Collection tabs to read-only by default");
        readOnlyDefaultButton.setLayoutData(LayoutDataBuilder
        				.newGridDataFill()
        				.create());
        readOnlyDefaultButton.setSelection(WindowStateRegistry.getInstance().isReadOnlyDefault());


        //empty space
        l = new Label(panel, SWT.NONE);
        l.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .span(2, 1)
                .create());

        Composite reset = new Composite(panel, SWT.NONE);
        reset.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .span(2, 1)
                .grab(true, false)
                .create());
        reset.setLayout(LayoutBuilder
                .compactGrid()
                .columns(1)
                .create());

        final Button resetButton = new Button(reset, SWT.PUSH);
        // In SWT button text a single ampersand marks a mnemonic, so "&&" is needed to show one
        // literal "&".
        resetButton.setText("Reset \"Don't show this message again\" dialogs && warnings");
        resetButton.addSelectionListener(new ResetDialogsListener(this));
    }

    /**
     * Each panel adds its own tab in map insertion order, so these tabs sit between General and
     * Legacy UUID.
     */
    private void addShellPanels(TabFolder tabFolder) {
        panels.values().forEach(panel -> ((ToolPanel)panel).addPanelTab(tabFolder));
    }

    /**
     * Builds a label such as "Mono (Bold) - 11" from name, style and point height. Any style bits
     * other than the four combinations handled leave the style text empty, e.g. "Mono  - 11".
     */
    final void updateFontButton(FontData fd, Button btn) {
        String style = "";
        switch (fd.getStyle()) {
            case SWT.NORMAL:
                style = "(Regular)";
                break;
            case SWT.BOLD:
                style = "(Bold)";
                break;
            case SWT.ITALIC:
                style = "(Italic)";
                break;
            case SWT.BOLD | SWT.ITALIC:
                style = "(Bold Italic)";
                break;
            default:
                break;
        }
        btn.setText(fd.getName() + " " + style + " - " + fd.getHeight());
    }

    /**
     * Runs the three numeric validators first, so a bad value aborts before any checkbox or combo
     * is written. After that it copies every General-tab control into the registry and works out
     * restartRequired from time zone and date format changes. It returns false only when a
     * validator fails.
     */
    private boolean saveGeneral() {
        if (!saveInitialPageSize()) {
            return false;
        }
        if (!saveMaxColumns()) {
            return false;
        }
        if(!saveChildNodeCount()) {
            return false;
        }
        if (treeTypeIconsButton != null)
            WindowStateRegistry.getInstance().setShowTypeIconsInTree(treeTypeIconsButton.getSelection());
        if (tableTypeIconsButton != null)
            WindowStateRegistry.getInstance().setShowTypeIconsInTable(tableTypeIconsButton.getSelection());
        if (autoExpandButton != null)
            WindowStateRegistry.getInstance().setAutoExpandFirstDocument(autoExpandButton.getSelection());
        if (multipleTabsButton != null)
            WindowStateRegistry.getInstance().setMultipleTabs(multipleTabsButton.getSelection());
        if (showDatabaseButton != null)
            WindowStateRegistry.getInstance().setShowDatabase(showDatabaseButton.getSelection());
        if (richContentButton != null) {
            WindowStateRegistry.getInstance().setRichContent(richContentButton.getSelection());
        }
        // Plain assignment rather than OR, so the result of an earlier failed OK attempt is
        // replaced. Selecting a different zone, e.g. "UTC" over "+01:00", sets it to true.
        restartRequired = !WindowStateRegistry.getInstance().getTimeZone().equals(timeZoneCombo.getText());
        WindowStateRegistry.getInstance().setTimeZone(timeZoneCombo.getText());

        // Captured before the write below so the comparison further down can detect a switch
        // between ISO and locale format.
        DateFormatStyle beforeFormat = WindowStateRegistry.getInstance().getDateFormat();
        if (dateFormatCombo.getSelectionIndex() == 0) {
            WindowStateRegistry.getInstance().setDateFormat(DateFormatStyle.ISO);
        } else {
            WindowStateRegistry.getInstance().setDateFormat(DateFormatStyle.CURRENT_LOCALE);
        }
        
        // Index order mirrors the items added in addGeneralTab. Index -1 or any other value is
        // stored as NONE.
        switch (idTypeCombo.getSelectionIndex()) {
            case 0: WindowStateRegistry.getInstance().setIdType(IdType.NONE); break;
            case 1: WindowStateRegistry.getInstance().setIdType(IdType.OBJECT_ID); break;
            case 2: WindowStateRegistry.getInstance().setIdType(IdType.UUID); break;
            case 3: WindowStateRegistry.getInstance().setIdType(IdType.STRING_OBJECT_ID); break;
            case 4: WindowStateRegistry.getInstance().setIdType(IdType.STRING_UUID); break;
            default: WindowStateRegistry.getInstance().setIdType(IdType.NONE); break;
        }

        if (WindowStateRegistry.getInstance().getDateFormat() != beforeFormat)
            restartRequired = true;

        if (editorFont != null) {
            FontProvider.setFont(FontKey.EDITOR_FONT, editorFont);
            WindowStateRegistry.getInstance().setEditorFontName(editorFont.getName());
            WindowStateRegistry.getInstance().setEditorFontStyle(editorFont.getStyle());
            WindowStateRegistry.getInstance().setEditorFontHeight(editorFont.getHeight());
        }
        // Overwrites the color okPressed took from ThemeSettings. A checked box stores the fixed
        // gray RGB(64, 64, 64), an unchecked one stores null.
        WindowStateRegistry.getInstance().setDarkThemeColor(darkThemeButton.getSelection() ? new RGB(64, 64, 64) : null);

        WindowStateRegistry.getInstance().setReadOnlyDefault(readOnlyDefaultButton != null && readOnlyDefaultButton.getSelection());

        // Uses the visible combo text, so this relies on DefaultView.fromString accepting the
        // toString() values the combo was filled with.
        WindowStateRegistry.getInstance().setDefaultView(DefaultView.fromString(defaultViewCombo.getText()));
        return true;
    }

    /**
     * -100 marks input that is not a number, and -1 means load all children. Any count of 1 or
     * less is rejected unless it is -1. For example, " 500 " saves 500, "1" and "abc" are
     * rejected, the all-label saves -1, and a typed "-1" is also accepted. On rejection it shows
     * the General tab, reports the trimmed input and focuses the combo.
     */
    private boolean saveChildNodeCount() {
        int count = -100;
        String input = childNodesCombo.getText().trim();
        if(input.equals(ALWAYS_LOAD_ALL_LABEL))
            count = -1;
        else {
            try {count=Integer.parseInt(input);} catch (NumberFormatException e) {}
        }
        if (count <= 1 && count != -1) {
            tabFolder.setSelection(generalTab);
            MessageDialog.openError(getShell(),
                    "Invalid Collection View Preference",
                    "The number of initially loaded child nodes in the tree view must be 2 or more. Currently, it is " +
                            (input.isEmpty() ? "empty" : "'" + input + "'"));
            childNodesCombo.setFocus();
            return false;
        }
        WindowStateRegistry.getInstance().setChildNodeCount(count);
        return true;
    }

    /**
     * -1 stands for text that does not parse. Integer.parseInt does not trim and fails on
     * overflow, so " 20 " or "99999999999" are rejected just like "0" or an empty field. Only the
     * error message uses the trimmed text.
     */
    private boolean saveInitialPageSize() {
        int initialPageSize = -1;
        try {
            initialPageSize = Integer.parseInt(initialPageSizeText.getText());
        } catch (NumberFormatException e) {
            // ignore
        }

        if (initialPageSize <= 0) {
            tabFolder.setSelection(generalTab);
            final String textValue = Strings.nullToEmpty(initialPageSizeText.getText()).trim();
            DialogHelper.showError(getShell(), "Invalid Collection View Preference",
                    "The initial number of documents to load when opening a connection must be 1 or more. Currently, it is " +
                            (textValue.isEmpty() ? "empty" : "'" + textValue + "'"));
            return false;
        }

        WindowStateRegistry.getInstance().setInitialPageSize(initialPageSize);
        return true;
    }

    /**
     * Validated the same way as the page size: any positive int is accepted, and blanks, zero,
     * negatives and unparsable or overflowing text show an error on the General tab.
     */
    private boolean saveMaxColumns() {
        int maxColumns = -1;
        try {
            maxColumns = Integer.parseInt(maxColumnsText.getText());
        } catch (NumberFormatException e) {
            // ignore
        }

        if (maxColumns <= 0) {
            tabFolder.setSelection(generalTab);
            final String textValue = Strings.nullToEmpty(maxColumnsText.getText()).trim();
            DialogHelper.showError(getShell(), "Invalid Collection View Preference",
                    "The maximum number of columns to display in a table must be 1 or more. Currently, it is " +
                            (textValue.isEmpty() ? "empty" : "'" + textValue + "'"));
            return false;
        }

        WindowStateRegistry.getInstance().setMaxColumns(maxColumns);
        return true;
    }

    /**
     * Read by open() only after OK, once saveGeneral has set it.
     */
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * Lets every panel store its own values in map order. It always returns true, so panels never
     * block OK.
     */
    private boolean savePanels() {
        panels.values().forEach(panel -> ((ToolPanel)panel).save());
        return true;
    }

    /**
     * Three-column page holding the encoding label and combo, help text, and a link. The combo
     * keeps each encoding as widget data keyed by its position.
     */
    private void addLegacyUuidTab(final TabFolder tabFolder) {
        final TabItem legacyUuidTab = new TabItem(tabFolder, SWT.NONE);
        legacyUuidTab.setText("Legacy UUID");

        final Composite panel = new Composite(tabFolder, SWT.NONE);
        panel.setLayout(LayoutBuilder
                .grid()
                .columns(3)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());
        legacyUuidTab.setControl(panel);

        final Label encodingLabel = new Label(panel, SWT.NONE);
        encodingLabel.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.LEFT, SWT.CENTER)
                .span(1, 1)
                .grab(false, false)
                .create());
        encodingLabel.setText("Legacy UUID (0x03) Encoding:");

        uuidEncodingCombo = new Combo(panel, SWT.READ_ONLY);
        uuidEncodingCombo.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.CENTER)
                .span(1, 1)
                .grab(true, false)
                .create());
        // Combo items are only strings, so each UuidEncoding is stored under the decimal string of
        // its index ("0", "1", ...), which saveLegacyUuid looks up by selection index. Only an
        // encoding equal to the registry's is selected; otherwise nothing is.
        for (UuidEncoding encoding : UuidEncoding.values()) {
            int i = uuidEncodingCombo.getItemCount();
            uuidEncodingCombo.add(encoding.toString());
            uuidEncodingCombo.setData("" + i, encoding);
            if (WindowStateRegistry.getInstance().getUuidEncoding().equals(encoding))
                uuidEncodingCombo.select(i);
        }

        // Select notebook to start in
        if (PreferencesTab.LEGACY_UUID.equals(initialTab))
            tabFolder.setSelection(legacyUuidTab);

        // The help text is given a width of 400 as its last argument.
        HelpTextWidgets.addHelpText(
                panel,
                "Legacy .NET / C# Encoding:\n" +
                        "The default encoding used by the .NET/C# driver. Acme Workbench will read, store and " +
                        "display the UUID the same way a .NET application would do.\n\n" +
                        "Legacy Java Encoding:\n" +
                        "The default encoding used by the Java driver. Acme Workbench will read, store and " +
                        "display the UUID the same way a Java application would do.\n\n" +
                        "Legacy Python Encoding:\n" +
                        "The default encoding used by the Python driver. Acme Workbench will read, store and " +
                        "display the UUID the same way a Python application would do.\n\n" +
                        "No Encoding / Raw Data:\n" +
                        "No conversion is being performed, the data is read, stored and displayed in the " +
                        "existing byte order.",
                400);

        final Link uuidLink = new Link(panel, SWT.WRAP);
        uuidLink.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.FILL, SWT.END)
                .span(3, 1)
                .grab(true, true)
                .create());
        // The anchor's href comes from a ProductLink constant; clicks are handled by
        // UuidLinkListener.
        uuidLink.setText("<a href=\"" + ProductLink.ANALYTICS_UUID_BEST_PRACTICES + "\">Best Practices for UUID Data in Your MongoDB Database (blog.acme.example)</a>");
        uuidLink.addSelectionListener(new UuidLinkListener(this));
    }

    /**
     * Maps the selected index back to its enum through the string key. When nothing is stored
     * under that key it logs an error and keeps the old encoding. It always returns true, so this
     * page never blocks OK.
     */
    private boolean saveLegacyUuid() {
        final Object encodingData = uuidEncodingCombo.getData("" + uuidEncodingCombo.getSelectionIndex());
        if (null != encodingData)
            WindowStateRegistry.getInstance().setUuidEncoding((UuidEncoding) encodingData);
        else
            Logger.error("Unexpected data, no EncodingLUUID cached for {0}", uuidEncodingCombo.getItem(uuidEncodingCombo.getSelectionIndex()));
        return true;
    }

    /**
     * A single-column page whose content depends on licenseType. Commercial users get a
     * check-for-updates box, rich content and telemetry. Non-commercial users get a notify box
     * only. The background-update and welcome boxes are always created.
     */
    private void addOnlineTab(final TabFolder tabFolder) {
        final TabItem onlineTab = new TabItem(tabFolder, SWT.NONE);
        onlineTab.setText("Online");

        final Composite panel = new Composite(tabFolder, SWT.NONE);
        onlineTab.setControl(panel);
        panel.setLayout(LayoutBuilder
                .grid()
                .columns(1)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());

        // Any license type other than these two creates neither update checkbox, so both fields
        // stay null.
        switch (licenseType) {
            case CommercialLicenseUser:
                checkUpdatesButton = new Button(panel, SWT.CHECK);
                checkUpdatesButton.setText("Check for new updates");
                checkUpdatesButton.setToolTipText("When checked, we'll check for new releases of this tool periodically.");
                checkUpdatesButton.setSelection(WindowStateRegistry.getInstance().isCheckUpdates());
                checkUpdatesButton.addSelectionListener(new CheckUpdatesListener(this));
        
                checkUpdatesButton.setLayoutData(LayoutDataBuilder
                        .newGridData()
                        .alignment(SWT.LEFT, SWT.TOP)
                        .span(1,1)
                        .grab(false,false)
                        .create());
                break;
            case NonCommercialLicenseUser:
                notifyUpdatesButton = new Button(panel, SWT.CHECK);
                notifyUpdatesButton.setText("Notify me about new updates");
                notifyUpdatesButton.setToolTipText("When checked, we'll let you know about new releases of this tool.");
                notifyUpdatesButton.setSelection(WindowStateRegistry.getInstance().isNotifyUpdates());
                notifyUpdatesButton.addSelectionListener(new NotifyUpdatesListener(this));

                notifyUpdatesButton.setLayoutData(LayoutDataBuilder
                        .newGridData()
                        .alignment(SWT.LEFT, SWT.TOP)
                        .span(1,1)
                        .grab(false,false)
                        .create());
                break;
            default:
                break;
        }
        disableBackgroundUpdatesButton = new Button(panel, SWT.CHECK);
        disableBackgroundUpdatesButton.setText("Disable automatic background updates");
        disableBackgroundUpdatesButton.setToolTipText("When checked, disables automatically downloading new updates in the background.");
        // Set once here: enabled for non-commercial users whose notify box starts checked, or for
        // commercial users whose registry has update checks on. The && short-circuits, so
        // notifyUpdatesButton is only read when the license created it.
        disableBackgroundUpdatesButton.setEnabled((licenseType.equals(LicenseType.NonCommercialLicenseUser) && notifyUpdatesButton.getSelection()) ||
                                                  (licenseType.equals(LicenseType.CommercialLicenseUser) && WindowStateRegistry.getInstance().isCheckUpdates()));
        disableBackgroundUpdatesButton.setSelection(WindowStateRegistry.getInstance().isDisableBackgroundUpdates());

        disableBackgroundUpdatesButton.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.LEFT, SWT.TOP)
                .span(1,1)
                .grab(false,false)
                .minimumSize(SwtUtils.scaleX(20), 0)
                .create());

        welcomeButton = new Button(panel, SWT.CHECK);
        welcomeButton.setText("Show 'Welcome' page when " + AppCore.getName() + " starts");
        welcomeButton.setSelection(WindowStateRegistry.getInstance().isShowWelcome());

        welcomeButton.setLayoutData(LayoutDataBuilder
                .newGridData()
                .alignment(SWT.LEFT, SWT.TOP)
                .span(1,1)
                .grab(false,false)
                .create());

        // rich-content - not available to Non-commercial license holders
        if (LicenseType.CommercialLicenseUser.equals(licenseType)) {
            richContentButton = new Button(panel, SWT.CHECK);
            richContentButton.setText("Enable rich-content");
            richContentButton.setToolTipText("When checked, you can use advanced features like schema " +
                    "explorer, server status charts, etc. This is not supported on all machines.");
            richContentButton.setSelection(WindowStateRegistry.getInstance().isRichContent());
            richContentButton.setLayoutData(LayoutDataBuilder
                    .newGridData()
                    .alignment(SWT.LEFT, SWT.TOP)
                    .span(1,1)
                    .grab(false,false)
                    .create());
            richContentButton.addSelectionListener(new OnlineRichContentListener(this));
        }

        // Only commercial users see the telemetry checkbox, its explanation and the learn-more
        // link. saveOnline reads telemetryButton only in the commercial case.
        if (LicenseType.CommercialLicenseUser.equals(licenseType)) {
            telemetryButton = new Button(panel, SWT.CHECK);
            telemetryButton.setText("Help improve " + AppCore.getName() + " by contributing anonymous telemetry data");
            telemetryButton.setToolTipText("When checked, we'll send completely anonymous telemetry data periodically to help improve " + AppCore.getName() + ".");
            telemetryButton.setSelection(WindowStateRegistry.getInstance().isTelemetryEnabled());
            telemetryButton.setLayoutData(LayoutDataBuilder
                    .newGridData()
                    .alignment(SWT.LEFT, SWT.TOP)
                    .span(1,1)
                    .grab(false,false)
                    .create());
            Label l = new Label(panel, SWT.WRAP);
            l.setLayoutData(LayoutDataBuilder
                    .newGridDataFill()
                    .grab(true,false)
                    .sizeHint(300, SWT.DEFAULT)
                    .create());
            l.setText("If you agree to contribute, " + AppCore.getName() +
                    " will securely send completely anonymous telemetry data about the high-level " +
                    "features that are used within the application back to Acme. The telemetry data is invaluable in " +
                    "helping us more deeply understand user needs and to prioritize new features and improvements in " +
                    "subsequent releases.\n\n" +
                    AppCore.getName() +
                            " is committed to protecting your privacy. We will never collect your name, " +
                    "address, or any other personal information. It's safe, secure and completely anonymous.\n\n" +
                    "We welcome and greatly appreciate your contribution in helping make " +
                    AppCore.getName() + " even better.");

            Link telemetryLearnMore = new Link(panel, SWT.NONE);
            telemetryLearnMore.setText("<a>Learn more</a>");
            telemetryLearnMore.addSelectionListener(new LearnMoreListener(this));
        }

        if (PreferencesTab.UPDATES.equals(initialTab))
            tabFolder.setSelection(onlineTab);
    }

    /**
     * Two-column page with the parallel operations field and a full-width hint label. The hint
     * text is filled in by loadSettings.
     */
    private void addBackgroundTab(final TabFolder tabFolder) {
        backgroundTab = new TabItem(tabFolder, SWT.NONE);
        backgroundTab.setText("Background");

        final Composite panel = new Composite(tabFolder, SWT.NONE);
        backgroundTab.setControl(panel);
        panel.setLayout(LayoutBuilder
                .grid()
                .columns(2)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .create());

        Label l = new Label(panel, SWT.NONE);
        l.setText("Maximum number of parallel background operations:");
        parallelOpsText = new Text(panel, SWT.BORDER);
        parallelOpsText.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .grab(true, false)
                .create());
        // Shows the stored limit; saveBackground validates whatever the field holds on OK.
        parallelOpsText.setText(String.valueOf(WindowStateRegistry.getInstance().getMaxParallelOps()));
        parallelOpsText.addFocusListener(new ParallelOpsFocusListener(this));

        parallelOpsHint = new Label(panel, SWT.WRAP );
        parallelOpsHint.setLayoutData(LayoutDataBuilder
                .newGridDataFill()
                .span(2, 1)
                .grab(true, false)
                .create());
    }

    /**
     * Always stores the welcome flag. Commercial users have both the check and notify settings
     * driven by one checkbox. A telemetry change in either direction sends a single event before
     * the new value is stored. Non-commercial users have notify mirrored into check and telemetry
     * forced on. It always returns true.
     */
    private boolean saveOnline() {
        WindowStateRegistry.getInstance().setWelcome(welcomeButton.getSelection());
        switch (licenseType) {
            case CommercialLicenseUser:
                WindowStateRegistry.getInstance().setCheckUpdates(checkUpdatesButton.getSelection());
                WindowStateRegistry.getInstance().setNotifyUpdates(checkUpdatesButton.getSelection());
                final boolean wasEnabled = WindowStateRegistry.getInstance().isTelemetryEnabled();
                final boolean isEnabled = telemetryButton.getSelection();
                // Events are sent only on a change; keeping the same setting sends nothing.
                if (!wasEnabled && isEnabled)
                    TelemetryClient.INSTANCE.sendTelemetryEnabled();
                else if (wasEnabled && !isEnabled)
                    TelemetryClient.INSTANCE.sendTelemetryDisabled();
                WindowStateRegistry.getInstance().setTelemetryEnabled(isEnabled);
                break;
            case NonCommercialLicenseUser:
                WindowStateRegistry.getInstance().setNotifyUpdates(notifyUpdatesButton.getSelection());
                WindowStateRegistry.getInstance().setCheckUpdates(notifyUpdatesButton.getSelection());
                WindowStateRegistry.getInstance().setTelemetryEnabled(true);
                break;
            default:
                break;
        }

        // Stored as true only when the checkbox is both enabled and checked. A checked but
        // disabled box, e.g. after update checks were off, saves false.
        WindowStateRegistry.getInstance().setDisableBackgroundUpdates(disableBackgroundUpdatesButton.getEnabled() &&
                                                                      disableBackgroundUpdatesButton.getSelection());

        return true;
    }

    /**
     * Accepts integers from 1 to MAX_PARALLEL_OPS. "0" and "26" get the range message, while
     * "abc", " 5 " or an empty field get the invalid-number message, because parseInt does not
     * trim. Either failure selects the Background tab, focuses the field and returns false.
     */
    private boolean saveBackground() {
        int parallelOps;
        try {
            parallelOps = Integer.parseInt(parallelOpsText.getText());
        } catch (NumberFormatException e) {
            MessageDialog.openInformation(getShell(),
                    "Background",
                    "Please specify a valid number of parallel background operations.");
            tabFolder.setSelection(backgroundTab);
            parallelOpsText.setFocus();
            return false;
        }
        if (parallelOps >= 1 && parallelOps <= MAX_PARALLEL_OPS) {
            WindowStateRegistry.getInstance().setMaxParallelOps(parallelOps);
        } else {
            MessageDialog.openInformation(getShell(),
                    "Background",
                    "Please specify a number of parallel background operations between 1 and " + MAX_PARALLEL_OPS + ".");
            tabFolder.setSelection(backgroundTab);
            parallelOpsText.setFocus();
            return false;
        }

        return true;
    }

    /**
     * Fills the fields left empty during construction and lets each tool panel load. When
     * initialTab names a tool panel it selects that tab; other keys return null from the map,
     * leaving any earlier selection in place. It also sets the Background hint, which depends on
     * MAX_PARALLEL_OPS.
     */
    @Override
    protected void loadSettings() {
        initialPageSizeText.setText(String.valueOf(WindowStateRegistry.getInstance().getInitialPageSize()));
        maxColumnsText.setText(String.valueOf(WindowStateRegistry.getInstance().getMaxColumns()));
        // -1 is shown as the all-children label, matching the mapping in saveChildNodeCount.
        if(WindowStateRegistry.getInstance().getChildNodeCount() == -1)
            childNodesCombo.setText(ALWAYS_LOAD_ALL_LABEL);
        else
            childNodesCombo.setText(String.valueOf(WindowStateRegistry.getInstance().getChildNodeCount()));
        panels.values().forEach(panel -> ((ToolPanel)panel).load());

        final ToolPanel panel = (ToolPanel)panels.get(initialTab);
        if (panel != null)
            tabFolder.setSelection(panel.getTabItem());

        // Help text for the Background tab
        if (parallelOpsHint != null)
            parallelOpsHint.setText("You can specify a number between 1 to " + MAX_PARALLEL_OPS + ". " +
                    "This will determine the maximum number of background operations that can be running " +
                    "in parallel at any given time.\n\n" +
                    "For example, if you specify 5 here and you export 10 collections at once, " +
                    "the first 5 exports will start in parallel (provided no other previous " +
                    "operations are running), and the other 5 are queued and will wait for the " +
                    "next available slot.\n\n" +
                    "You will need to restart Acme Workbench for your changes to take effect.");
    }

    /**
     * Drops any theme preview, then restore() returns the registry to the snapshot kept in the
     * constructor. This also undoes values a failed OK had already written.
     */
    @Override
    protected void cancelPressed() {
        ThemeSettings.revertThemePreview();
        WindowStateRegistry.getInstance().restore();
        super.cancelPressed();
    }

    /**
     * Escape and the window's close box cancel as the Cancel button does.
     */
    @Override
    protected void handleShellCloseEvent() {
        cancelPressed();
    }

    @Override
    protected void okPressed() {
        // The color is read before commitTheme(). For the registry, saveGeneral replaces it with
        // the value taken from the dark theme checkbox.
        RGB color = ThemeSettings.getColor();
        ThemeSettings.commitTheme();
        WindowStateRegistry.getInstance().setDarkThemeColor(color);
        // Sections are saved in order and stop at the first validation failure, leaving the dialog
        // open. Values set by earlier sections are already on the registry (Cancel puts back those
        // kept when the dialog opened), but save() and closing only happen once every section succeeds.
        if (!saveGeneral()) {
            return;
        }

        if (!savePanels()) {
            return;
        }

        if (!saveLegacyUuid()) {
            return;
        }

        if (!saveBackground()) {
            return;
        }

        if (!saveOnline()) {
            return;
        }

        // Persists only after all five sections succeed, then lets the base class close the
        // dialog.
        WindowStateRegistry.getInstance().save();
        super.okPressed();
    }

    /**
     * At most one dialog exists at a time: a second call only activates the open shell, and the
     * handler is not called. The finally block clears instance on every exit, including cancel and
     * exceptions. The handler is called only after OK and receives the restart flag.
     */
    public static void open(Shell shell, PreferencesTab tab, LicenseType licenseType, Consumer closeHandler) {
        if (instance != null) {
            instance.getShell().setActive();
            return;
        }

        if (SwtUtils.isShellUnavailable(shell))
            return;

        instance = new PreferencesDialog(shell, licenseType, tab);
        boolean needsRestart;
        try {
            // Blocks until the dialog closes; the result tells OK apart from any other close.
            int result = instance.open();

            // return if dialog was canceled
            if (result != IDialogConstants.OK_ID)
                return;

            // Read while instance is still set, because the finally block below clears it.
            needsRestart = instance.isRestartRequired();
        } finally {
            instance = null;
        }

        // notify close handler
        closeHandler.accept(needsRestart);
    }
}
