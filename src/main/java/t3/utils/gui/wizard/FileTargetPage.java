/*
 * Wizard page that asks for one target file path, using a text field bound to the page's property
 * store, a browse button, and an optional hint label above them. The field's modify listener
 * mirrors the text into targetPath. validate hands that path to the subclass's checkTarget and
 * caches the last path that passed, so unchanged input is not checked twice. validatePath is a
 * shared helper that subclasses can call from checkTarget.
 */
package t3.utils.gui.wizard;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.FileAccessChecks;
import t3.utils.files.FileInfo;
import t3.utils.files.FileInfoFactory;
import t3.utils.gui.GuiImages;
import t3.utils.settings.PropertyStore;
import t3.utils.swt.LayoutBuilder;
import t3.utils.swt.LayoutDataBuilder;
import t3.utils.swt.SwtUtils;

public abstract class FileTargetPage extends BaseWizardPage {

  protected Text pathText;

  protected String lastValidatedPath = null;

  protected String targetPath = "";

  private Label hintLabel;

  public FileTargetPage( final String title, final PropertyStore propertyStore) {
    super(title, propertyStore);
  }

  protected Image getBrowseIcon() {
    return GuiImages.getImage( "/t3/utils/fc/16x16/folder_explore.png");
  }

  protected abstract String suggestPath();

  protected abstract String checkTarget(String path);

  protected abstract String getHintText();

  public String getTargetPath() {
    return targetPath;
  }

  /**
   * True only when the current text already passed checkTarget; a null cache, as after browsing,
   * always counts as unvalidated.
   */
  protected boolean isPathValidated() {
    return lastValidatedPath != null && lastValidatedPath.equals(targetPath);
  }

  @Override
  protected final void createContent(final Composite parent) {
    createPathControls(parent, getLayoutBuilder());
  }

  protected void createPathControls(final Composite parent, final LayoutBuilder lb) {
    final Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(lb.numColumns(2).create());
    comp.setLayoutData(
        LayoutDataBuilder.fillDefaults()
            .grab(true, false)
            .create()
    );
    if (!Strings.isNullOrEmpty(getHintText())) {
      hintLabel = new Label(comp, SWT.NONE);
      hintLabel.setLayoutData(
          LayoutDataBuilder.fillDefaults()
              .span(2, 1)
              .grab(true, false)
              .create()
      );
      // reserves three lines; the real hint is set when the page is shown
      hintLabel.setText(".\n.\n.");
    } else {
      hintLabel = null;
    }

    pathText = new Text(comp, SWT.BORDER);
    pathText.setLayoutData(
        LayoutDataBuilder.swtDefaults()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, false)
            .create()
    );
    pathText.addModifyListener(new TargetPathListener(this));
    getPropertyStore().bindText(pathText, "txtTargetPath");
    // The modify listener is attached before binding, and the field is read once more here so
    // targetPath matches the text even if binding fired no modify event.
    targetPath = pathText.getText();
    final ToolBar toolBar = new ToolBar(comp, SWT.FLAT);
    toolBar.setLayoutData(
        LayoutDataBuilder.swtDefaults()
            .align(SWT.LEFT, SWT.CENTER)
            .create()
    );
    final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
    item.setImage(getBrowseIcon());
    item.addSelectionListener(new BrowseListener(this));
  }

  @Override
  public String validate() {
    // Returns empty, not null, on success; canGoNext treats both as passing. A failing path is not
    // cached, so it is checked again on every Next.
    if (!isPathValidated()) {
      String result = checkTarget(targetPath);
      if (!Strings.isNullOrEmpty(result)) {
        return result;
      }
      lastValidatedPath = targetPath;
    }
    return "";
  }

  protected static String validatePath(String path, boolean requireWritable, boolean requireReadable) {
    // Checks run in order and the first failure wins. For example, an existing directory "/tmp"
    // with both flags false returns "/tmp is a directory, not a file.", while a path that does not
    // exist returns "" unless readability is required.
    if (Strings.isNullOrEmpty(path)) {
      return "Please select a target file.";
    }
    Path p;
    try {
      // Relative input is normalized and then resolved against the working directory, so
      // "a/../b.txt" becomes the absolute path of "b.txt" there.
      p = Paths.get(path).normalize().toAbsolutePath();
    } catch (InvalidPathException x) {
      return ("Invalid file name: " + x.getMessage());
    }
    File targetFile = p.toFile();
    if (requireWritable && !FileAccessChecks.canWriteOrCreate(targetFile)) {
      return ("You don't have write/create permission for '" + p + "'.");
    }
    if (requireReadable && !targetFile.exists()) {
      return ("Does not exist: " + p);
    }
    if (requireReadable && !targetFile.canRead()) {
      return ("You don't have read permissions for '" + p + "'.");
    }
    if (!targetFile.exists()) {
      return "";
    }
    if (targetFile.isDirectory()) {
      return (p + " is a directory, not a file.");
    }
    return "";
  }

  @Override
  public void refresh() {
    super.refresh();
    // Puts the cursor in the path field whenever the page is shown with an unchecked path.
    if (!isPathValidated()) {
      pathText.setFocus();
    }
  }

  @Override
  public void setVisible(final boolean visible) {
    if (visible && !SwtUtils.isNullOrDisposed(hintLabel)) {
      // The hint text is fetched on each show, so it can depend on earlier pages; laying out the
      // label's parent's parent lets the label resize from its three-line placeholder.
      hintLabel.setText(Strings.nullToEmpty(getHintText()));
      hintLabel.getParent().getParent().layout();
    }
    super.setVisible(visible);
  }

  public FileInfo getFileInfo() {
    return FileInfoFactory.fromPath(getTargetPath());
  }

  public boolean isTargetWritable() {
    return FileAccessChecks.isWritable(Paths.get(getTargetPath()));
  }
}
