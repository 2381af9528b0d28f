/*
 * Opens an information dialog whose custom area lists four sample labels, each coloured the way
 * the trees mark a comparison state, beside a text saying what that marking means. The colours are
 * read from DocumentTreeView each time the dialog opens, so the legend shows whatever colours the
 * trees currently use.
 */
package t3.sync.view;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.docsview.DocumentTreeView;
import t3.utils.document.DiffState;

/**
 * Shows what the colours of the trees and of the links between them mean.
 */
class ShowLegendListener extends SelectionAdapter {

  private final SyncViewContainer view;

  ShowLegendListener(SyncViewContainer view) {
    this.view = view;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // The dialog has a single Close button at index 0, which is also its default button.
    new MessageDialog(view.getShell(), "Legend", null, "The compared documents and fields are marked:",
        MessageDialog.INFORMATION, 0, IDialogConstants.CLOSE_LABEL) {
      @Override
      protected Control createCustomArea(Composite parent) {
        Composite legend = new Composite(parent, SWT.NONE);
        legend.setLayout(new GridLayout(2, false));
        // A null background falls back, in entry, to the system list background, so this sample
        // shows the plain list colour.
        entry(legend, null, null, "Identical on both sides");
        // The source-side colours of each state serve as the samples, and the texts speak of "this
        // side" so that one row covers both trees.
        entry(legend, DocumentTreeView.getStateColor(DiffState.DIFFERING_SOURCE_SIDE), null,
            "Differing: present on both sides with other values");
        entry(legend, DocumentTreeView.getStateColor(DiffState.SOURCE_ONLY_SOURCE_SIDE), null,
            "Present on this side only");
        // Placeholders keep the plain background and differ only by their text colour.
        entry(legend, null, DocumentTreeView.getPlaceholderColor(),
            "Placeholder: present on the other side only");
        return legend;
      }
    }.open();
  }

  /**
   * Adds two cells to the two-column grid: a bordered, 60-pixel-wide sample reading "field", then
   * its description, so each call fills exactly one row.
   */
  private static void entry(Composite legend, Color background, Color foreground, String text) {
    Label sample = new Label(legend, SWT.BORDER | SWT.CENTER);
    sample.setText("field");
    sample.setLayoutData(new GridData(60, SWT.DEFAULT));
    sample.setBackground(background != null ? background
        : legend.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    // A null foreground leaves the label with its default text colour.
    sample.setForeground(foreground);
    new Label(legend, SWT.NONE).setText(text);
  }
}
