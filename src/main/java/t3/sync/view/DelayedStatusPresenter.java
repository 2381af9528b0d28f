package t3.sync.view;

import org.eclipse.swt.widgets.Display;

/**
 * Shows the status of an operation, its progress bar and the cancel button, but only when the
 * operation is still running after a short delay, so that quick ones don't make the bar flicker.
 */
class DelayedStatusPresenter implements Runnable {

  /**
   * Operations that end within 400 ms never show the bar or the cancel button.
   */
  private static final long DELAY_MILLIS = 400;

  private final SyncViewContainer view;
  private final boolean showProgress;
  private final Display display;
  private final int count;
  private final String status;

  DelayedStatusPresenter(SyncViewContainer view, boolean showProgress, Display display, int count,
      String status) {
    this.view = view;
    this.showProgress = showProgress;
    this.display = display;
    this.count = count;
    this.status = status;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(DELAY_MILLIS);
    } catch (InterruptedException e) {
      // An interrupt drops the status without showing it.
      return;
    }
    // Checked first, since asyncExec on a disposed display throws.
    if (display.isDisposed()) {
      return;
    }
    display.asyncExec(() -> {
      // A later operation or the end of this one increased the counter: nothing to show.
      if (view.isDisposed() || view.statusCounter != count) {
        return;
      }
      view.statusLabel.setText(status);
      // The bar restarts at 0 for this operation.
      view.progressBar.setSelection(0);
      view.progressBar.setVisible(showProgress);
      view.cancelToolBar.setVisible(true);
      view.statusComposite.layout(true);
    });
  }
}
